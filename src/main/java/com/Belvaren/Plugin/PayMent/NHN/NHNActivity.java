/*
 * Runs an NIAP in-app purchase: onCreate reads product, key, app code, extra and price from the
 * parm JSON held by NHNPayPlugin.GetCurrent(), so that plugin must be current and filled in before
 * this activity starts. initialize must run before requestPayment. The SDK then calls back here. A
 * completed payment writes signature and signedData into the same shared parm and commits the
 * order through PaymentService with the plugin's callBack, errors show a toast, and every path
 * ends in finish.
 */
package com.Belvaren.Plugin.PayMent.NHN;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.Belvaren.Service.PaymentService;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;

import org.json.JSONException;
import org.json.JSONObject;

public class NHNActivity extends NIAPActivity {
	private static final String TAG = "NHNActivity";
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        try {
	        	String productId = NHNPayPlugin.GetCurrent().parm.getString("productId");
				String iapKey = NHNPayPlugin.GetCurrent().parm.getString("iapKey");
				String appCode = NHNPayPlugin.GetCurrent().parm.getString("appCode");
				String extra = NHNPayPlugin.GetCurrent().parm.getString("extra");
				// The price arrives as a string in parm and is parsed to int before being passed
				// as the amount.
				int productPrice = Integer.parseInt(NHNPayPlugin.GetCurrent().parm.getString("price"));	
		        initialize(appCode, iapKey);
		        requestPayment(productId, productPrice, extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	    }

	   
	    @Override
	    public void onError(NIAPResult result) {
	        if(result != null) {
	            String msg = "알 수 없는 오류가 발생하였습니다.";
	            String code;
	            try {
	                // If the result parses but lacks "message", code has already been read, yet
	                // the catch overwrites it with ERS999, so the toast shows the default text
	                // with ERS999.
	                JSONObject json = new JSONObject(result.getResult());
	                code = json.getString("code");
	                msg = json.getString("message");
	            } catch (Exception e) {
	                code = "ERS999";
	            }
	            Toast.makeText(getApplicationContext(), msg + "(" + code + ")", Toast.LENGTH_LONG).show();
	        } else {
	            Toast.makeText(getApplicationContext(), "결제 실패 [Result=NULL]", Toast.LENGTH_LONG).show();
	        }
	        finish();
	    }

	    @Override
	    public void onPaymentCanceled(NIAPResult result) {
	        finish();
	    }

	    @Override
	    public void onPaymentCompleted(NIAPResult result) {
	        // 결제의 성공을 처리합니다.
	    	try {
	    		// The signature comes from the extra-value JSON while signedData is the raw result
	    		// string; both go into parm so the commit sends them with the original order
	    		// fields. finish runs even when parsing fails, and then no commit happens.
	    		JSONObject js = new JSONObject(result.getExtraValue());
				Log.v(TAG, js.toString());
				String signature = js.getString("signature");
		        String signedData = result.getResult();     
		        Log.v(TAG, "signature" + signature + "signedData" + signedData);
		        NHNPayPlugin.GetCurrent().parm.put("signature", signature);
		        NHNPayPlugin.GetCurrent().parm.put("signedData", signedData);
		        PaymentService.Payment_ComitOrder(NHNPayPlugin.GetCurrent().parm, NHNPayPlugin.GetCurrent().callBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}	  
	        finish();
	    }

	    /**
	     * Payment sequence, receipt and product-info results are ignored.
	     */
	    @Override
	    public void onReceivedPaymentSeq(NIAPResult result) {
	    }

	    @Override
	    public void onReceivedReceipt(NIAPResult result) {
	    }
	    

	 
		
		@Override
		public void onReceivedProductInfos(NIAPResult result) {
			
		}
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	      boolean result = false;
	      // Back closes the activity and returns true, so the key is consumed and not passed to
	      // the superclass.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	  finish();
	          result = true;
	      } else {
	          result = super.onKeyDown(keyCode, event);
	      }
	      return result;
	    }
	    
	    @Override
	    public void onDestroy() {
	       finish();
	       super.onDestroy();
	    }

		
}
