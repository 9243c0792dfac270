/*
 * A payment channel with its appId and secretKey read from JSON; any absent field becomes an empty
 * string rather than null.
 */
package com.Belvaren.Model;

import org.json.JSONObject;

/**
 * 支付渠道及其应用ID和密钥
 */
public class PayChanelInfo {

	public String payChannel;
	public String appId;
	public String secretKey;

	public static PayChanelInfo Deserialize(JSONObject jo) {
		PayChanelInfo info = new PayChanelInfo();
		info.payChannel = jo.optString("payChannel");
		info.appId = jo.optString("appId");
		info.secretKey = jo.optString("secretKey");
		return info;
	}
}
