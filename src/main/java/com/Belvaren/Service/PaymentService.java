/*
 * Starts payments by building a JSON parameter set from the caller's user, role and product values
 * plus the static game settings in PPConfigs. It then hands that set to the channel plugin that
 * PaymentPluginFactory returns, calling init before pay with the caller's callback. The Pay and
 * pay overloads all funnel into the PayChannel-based Pay, either filling in the device id or
 * converting a channel name. GetPayChannels and the payment web page's JavaScript bridge both
 * write each carrier channel's app id and key into static fields of the plugin classes, which
 * later payments read. Payment_NewOrder and Payment_ComitOrder send the server "pay" action
 * directly, without a plugin.
 */
package com.Belvaren.Service;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Belvaren.Enum.ClientType;
import com.Belvaren.Enum.PayChannel;
import com.Belvaren.Model.PayChanelInfo;
import com.Belvaren.Model.PayChannelProductInfo;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.KT.KTPayPlugin;
import com.Belvaren.Plugin.PayMent.LG.LGPayPlugin;
import com.Belvaren.Plugin.PayMent.NHN.NHNPayPlugin;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Plugin.PayMent.PaymentPluginFactory;
import com.Belvaren.Plugin.PayMent.SKT.SKTPayPlugin;
import com.Belvaren.Plugin.PayMent.Webpay.WebPayPlugin;
import com.Belvaren.Plugin.WebViewPlugin;
import com.Belvaren.Service.InterFace.IPaymentService;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.ServerLayer.ServerAction;
import com.Belvaren.Utils.SysUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService implements IPaymentService {

	/**
	 * Log tag for the Pay trace lines; the web payment UI logs under "PaymentUI" instead.
	 */
	public static String tag = "com.ifree.PaymentService";
	
	/**
	 * Card payment: quantity and the three card fields replace appId and price, and no
	 * payment_channel key is set, so the chosen plugin receives only what is put here.
	 */
	@Override
	public void YeePay(PayChannel payChannel,String userName, String gameRoleId, String productId,String quantity,
			String pa7CardAmt, String pa8CardNo, String pa9CardPwd,ServerActionCallBack callBack) {
		try {
			JSONObject paras = new JSONObject();

			paras.put("udid", new SysUtils().getOpenUDID());
			paras.put("userName", userName);
			paras.put("productId", productId);
			paras.put("quantity", quantity);
			paras.put("pa7CardAmt", pa7CardAmt);
			paras.put("pa8CardNo", pa8CardNo);
			paras.put("pa9CardPwd", pa9CardPwd);
			paras.put("gameRoleId", gameRoleId);
			paras.put("clientType", PPConfigs.clientType.toString());
			paras.put("gameName", PPConfigs.gameName);
			paras.put("releaseChannel", PPConfigs.releaseChannel.toString());		
			
			PaymentPluginBase payPlugin =PaymentPluginFactory.CreateInstance(payChannel);
			payPlugin.init(paras);
			payPlugin.pay(callBack);
		} catch (JSONException e) {
			// A JSON failure is only printed, and callBack is never invoked in that case.
			e.printStackTrace();
		}
	}

	@Override
	public void Pay(PayChannelProductInfo productInfo,String udid, String userName, String gameRoleId,
			ServerActionCallBack callBack) {
		// PayChannel.valueOf throws IllegalArgumentException for a name outside the enum, and
		// nothing here catches it, so the caller receives it.
		PayChannel payChannel = PayChannel.valueOf(productInfo.payChanelInfo.payChannel);
		Pay(payChannel, udid, userName, gameRoleId, productInfo.productId, productInfo.appId,productInfo.productDefaultPrice,callBack);
	}
	
	/**
	 * Same as Pay, with the device id taken from SysUtils instead of being passed in.
	 */
	public void pay(PayChannel payChannel,String userName, String gameRoleId,String productId, String appId, String price, ServerActionCallBack callBack) {
		Pay(payChannel, new SysUtils().getOpenUDID(), userName, gameRoleId, productId, appId, price, callBack);
	}
	
	public void pay(String payChannel,String udid, String userName , String gameRoleId, String productId, String appId,
			String price, ServerActionCallBack callBack) {
		PayChannel pc = PayChannel.valueOf(payChannel);
		Pay(pc,udid,userName,gameRoleId,productId,appId,price,callBack);
	}

	/**
	 * Every pay overload ends here; init must run before pay because the plugin reads these
	 * parameters during the payment, and payment_channel is whatever WebPayPlugin.getpayType maps
	 * payChannel to.
	 */
	@Override
	public void Pay(PayChannel payChannel,String udid, String userName, String gameRoleId,String productId,
			String appId, String price, ServerActionCallBack callBack) {
		Log.v(tag,"call pay");
		try {
			JSONObject paras = new JSONObject();
			paras.put("udid", udid);
			paras.put("userName", userName);
			paras.put("productId", productId);
			paras.put("gameRoleId", gameRoleId);
			paras.put("appId", appId);
			paras.put("price", price);
			paras.put("clientType", PPConfigs.clientType.toString());
			paras.put("gameName", PPConfigs.gameName);
			paras.put("releaseChannel", PPConfigs.releaseChannel.toString());	
			paras.put("payment_channel", WebPayPlugin.getpayType(payChannel));
			PaymentPluginBase payPlugin =PaymentPluginFactory.CreateInstance(payChannel);
			payPlugin.init(paras);
			Log.v(tag,"call pay start"+paras.toString());
			payPlugin.pay(callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public list that GetPayChannels checks; it assigns a new empty list before each request.
	 */
	public ArrayList<PayChanelInfo> PayChanelInfos;
	

	@Override
	public void GetPayChannels(final ServerActionCallBack  callBack) {
		// The request is sent only while the list is null or empty; otherwise the method returns
		// without ever calling callBack.
		if (PayChanelInfos == null || PayChanelInfos.size() == 0) {
			PayChanelInfos = new ArrayList<PayChanelInfo>();
			String actionName = "getPayChannel";
			try {
				JSONObject  paras = new JSONObject();
				paras.put("gameName", PPConfigs.gameName);
				paras.put("locale",PPConfigs.locale.toString());
				ServerAction action = new ServerAction();
				action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras, new ServerActionCallBack() {						
					@Override
					public void Callback(ServerResultMsg msg) {
						// hand each channel's app id and key to its payment plugin
						try {	
							JSONObject js = new JSONObject(msg.returnObjs);
							// returnObjs must be a JSON object with a PAY_CHANNEL array; each
							// element is re-parsed from its string form.
							JSONArray ja = new JSONArray(js.get("PAY_CHANNEL").toString());
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = new JSONObject(ja.get(i).toString());
								PayChanelInfo pinfo = PayChanelInfo.Deserialize(jo);																
								// Example: an entry whose payChannel is "KRSKT" sets
								// SKTPayPlugin.Aid and secretKey; names matching none of the four
								// branches are skipped.
								if(pinfo.payChannel.equals("KRLG")) {
									LGPayPlugin.appId = pinfo.appId;
								}else if(pinfo.payChannel.equals("KRSKT")) {
									SKTPayPlugin.Aid = pinfo.appId;
									SKTPayPlugin.secretKey = pinfo.secretKey;
								}else if(pinfo.payChannel.equals("KRKT")) {
									KTPayPlugin.appId = pinfo.appId;
									KTPayPlugin.key = pinfo.secretKey;
								}else if(pinfo.payChannel.equals("KRNHN")) {
									NHNPayPlugin.appId = pinfo.appId;
									NHNPayPlugin.key = pinfo.secretKey;
								}
							}		
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs even when parsing failed, so the caller always gets the raw server
						// message.
						callBack.Callback(msg);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void GetPayChannelProducts(String pcId, ServerActionCallBack callBack) {
		String actionName = "getPayChannelProduct";
		try {
			JSONObject paras = new JSONObject();
			paras.put("gameName", PPConfigs.gameName);
			paras.put("pcId", pcId);
			ServerAction action = new ServerAction();
			action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a new order on the server: action "pay" with payStep NEW_ORDER and the channel as a
	 * plain string under payChannel.
	 */
	public  static void  Payment_NewOrder(String payChannel, String gameRoleId,
			String userName, String productId, ServerActionCallBack callBack) {
		try {
			String actionName = "pay";
			PPServiceManager.GetInstance().GetPPConfigs();
			JSONObject paras = new JSONObject();
			paras.put("udid",new SysUtils().getOpenUDID());
			paras.put("gameRoleId", gameRoleId);
			paras.put("userName", userName);
			paras.put("gameName", PPConfigs.gameName);
			paras.put("productId", productId);
			paras.put("payChannel", payChannel);  
			paras.put("locale", PPConfigs.locale.toString());
			paras.put("clientType", PPConfigs.clientType.toString());
			paras.put("releaseChannel", PPConfigs.releaseChannel.toString());		
			paras.put("payStep", "NEW_ORDER"); 
			ServerAction action = new ServerAction();
			action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras,
					callBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the caller's paras unchanged under action "pay", so the caller must supply every
	 * field, payStep included.
	 */
	public static void Payment_ComitOrder(JSONObject paras, ServerActionCallBack callBack) {
			String actionName = "pay";
			ServerAction action = new ServerAction();
			action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras, callBack);
	}

	/**
	 * Plugin payment that also carries the merchant's order id, notify URL and an
	 * optionalParameters object nested as is.
	 */
	public void PayStandaloneV1(PayChannel payChannel, String userName,
			String gameRoleId, String productId, String merchantOrderId,
			String merchantNotifyUrl, JSONObject optionalParameters,
			ServerActionCallBack callBack) {
		try {
			JSONObject paras = new JSONObject();

			paras.put("udid", new SysUtils().getOpenUDID());
			paras.put("userName", userName);
			paras.put("productId", productId);
			paras.put("gameRoleId", gameRoleId);
			paras.put("clientType", PPConfigs.clientType.toString());
			paras.put("gameName", PPConfigs.gameName);
			paras.put("merchantNotifyUrl", merchantNotifyUrl);
			paras.put("releaseChannel", PPConfigs.releaseChannel.toString());
			paras.put("payment_channel", WebPayPlugin.getpayType(payChannel));
			paras.put("merchantOrderId", merchantOrderId);
			paras.put("locale", PPConfigs.locale);
			paras.put("optionalParameters", optionalParameters);
			
			PaymentPluginBase payPlugin =PaymentPluginFactory.CreateInstance(payChannel);
			payPlugin.init(paras);
			payPlugin.pay(callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PPConfigs configs;

	boolean haveTried = false;
	
	/**
	 * Keeps the given configuration; the payment methods read PPConfigs' static fields.
	 */
	public PaymentService(PPConfigs config){
		configs = config;
	}
	
	/**
	 * Builds and shows the payment web page on the UI thread, because Android WebViews must be
	 * created and used on that thread.
	 */
	public void showPaymentUI(final String userName,final String gameRoleId) {	
		 final PPConfigs pc = PPServiceManager.GetInstance().GetPPConfigs();
		 pc.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final WebViewPlugin webviewPlugin = new WebViewPlugin();

				    	DisplayMetrics dm = new DisplayMetrics();  
				    	pc.context.getWindowManager().getDefaultDisplay().getMetrics(dm);			    	
				    	Rect rect= new Rect();
				    	View view = pc.context.getWindow().getDecorView();
				    	view.getWindowVisibleDisplayFrame(rect);
				    	
				        // Height leaves out the area above the visible frame, e.g. a 1920 px
				        // screen with rect.top 72 gives 1848.
				        int height = dm.heightPixels - rect.top;  
				        int width = dm.widthPixels;				        
						// The client and JavaScript bridge are set before loadUrl, so the first
						// page load already uses them.
						setWebClient(webviewPlugin);
						webviewPlugin.ResetLayout(width, height, 0, 0);
						webviewPlugin.show();
						StringBuilder sb = new StringBuilder();
						// userName and gameRoleId are UTF-8 URL-encoded, the other values are
						// appended as they are, and clientType here is always ClientType.android.
						sb.append(PPConfigs.PP_PaymentWebUrl)
					    .append("?")
					    .append("gameName=").append(PPConfigs.gameName).append("&")
					    .append("udid=").append(new SysUtils().getOpenUDID()).append("&")	
					    .append("userName=").append(URLEncoder.encode(userName, "UTF-8")).append("&")
					    .append("locale=").append(PPConfigs.locale).append("&")	
					    .append("gameRoleId=").append(URLEncoder.encode(gameRoleId, "UTF-8")).append("&")	
					    .append("clientType=").append(ClientType.android);
						String url = sb.toString();
						Log.v("PaymentUI", "OpenWebView url:"+url);
						webviewPlugin.loadUrl(url);
						Log.v("PaymentUI", "OpenWebView finish");
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("PaymentUI", "OpenWebView :"+e.toString());
					}
				}
				
				@SuppressLint("JavascriptInterface")
				private void setWebClient(final WebViewPlugin webviewPlugin) {		
					webviewPlugin.webView.setWebViewClient(new WebViewClient() {
						@Override 
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							webviewPlugin.follow(url, PPConfigs.PP_PaymentWebUrl);
							return true;
						}
					});
				
					// exposed to the page's JavaScript as "droid"
					webviewPlugin.webView.addJavascriptInterface(new Object(){			        	
			        	@JavascriptInterface
			        	public void pay(String json){        		        		
			        		try {
			        			JSONObject jo = new JSONObject(json);
			        			if(jo.optString("payChannel").equals("KRLG")) {
			    					LGPayPlugin.appId = jo.optString("appId");
			    				}else if(jo.optString("payChannel").equals("KRSKT")) {
			    					SKTPayPlugin.Aid = jo.optString("appId");
			    					SKTPayPlugin.secretKey = jo.optString("secretKey");
			    				}else if(jo.optString("payChannel").equals("KRKT")) {
			    					KTPayPlugin.appId = jo.optString("appId");
			    					KTPayPlugin.key = jo.optString("secretKey");
			    				}else if(jo.optString("payChannel").equals("KRNHN")) {
			    					NHNPayPlugin.appId = jo.optString("appId");
			    					NHNPayPlugin.key = jo.optString("secretKey");
			    				}	        			
			    				// An unknown channel name makes valueOf throw; that exception is
			    				// caught below and only logged.
			    				PayChannel payChannel =  PayChannel.valueOf(jo.optString("payChannel"));
			    				PaymentPluginBase payPlugin =PaymentPluginFactory.CreateInstance(payChannel);
			    				payPlugin.init(jo);
			    				payPlugin.pay(new ServerActionCallBack() {
			    					@Override
			    					public void Callback(ServerResultMsg msg) {
										// The payment result is only logged; nothing is reported
										// back to the page or the game.
										Log.e("PaymentUI", "pay result code:"+msg.returnCode);
			    					}
			    				});
							} catch (Exception e) {
								Log.e("PaymentUI", "parse json error::"+e.toString());
							} 
			        	}
			        	
			        	@JavascriptInterface
			        	public void backGame() {
							webviewPlugin.close();
						}			
			        },"droid");
				}
			});
		}

}
