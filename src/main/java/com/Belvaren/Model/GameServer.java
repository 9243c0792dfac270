/*
 * One game server read from a JSON object; a missing gsId, gsName or gsUrl becomes an empty string
 * through optString.
 */
package com.Belvaren.Model;

import org.json.JSONObject;

/**
 * 一个游戏服务器
 */
public class GameServer {

	public String gsId;
	public String gsName;
	public String gsUrl;

	public static GameServer DeserializeFromJsonStr(JSONObject jo) {
		GameServer gs = new GameServer();
		gs.gsId = jo.optString("gsId");
		gs.gsName = jo.optString("gsName");
		gs.gsUrl = jo.optString("gsUrl");
		return gs;
	}
}
