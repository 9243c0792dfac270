/*
 * Parses the logged-in user from JSON: a missing userName throws JSONException, while timestamp
 * and key fall back to empty strings.
 */
package com.Belvaren.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录成功后服务器返回的用户
 */
public class UserInfo {

	public String userName;
	public String timestamp;
	public String key;

	public static UserInfo DeserializeFromJsonStr(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		UserInfo info = new UserInfo();
		info.userName = jo.getString("userName");
		info.timestamp = jo.optString("timestamp");
		info.key = jo.optString("key");
		return info;
	}
}
