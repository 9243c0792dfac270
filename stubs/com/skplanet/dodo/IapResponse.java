package com.skplanet.dodo;

/**
 * Billing stand-in for SK planet's payment response: its content is
 * {"result":{"code","message","receipt","txid"}}.
 */
public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content.length();
    }

    public String getContentToString() {
        return content;
    }
}
