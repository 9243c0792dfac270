/*
 * Connects a game payment request to the Play in-app billing service (API version 3) and reports
 * owned purchases to the game server before consuming them. Init creates one shared instance,
 * which binds the billing service; once connected and billing is supported, purchases still owned
 * are swept up. pay packs the request parameters into a compact developer payload and starts the
 * buy flow, whose result must be forwarded from the hosting activity to HandleActivityResult. Each
 * owned or newly bought purchase is posted to the server on its own thread and consumed only when
 * the server accepts it; otherwise retryHandler re-queries owned items later.
 */
package com.Belvaren.Plugin.PayMent.GooglePayV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.Belvaren.Enum.ClientType;
import com.Belvaren.Enum.Language;
import com.Belvaren.Enum.ReleaseChannel;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.Constant;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.ServerLayer.ServerAction;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePayV3Plugin extends PaymentPluginBase {
	public static final String tag = "com.ifree.GooglePayV3Plugin";
	/**
	 * Passed to startIntentSenderForResult; HandleActivityResult acts only on results carrying
	 * this request code.
	 */
	public static final int CODE_REQQUEST_GV3PURCHASE = 1798654;
	public Activity context;
	private ServerActionCallBack callback;
	/**
	 * Set only after onServiceConnected sees isBillingSupported return 0, and reset to null on
	 * disconnect; calls made while it is null throw and are caught by the calling method.
	 */
	public IInAppBillingService mService;
 
	/**
	 * Unbinds the service and clears the static current, so the next Init creates a fresh instance
	 * and a new binding.
	 */
	public void Destroy(){
		try{
			if(mServiceConn!=null){
			    context.unbindService(mServiceConn);
				GooglePayV3Plugin.current.context = null;
			    GooglePayV3Plugin.current =null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	 

	public static GooglePayV3Plugin current;
	
	
	/**
	 * Only the first call creates the instance; later calls with another activity keep the first
	 * one and its binding.
	 */
	public static void Init(Activity context)
	{
		if(current ==null){
			current = new GooglePayV3Plugin(context);
		}
	}
	
	@Override
	public void pay(ServerActionCallBack callback) {
		// Restarts the retry count for this payment; delay keeps whatever value the last retry
		// left in it.
		retryTimes = 0;
		this.callback = callback;
		// Sweeps purchases still owned from earlier buys and hands each to ConsumingPurchase,
		// which runs asynchronously, so the new buy can start before they are consumed.
		QueryPurchasedItems(null);
		String ProductId = parm.optString("productId");
		PPServiceManager.GetInstance().GetPPConfigs();
		PPConfigs.gameName = parm.optString("gameName");
		try {
			// An empty or unknown name makes valueOf throw; the empty catch keeps the previous
			// PPConfigs value.
			PPConfigs.clientType = ClientType.valueOf(parm.optString("clientType"));
		} catch (Exception e) {}
		try {
			PPConfigs.releaseChannel = ReleaseChannel.valueOf(parm.optString("releaseChannel"));
		} catch (Exception e) {}
		try {
			PPConfigs.locale = Language.valueOf(parm.optString("locale"));
		} catch (Exception e) {}
		// These keys stay out of the payload; ConsumingPurchase puts them back from PPConfigs.
		parm.remove("clientType");
		parm.remove("payment_channel");
		parm.remove("gameName");
		parm.remove("releaseChannel");
		parm.remove("locale");
		// Shorten the known keys and swap quote/brace characters to build the developer payload
		String extraData = parm.toString().replace('"', '\'').replace("gameRoleId", "{gr}")
				.replace("releaseChannel", "{rc}").replace("locale", "{lc}").replace("udid", "{ui}")
				.replace("merchantOrderId", "{mo}").replace("payment_channel", "{pc}").replace("clientType", "{ct}")
				.replace("productId", "{pd}").replace('{', '@').replace('}', '$');
		// Payload example: {"productId":"gem1"} becomes @'@pd$':'gem1'$, and ConsumingPurchase
		// reverses the steps back to {'productId':'gem1'}, which JSONObject accepts.
		Purchase(ProductId, extraData);
	}
	
	private ServiceConnection mServiceConn;
	/**
	 * Binds with the sweep enabled, so purchases left owned are processed as soon as the service
	 * connects.
	 */
	private  GooglePayV3Plugin(Activity context)
	{
		this.context = context; 
        BindGV3Service(true);
	}
	
	/**
	 * Each call replaces mServiceConn with a new connection; Destroy unbinds only the latest one.
	 */
	public void BindGV3Service(Boolean isQueryPurchasedItems){ 
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            } 
            @Override
            public void onServiceConnected(ComponentName name, 
               IBinder service) {
            	try{
	               mService = IInAppBillingService.Stub.asInterface(service);
	           		// Version 3 and type "inapp" match every later billing call; any non-zero code
	           		// leaves mService null.
	           		int response = mService.isBillingSupported(3, context.getPackageName(), "inapp");
	        		
	           		if (response == 0) {
	           			Log.v(tag, "bindService succeed");  
	           		 
	           			if(isQueryPurchasedItems)
		           			QueryPurchasedItems(null);
	           		} else {
	           			Log.v(tag, "bindService failed,retutn code:"+response+"  PackageName:"+context.getPackageName());
	           			mService = null;
	           		}
            	} catch (RemoteException e) {
        			Log.v(tag, "bindService failed"); 
        			e.printStackTrace();
        		}
            }
        };
		Log.v(tag, "bindService"); 
        // setPackage makes the intent explicit, which bindService requires on newer Android
        // versions.
        context.bindService(new 
           Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
        		mServiceConn, Context.BIND_AUTO_CREATE);
    }
	
	/**
	 * Static, so the count is shared by every failure in the process, not kept per purchase.
	 */
	public static int retryTimes = 0;
	public static int delay = 1000;
	
	// Re-queries owned purchases with a growing delay, up to 30 attempts
	private Handler retryHandler = new Handler(){
		// The delay set here is used by the next sendEmptyMessageDelayed in ConsumingPurchase: the
		// first failure waits 1000 ms, retries 1–2 set 5 s, 3–12 set 10 s, and 13 onward set 60 s.
		// Once retryTimes reaches 30, no query is made and the chain stops. Each failing purchase
		// posts its own message, so several failures in one sweep use up several steps. The
		// no-argument Handler ties to the creating thread's Looper, so Init must run on such a
		// thread.
		@Override
		public void handleMessage(Message msg) {
			retryTimes++;
			if(retryTimes < 3)
			{
				delay = 5 * 1000;
			}else if(retryTimes < 13)
			{
				delay = 10 * 1000;
			}else if(retryTimes < 20)
			{
				delay = 60 * 1000;
			}
			if(retryTimes < 30)
			QueryPurchasedItems(null);
	   }; 
	};
	
	/**
	 * A null Token asks for the first page; a returned continuation token triggers a recursive
	 * call for the next page. A non-zero response does nothing, and exceptions, such as mService
	 * being null, are only logged.
	 */
	public void QueryPurchasedItems(String Token) { 
		Log.v(tag, "QueryPurchasedItems");     

		try { 
			Bundle ownedItems; 
			ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", Token); 
	 
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String>  purchaseDataList =
			      ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			   ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			   String continuationToken =  ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			   // The two lists are parallel: signature i belongs to purchase data i.
			   for (int i = 0; i < purchaseDataList.size(); ++i) {  
			       String  purchaseData = purchaseDataList.get(i);
			       String signature = signatureList.get(i);
			       Log.v(tag, purchaseData);
			       ConsumingPurchase(purchaseData,signature  );
			   }     
			   if(continuationToken!=null)
				   QueryPurchasedItems(continuationToken); 
			}
		}catch (Exception e) {
			Log.v(tag, "QueryPurchasedItems error:"+e.getMessage());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Each purchase gets its own thread, so a sweep of n items starts n threads.
	 */
	public void ConsumingPurchase(final String purchaseData,final String signature){
		Thread t = new Thread(){
    	    	    	   public void run(){
    	    	    		   try{
    	    	    			    Log.v(tag, "ConsumingPurchase  "+purchaseData+"||||||"+signature);     
    	    	    			   	JSONObject purchaseDataJson = new  JSONObject(purchaseData);
    	    						String developerPayload = purchaseDataJson.optString("developerPayload");
    	    						final  String purchaseToken = purchaseDataJson.optString("purchaseToken");
    	    						 
    	    						// Undoes the encoding from pay: '@' and '$' become braces,
    	    						// then each short code becomes its key again.
    	    						developerPayload= developerPayload.replace('@', '{').replace('$', '}')
    	    								.replace("{gr}", "gameRoleId").replace("{rc}", "releaseChannel")
    	    									.replace("{lc}", "locale").replace("{ui}", "udid")
    	    										.replace("{mo}", "merchantOrderId").replace("{pc}", "payment_channel")
    	    											.replace("{ct}", "clientType").replace("{pd}", "productId");
    	    						
    	    						JSONObject jo =  new JSONObject(developerPayload);
    	    						 
    	    						PPServiceManager.GetInstance().GetPPConfigs();
    	    						// If any of these PPConfigs values is null, the call throws;
    	    						// the outer catch logs it, and the purchase is neither
    	    						// consumed nor retried.
    	    						jo.put("clientType", PPConfigs.clientType.toString());
    	    						jo.put("gameName", PPConfigs.gameName);
    	    						jo.put("releaseChannel", PPConfigs.releaseChannel.toString());
    	    						jo.put("payment_channel", "GOOGLE_IAP");	
    	    						jo.put("locale", PPConfigs.locale.toString() );
    	    						 
    	    						Log.v(tag, "ConsumingPurchase------ isStandalone");  
    	    						
    	    						
    	    						String isStandalone = jo.optString("isStandalone");  
        	    						 // The raw purchase JSON and its signature go to the
        	    						 // server unchanged.
        	    						 jo.put("signedData",purchaseData);
        	    						 jo.put("signature", signature);  
    	    						if(isStandalone != null &&isStandalone.equals("YES") )
    	    						{
    	    							
    	    						}
    	    						
    	    						
    	    						ServerAction action =  new ServerAction(); 
    	    						Log.v(tag, PPConfigs.PP_SERVER_URL);  
    	    						Log.v(tag, "gameName:"+PPConfigs.gameName);  
    	    						action.DoAction(PPConfigs.PP_SERVER_URL, "inGooglePurchaseJson", jo, new ServerActionCallBack() {
    									@Override
    									public void Callback(ServerResultMsg msg) {
    										if(msg!=null&&msg.returnMsg!=null){
    											Log.v(tag, "ConsumingPurchase  "+msg.returnCode+" "+msg.returnMsg);
    										}else{
    											Log.v(tag, "ConsumingPurchase, no return message");
    										}
    										// Only return codes 0 and 92103 lead to consumption; a
    										// null message or any other code schedules a retry
    										// with the current delay.
    										if(msg!=null && (msg.returnCode==0||msg.returnCode==92103)){ 
    										    try {
													// Consuming ends ownership, so the item can be
													// bought again and later getPurchases sweeps no
													// longer return it.
													int consumeRtnCode = mService.consumePurchase(3, context.getPackageName(), purchaseToken);
													Log.v(tag, "ConsumingPurchase consumeRtnCode:"+consumeRtnCode+" purchaseToken:"+purchaseToken); 
	    									   
	    									      Log.v(tag, "ConsumingPurchase  done"); 
												} catch (RemoteException e) {
													e.printStackTrace();
												} 
    										}else{
    											retryHandler.sendEmptyMessageDelayed(100, delay);
    										} 
    									}} );
    	    					}catch(Exception ex){
    	    						ex.printStackTrace();
    	    					} 
	    	    		   
	    	    		   
	    	    	   }
	    	       };
	    	       t.start();	
		  

	}
	
	/**
	 * Asks billing for a buy intent carrying the payload and launches it from context. A non-zero
	 * code or an exception, such as a null mService, reports PAY_RESULT_ERROR to the callback
	 * stored by pay.
	 */
	public void Purchase(String sku,String DeveloperPayload){
		try{
			Log.v(tag, "Purchase  "+sku+" "+DeveloperPayload);     
		    Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), 
		       sku, "inapp", DeveloperPayload);
			int code = buyIntentBundle.getInt("RESPONSE_CODE");
		  	if(code==0){
		    	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		    	context.startIntentSenderForResult(pendingIntent.getIntentSender(),
		                CODE_REQQUEST_GV3PURCHASE, new Intent(), 0, 0, 0);
		   	}else{
		   		 Toast.makeText(context, "Failure to purchase, error code:"+code, Toast.LENGTH_SHORT).show();
		   		 this.callback.Callback(new ServerResultMsg(Constant.PAY_RESULT_ERROR, "purchase refused, error code:"+code, null));
		   	}
		}catch(Exception ex){
			ex.printStackTrace();
			this.callback.Callback(new ServerResultMsg(Constant.PAY_RESULT_ERROR, "purchase did not start: "+ex, null));
		}
	}
	
	/**
	 * Returns true when the result belonged to this plugin. On success the callback hears
	 * PAY_RESULT_SUCCEED before the server report and consumption. A missing RESPONSE_CODE counts
	 * as 0. Any other outcome reports PAY_RESULT_CANCLE. A null data throws, is caught, and
	 * returns false.
	 */
	public boolean HandleActivityResult(int requestCode,int resultCode,Intent data){
		boolean ishandle = false;
		if(requestCode==CODE_REQQUEST_GV3PURCHASE){
			try{
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseDatastr = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");  
	             if (resultCode == Activity.RESULT_OK && responseCode == 0) { 
	            	 try{
	            		 this.callback.Callback(new ServerResultMsg(Constant.PAY_RESULT_SUCCEED, "pay succeed", null));
	            	 }catch(Exception ex){
	            		 Toast.makeText(context, "PAYMENT call back error ", Toast.LENGTH_LONG).show();	
	            		 ex.printStackTrace();
	            	 }
	            	 
	            	// A purchase without productId throws here, skipping ConsumingPurchase and
	            	// leaving ishandle false.
	            	String sku =  new JSONObject(purchaseDatastr).getString("productId");		    	
	       		 	 ConsumingPurchase(purchaseDatastr,dataSignature);
	            	 Toast.makeText(context, sku+" PAYMENT SUCCEED ", Toast.LENGTH_LONG).show();	
	                 
	            	 ishandle = true;
	             }else{ 
	            	 Toast.makeText(context, "PAYMENT CANCELED " , Toast.LENGTH_LONG).show();	
	            	 ishandle = true;
	            	 this.callback.Callback(new ServerResultMsg(Constant.PAY_RESULT_CANCLE, "pay canceled", null));
	             } 
			}catch(Exception ex){
				ex.printStackTrace();
			} 
			
		} 
		return ishandle;
	}
}
