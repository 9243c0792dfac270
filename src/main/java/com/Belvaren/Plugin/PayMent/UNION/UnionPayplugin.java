/*
 * Starts a UPPay payment: pay sends parm to the server action unionPurchaseJson, takes TN from the
 * reply and hands it to UPPayAssistEx.startPay with the static mode. When startPay reports the
 * plugin missing or outdated, it offers to install it. The single instance lives in the static
 * current, created once by Init and cleared by Destroy. The payment outcome comes back later
 * through HandleActivityResult, which only shows a dialog with the result.
 */
package com.Belvaren.Plugin.PayMent.UNION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.Constant;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.ServerLayer.ServerAction;
import com.unionpay.UPPayAssistEx;

import org.json.JSONObject;

public class UnionPayplugin extends PaymentPluginBase {
	/**
	 * These are return values of UPPayAssistEx.startPay that pay compares against.
	 */
	private static final int PLUGIN_NOT_INSTALLED = -1;

	private static final int PLUGIN_NEED_UPGRADE = 2;

	private static final int PLUGIN_VALID = 0;
	public static UnionPayplugin current;
	public static String tag = "com.ifree.UnionPayplugin";
	public Activity context;
	public static String mode;
	private UnionPayplugin(Activity context){
		this.context = context;
	}

	/**
	 * Creates the instance only on the first call; later calls keep the existing instance and its
	 * context.
	 */
	public static void Init(Activity context){
		if(current == null){
			current = new UnionPayplugin(context);

		}
	}


	public void Destroy(){
		try {
			current.context = null;
			current = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void pay(final ServerActionCallBack callBack) {
		Log.v(tag,"start");
		String actionName = "unionPurchaseJson";
		try {
			ServerAction action = new ServerAction();	
			action.DoAction(PPConfigs.PP_SERVER_URL, actionName, parm, new ServerActionCallBack(){
				@Override
				public void Callback(ServerResultMsg msg) {
					try {
						// A null reply returns without calling callBack; a non-zero returnCode
						// forwards the server message and returns.
						if(msg == null){
							Log.e(tag,"unionPurchaseJson error; pp server no resopnse");
							return;
						}
						if(msg.returnCode != 0){
							Log.e(tag,"unionPurchaseJson error; pp server return erro, returnCode:"+msg.returnCode+" msg:"+((msg.returnMsg==null)?"null":msg.returnMsg));
							if(callBack != null){
								callBack.Callback(msg);
							}
							return;
						}
						JSONObject mainJson = new JSONObject(msg.returnObjs);	
						final String tn = mainJson.optString("TN");
						// The context given to Init is replaced here by the configured one, so
						// startPay and the dialog use the PPConfigs context.
						context  = PPServiceManager.GetInstance().GetPPConfigs().context;
						int ret = UPPayAssistEx.startPay(context, null, null,tn, mode);
						// On -1 or 2 a dialog offers installation: its negative button installs
						// the plugin and the positive one only dismisses.
						if (ret == PLUGIN_NEED_UPGRADE
								|| ret == PLUGIN_NOT_INSTALLED) {
							Log.e(tag," plugin not found or need upgrade!!!");
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("提示");
							builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
							builder.setNegativeButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UPPayAssistEx.installUPPayPlugin(context);
									dialog.dismiss();
								}
							});
							builder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {			
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while parsing or starting replaces msg with a PAY_RESULT_ERROR
						// result that keeps the server's returnObjs.
						msg = new ServerResultMsg(Constant.PAY_RESULT_ERROR, "union pay did not start: " + e, msg.returnObjs);
					}
					// This is also reached after a payment has started, so callBack gets the
					// server reply, not the payment outcome.
					if(callBack != null){
						callBack.Callback(msg);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 10 is handled and a null Intent is ignored; a pay_result other than
		// success, fail or cancel leaves msg empty, but the dialog is still shown.
		if (requestCode == 10)
		{
			if (data == null)
			{
				return;
			}
			String msg = "";
			String payResult = data.getExtras().getString("pay_result");
			if(payResult.equalsIgnoreCase("success") )
				msg = "支付成功！";
			else if( payResult.equalsIgnoreCase("fail") )
				msg = "支付失败！";
			else if( payResult.equalsIgnoreCase("cancel") )
				msg = "用户取消了支付";

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}


}
