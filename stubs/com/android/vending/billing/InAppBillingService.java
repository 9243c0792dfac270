package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing stand-in for the Play Store side that answers bind for
 * com.android.vending.billing.InAppBillingService.BIND. It keeps owned purchases until they are
 * consumed. Every purchase is cancelled unless a test has called payNextPurchase() first.
 */
public class InAppBillingService extends Service {

    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static boolean nextPurchasePaid;

    /** For tests only: the next purchase is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // Any sku gets a buy intent here, even one already owned; Google Play checks the
                // product and refuses one that is already owned.
                Intent buy = new Intent(InAppBillingService.this, BuyActivity.class)
                        .putExtra("packageName", packageName).putExtra("productId", sku)
                        .putExtra("developerPayload", developerPayload);
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return result;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Package, type and continuation token are ignored, and all owned purchases come
                // back in one page; Google Play filters them and pages with a continuation token.
                ArrayList<String> data = new ArrayList<String>(owned.values());
                ArrayList<String> signatures = new ArrayList<String>();
                for (String purchase : data) {
                    signatures.add(sign(purchase));
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return owned.remove(purchaseToken) != null ? 0 : 8;
            }
        };
    }

    static String sign(String purchaseData) {
        // A hex hash code, where Google Play gives an RSA signature made with the app's key.
        return Integer.toHexString(purchaseData.hashCode());
    }

    /** The store's purchase screen: answers the buy intent at once, paid or cancelled. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                String token = UUID.randomUUID().toString();
                try {
                    String purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                            .put("packageName", getIntent().getStringExtra("packageName"))
                            .put("productId", getIntent().getStringExtra("productId"))
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload"))
                            .put("purchaseToken", token).toString();
                    owned.put(token, purchase);
                    data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                            .putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
                    setResult(RESULT_OK, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
            }
            finish();
        }
    }
}
