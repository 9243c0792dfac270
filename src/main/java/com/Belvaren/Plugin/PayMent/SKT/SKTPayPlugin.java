/*
 * Starts an IapPlugin purchase in two stages: pay first asks the server for a new KRSKT order,
 * then uses the returned pay_id as the tid of a request string sent to IapPlugin. When the IAP
 * response code is "0000", a COMMIT JSON with receipt, txid and a key derived from secretKey and
 * the order id goes through PaymentService.Payment_ComitOrder with the caller's callBack. The
 * static mode, secretKey and Aid are shared by all instances; init sets Aid and current, while pay
 * reads mode and secretKey as they stand.
 */
package com.Belvaren.Plugin.PayMent.SKT;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.PaymentService;
import com.Belvaren.Utils.MD5Utils;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SKTPayPlugin extends PaymentPluginBase {

	public static String tag = "sktplugin";
	public static String mode;
	public static String secretKey;
	public String pay_id;
	public static  String Aid;
	public String productId;
	public static SKTPayPlugin current;
	public String key;
	/**
	 * Stores this instance as current and reads appId into the static Aid; a missing appId throws
	 * JSONException, which is only printed and leaves Aid as it was.
	 */
	public void init(JSONObject parm) {
		try {
			super.init(parm);
			current = this;
			productId = parm.optString("productId");
			Aid = parm.getString("appId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void pay(final ServerActionCallBack callBack) {
		try {
			
			String payChannel = "KRSKT";
			// parm.get throws JSONException when gameRoleId, productId or userName is absent; that
			// is caught at the end of pay and only logged, so no order is created.
			String gameRoleId = parm.get("gameRoleId").toString();
			final String productId = parm.get("productId").toString();
			String userName = parm.get("userName").toString();
			Log.v(tag, "Payment_NewOrder "+ payChannel +"###"+ gameRoleId + userName + productId);
			PaymentService.Payment_NewOrder(payChannel, gameRoleId,
					userName, productId, new ServerActionCallBack() {

						@Override
						public void Callback(ServerResultMsg msg) {
				
							Log.v(tag, msg.toString());

							// Only a zero returnCode with a body goes on; any other server reply
							// ends here without calling callBack, which is reached only through
							// the commit call.
							if (msg.returnCode == 0 && msg.returnObjs != null) {

								try {
									JSONObject mainJson = new JSONObject(
											msg.returnObjs);
									final String orderId = mainJson
											.getString("pay_id");

									IapPlugin mPlugin = IapPlugin.getPlugin(
											PPServiceManager.GetInstance()
													.GetPPConfigs().context,
											mode);
									// The product name is passed empty, so makeRequest leaves
									// product_name out; the order id becomes tid and "pp" becomes
									// bpinfo.
									String  requestStr = makeRequest(Aid, productId,"", orderId, "pp");
									
									Log.v(tag, requestStr);
									
									Bundle req = mPlugin.sendPaymentRequest(
											requestStr,
											new IapPlugin.RequestCallback() {

												@Override
												public void onResponse(
														IapResponse data) {
													String receipt = "";
													String txid = "";
													String code = "";
													JSONObject jsonMain = null;
													JSONObject jsonResult = null;
													
													// A response with no content, or one whose result
													// object or code can't be read, returns without any
													// message.
													if (data != null
															&& data.getContentLength() > 0) {

														try {
															String responseData = data
																	.getContentToString();
															jsonMain = new JSONObject(
																	responseData);
															Log.v(tag,
																	responseData);

															jsonResult = jsonMain
																	.getJSONObject("result");
															code = jsonResult.getString("code");

														} catch (Exception e) {
															e.printStackTrace();
															return;
														}

														if (code
																.equals("0000")) {

															try {
																receipt = jsonResult
																		.getString("receipt");
																txid = jsonResult
																		.getString("txid");

															} catch (Exception e) {
																e.printStackTrace();
																return;
															}

															try {
																JSONObject jo = new JSONObject();
																jo.put("pay_id",
																		orderId);
																jo.put("payChannel","KRSKT");
																jo.put("payStep","COMMIT");
																jo.put("receipt",
																		receipt);
																jo.put("tId",
																		txid);
																jo.put("appId",
																		Aid);
																jo.put("key",
																		Aid);
																jo.put("version", "2.0");
																// The key finally sent is the MD5 hex of secretKey
																// followed by orderId; this put replaces the Aid
																// value stored under key just above.
																String	key = MD5Utils.md5Hex (secretKey + orderId);
																jo.put("key",key);
																
																PaymentService.Payment_ComitOrder(jo, callBack);

															} catch (Exception e) {
															}
														
														}
														else {
															
															// Any code other than "0000" only shows a toast with
															// that code, and nothing is committed.
															Toast.makeText(
																	PPServiceManager.GetInstance()
																			.GetPPConfigs().context,
																	"Failure to purchase, error code:"
																		+ code,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}

												@Override
												public void onError(
														String errorCode,
														String message, String bundle) {
													Toast.makeText(
															PPServiceManager.GetInstance()
																	.GetPPConfigs().context,
															"Failure to purchase, error code:"
																	+ errorCode,
															Toast.LENGTH_SHORT)
															.show();

												}

											});
									
									// A null Bundle is reported with a toast; otherwise a
									// req.rescode of "-1" gets req.resmsg logged, and other codes
									// are left to the callbacks above.
									if (req == null) {
										Log.v(tag,
												requestStr);
										Toast.makeText(
												PPServiceManager.GetInstance()
														.GetPPConfigs().context,
												"Failure to purchase,req is null ",
												Toast.LENGTH_SHORT).show();
									} else {
										String code = req.get("req.rescode")
												.toString();
										if (code.equals("-1")) {
											Log.e(tag,
													"throw Exception:"
															+ req.get(
																	"req.resmsg")
																	.toString());
										}
									}

								} catch (JSONException e) {
									Log.e(tag,
											"JSONException:" + e.toString());
								}
							}
						}

					});
		} catch (JSONException e) {
			Log.e(tag, "JSONException:" + e.toString());
		}
	}
	
	
	/**
	 * Builds the IAP request through ParamsBuilder: appid is always put, product_id, tid and
	 * bpinfo fall back to empty strings, and product_name is put only when non-empty. For example,
	 * (Aid, pid, "", orderId, "pp") yields appid, product_id, tid and bpinfo but no product_name.
	 */
	private String makeRequest(String Aid, String mPid, String mPname, String mTid,
			String mBpinfo) {
		ParamsBuilder pb = new ParamsBuilder();

		pb.put("appid", Aid);

		if (!TextUtils.isEmpty(mPid))
			pb.put("product_id", mPid);
		else
			pb.put("product_id", "");

		if (!TextUtils.isEmpty(mPname))
			pb.put("product_name", mPname);

		if (!TextUtils.isEmpty(mTid))
			pb.put("tid", mTid);
		else
			pb.put("tid", "");

		if (!TextUtils.isEmpty(mBpinfo))
			pb.put("bpinfo", mBpinfo);
		else
			pb.put("bpinfo", "");

		return pb.build();

	}

}
