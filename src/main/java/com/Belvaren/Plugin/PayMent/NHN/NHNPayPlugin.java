/*
 * Runs a purchase by starting NHNActivity. pay keeps the callback, writes appCode, iapKey and
 * extra into parm, then publishes this instance through GetCurrent before the activity starts.
 * init must already have set parm.
 */
package com.Belvaren.Plugin.PayMent.NHN;

import android.app.Activity;
import android.content.Intent;

import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;

import org.json.JSONException;

/**
 * 韩国NHN支付：由NHNActivity完成购买并提交订单；渠道的appId和密钥即NHN的appCode和iapKey
 */
public class NHNPayPlugin extends PaymentPluginBase {

	public static String appId;
	public static String key;
	private static NHNPayPlugin current;
	public ServerActionCallBack callBack;

	public static NHNPayPlugin GetCurrent() {
		return current;
	}

	@Override
	public void pay(ServerActionCallBack callBack) {
		try {
			this.callBack = callBack;
			parm.put("appCode", appId);
			parm.put("iapKey", key);
			// extra carries gameRoleId, or an empty string when it is absent.
			parm.put("extra", parm.optString("gameRoleId"));
			current = this;
			Activity context = PPServiceManager.GetInstance().GetPPConfigs().context;
			context.startActivity(new Intent(context, NHNActivity.class));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
