package com.kt.olleh.inapp;

import android.app.Activity;

import java.util.UUID;

/**
 * Billing stand-in for KT's in-app purchase activity. purchase() answers the listener at once:
 * cancelled, unless a test has called payNextPurchase() first, then with a new transaction id.
 */
public class KTInAppActivity extends Activity {

    private static boolean nextPurchasePaid;
    private OnInAppListener listener;

    /** For tests only: the next purchase is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public void init(OnInAppListener listener) {
        this.listener = listener;
    }

    public void purchase(String appId, String productId) {
        if (!nextPurchasePaid) {
            listener.OnError("CANCEL", "purchase cancelled");
            return;
        }
        nextPurchasePaid = false;
        listener.OnResultPurchase("KT" + UUID.randomUUID().toString().substring(0, 8), appId, productId);
    }
}
