/*
 * Runs a purchase by starting KTActivity. pay keeps the callback, adds the static appId and key to
 * parm, and publishes this instance through GetCurrent. init must already have set parm, because
 * pay writes into it.
 */
package com.Belvaren.Plugin.PayMent.KT;

import android.app.Activity;
import android.content.Intent;

import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;

import org.json.JSONException;

/**
 * 韩国KT支付：由KTActivity完成购买并提交订单
 */
public class KTPayPlugin extends PaymentPluginBase {

	public static String appId;
	public static String key;
	private static KTPayPlugin current;
	public ServerActionCallBack callBack;

	public static KTPayPlugin GetCurrent() {
		return current;
	}

	@Override
	public void pay(ServerActionCallBack callBack) {
		try {
			this.callBack = callBack;
			parm.put("appId", appId);
			parm.put("key", key);
			// current is set before startActivity, so the plugin can already be reached when
			// KTActivity starts; a later pay replaces it.
			current = this;
			Activity context = PPServiceManager.GetInstance().GetPPConfigs().context;
			context.startActivity(new Intent(context, KTActivity.class));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
