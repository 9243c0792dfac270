package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

/**
 * Stand-in for KT's in-app purchase listener: the callbacks that KTActivity implements.
 */
public interface OnInAppListener {
    void OnResultAPI(String apiCode, Response res);

    void OnResultPurchase(String tId, String appId, String productId);

    void OnError(String errorCode, String msg);

    void OnResultOLDAPI(String code, String message);

    void OnResultFileURL(String code, String message);
}
