/*
 * Hosts the KT in-app purchase screen for a payment started by KTPayPlugin. It reads appId,
 * productId and a secret from the plugin's shared parm and starts the purchase. On success it
 * writes the transaction details and a derived key back into parm and commits the order through
 * PaymentService. Every listener outcome closes the activity.
 */
package com.Belvaren.Plugin.PayMent.KT;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.Belvaren.Service.PaymentService;
import com.Belvaren.Utils.MD5Utils;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.Response;

import org.json.JSONException;

public class KTActivity extends KTInAppActivity {

	private static final String TAG = "KTActivity";
	/**
	 * Static, set in onCreate and read later by the listener.
	 */
	private static String secretKey = null;
	private String key = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing key throws JSONException, so no purchase starts and the screen stays until
			// Back is pressed.
			String appId = KTPayPlugin.GetCurrent().parm.getString("appId");
			String productId = KTPayPlugin.GetCurrent().parm.getString("productId");
			secretKey = KTPayPlugin.GetCurrent().parm.getString("key");
			Log.v(TAG, "appId" + appId + "/nproductId" + productId);
			// Registers the listener before purchase so its results reach
			// mInAPInformationListener.
			init(mInAPInformationListener);
			purchase(appId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back closes the screen without reporting to the plugin's callback.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else
			return super.onKeyDown(keyCode, event);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	 
	OnInAppListener mInAPInformationListener = new OnInAppListener() {

		public void OnResultAPI(String apiCode, Response res) {

		}

		public void OnResultPurchase(String tId, String appId, String productId) {
			Toast.makeText(getApplicationContext(), "결제 요청 완료",
					Toast.LENGTH_SHORT).show();
			Log.v(TAG, "tId" + tId + "\n" + "appId" + appId + "\n" + "productId"
					+ productId);

			try {
				// The key is the MD5 hex of the secret followed by tId, for example secret "s" and
				// tId "t" hash "st". It replaces the secret under "key" before the order is
				// committed.
				key = MD5Utils.md5Hex(secretKey+tId); 
				KTPayPlugin.GetCurrent().parm.put("transactionId", tId);
				KTPayPlugin.GetCurrent().parm.put("appId", appId);
				KTPayPlugin.GetCurrent().parm.put("productId", productId);
				KTPayPlugin.GetCurrent().parm.put("key", key);

				PaymentService.Payment_ComitOrder(
						 KTPayPlugin.GetCurrent().parm,
						 KTPayPlugin.GetCurrent().callBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			finish();
		}

		// Errors are only shown, and the plugin's callback is never called.
		public void OnError(String errorCode, String msg) {
			Toast.makeText(KTActivity.this, msg + "(" + errorCode + ")", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		public void OnResultOLDAPI(String code, String message) {
			finish();
		}

		public void OnResultFileURL(String code, String message) {
			finish();
		}
	};

}
