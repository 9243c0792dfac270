package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.Belvaren.Utils.MD5Utils;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing stand-in for NHN's in-app payment activity. requestPayment() answers at once:
 * cancelled, unless a test has called payNextPurchase() first; a paid result carries the receipt
 * as its result and, as extra value, a signature of it keyed with the iapKey.
 */
public abstract class NIAPActivity extends Activity {

    private static boolean nextPurchasePaid;
    private String appCode;
    private String iapKey;

    /** For tests only: the next payment is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public void initialize(String appCode, String iapKey) {
        this.appCode = appCode;
        this.iapKey = iapKey;
    }

    public void requestPayment(String productId, int price, String extra) {
        try {
            if (!nextPurchasePaid) {
                onPaymentCanceled(new NIAPResult(new JSONObject().put("code", "CANCEL").toString(), extra));
                return;
            }
            nextPurchasePaid = false;
            String receipt = new JSONObject().put("appCode", appCode).put("productId", productId)
                    .put("price", price).put("extra", extra)
                    .put("paymentSeq", UUID.randomUUID().toString().substring(0, 8)).toString();
            String signature = MD5Utils.md5Hex(iapKey + receipt);
            onPaymentCompleted(new NIAPResult(receipt, new JSONObject().put("signature", signature).toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract void onError(NIAPResult result);

    public abstract void onPaymentCanceled(NIAPResult result);

    public abstract void onPaymentCompleted(NIAPResult result);

    public abstract void onReceivedPaymentSeq(NIAPResult result);

    public abstract void onReceivedReceipt(NIAPResult result);

    public abstract void onReceivedProductInfos(NIAPResult result);
}
