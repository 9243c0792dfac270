/*
 * Places a KRLG order on the PP server through PaymentService.Payment_NewOrder and hands the
 * server's answer straight to the callback; any missing parameter is sent as an empty string.
 */
package com.Belvaren.Plugin.PayMent.LG;

import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.PaymentService;

/**
 * 韩国LG支付：向PP服务器下单，把服务器的应答交给回调
 */
public class LGPayPlugin extends PaymentPluginBase {

	public static String appId;

	@Override
	public void pay(ServerActionCallBack callBack) {
		PaymentService.Payment_NewOrder("KRLG", parm.optString("gameRoleId"), parm.optString("userName"),
				parm.optString("productId"), callBack);
	}
}
