package com.nhn.android.appstore.iap.result;

/**
 * Stand-in for NHN's payment result: the result text and its extra value.
 */
public class NIAPResult {

    private final String result;
    private final String extraValue;

    public NIAPResult(String result, String extraValue) {
        this.result = result;
        this.extraValue = extraValue;
    }

    public String getResult() {
        return result;
    }

    public String getExtraValue() {
        return extraValue;
    }
}
