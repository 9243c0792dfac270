/*
 * Result of a server call. Callbacks throughout the SDK receive it, and toString gives the
 * single-line form that StartExample prints.
 */
package com.Belvaren.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的结果：returnCode为0表示成功
 */
public class ServerResultMsg {

	public int returnCode;
	public String returnMsg;
	public String returnObjs;

	public ServerResultMsg() {
	}

	public ServerResultMsg(int returnCode, String returnMsg, String returnObjs) {
		this.returnCode = returnCode;
		this.returnMsg = returnMsg;
		this.returnObjs = returnObjs;
	}

	public static ServerResultMsg DeserializeFromJsonStr(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		// getInt throws JSONException when returnCode is missing or not a number, so such a reply
		// fails instead of reading as 0; returnMsg and returnObjs fall back to empty strings.
		return new ServerResultMsg(jo.getInt("returnCode"), jo.optString("returnMsg"), jo.optString("returnObjs"));
	}

	@Override
	public String toString() {
		return "returnCode:" + returnCode + " returnMsg:" + returnMsg + " returnObjs:" + returnObjs;
	}
}
