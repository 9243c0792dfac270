/*
 * Base for payment plugins: init stores the JSON parameters, which pay reads and may add to, so
 * init must come first.
 */
package com.Belvaren.Plugin.PayMent;

import com.Belvaren.Service.InterFace.ServerActionCallBack;

import org.json.JSONObject;

/**
 * 支付组件基类：init保存支付参数，pay发起支付并把结果交给回调
 */
public abstract class PaymentPluginBase {

	public JSONObject parm;

	public void init(JSONObject parm) {
		this.parm = parm;
	}

	public abstract void pay(ServerActionCallBack callBack);
}
