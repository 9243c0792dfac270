package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing stand-in for SK planet's in-app payment SDK: only the calls that SKTPayPlugin makes.
 * It reads the request text (key=value pairs joined by '&'); a request without appid, product_id
 * or tid is refused (req.rescode -1). Every payment is cancelled unless a test has called
 * payNextPurchase() first.
 */
public class IapPlugin {

    private static boolean nextPurchasePaid;

    /** For tests only: the next payment is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String errorCode, String message, String bundle);
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public Bundle sendPaymentRequest(String request, RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Bundle req = new Bundle();
        for (String required : new String[] { "appid", "product_id", "tid" }) {
            String value = params.get(required);
            if (value == null || value.isEmpty()) {
                req.putString("req.rescode", "-1");
                req.putString("req.resmsg", required + " is missing");
                return req;
            }
        }
        req.putString("req.rescode", "0");
        if (!nextPurchasePaid) {
            callback.onError("9100", "payment cancelled", request);
            return req;
        }
        nextPurchasePaid = false;
        try {
            JSONObject result = new JSONObject().put("code", "0000").put("message", "ok")
                    .put("txid", "TX" + UUID.randomUUID().toString().substring(0, 8))
                    .put("receipt", UUID.randomUUID().toString());
            callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return req;
    }
}
