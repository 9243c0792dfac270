/*
 * Raw login game server list; DeserializeFromJsonStr copies only GAME_SERVER, defaulting to "[]",
 * and leaves gameServers null.
 */
package com.Belvaren.Model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 可登录的游戏服务器列表
 */
public class GameServerGroup {

	/** 服务器的JSON数组文本 */
	public String GAME_SERVER;
	public ArrayList<GameServer> gameServers;

	public static GameServerGroup DeserializeFromJsonStr(JSONObject jo) {
		GameServerGroup group = new GameServerGroup();
		group.GAME_SERVER = jo.optString("GAME_SERVER", "[]");
		return group;
	}
}
