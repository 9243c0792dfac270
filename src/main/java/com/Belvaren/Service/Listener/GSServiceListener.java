/*
 * Receives the login game server result together with the caller's state object.
 */
package com.Belvaren.Service.Listener;

import com.Belvaren.Model.ServerResultMsg;

/**
 * 游戏服务器业务的监听，由游戏在InitGSService时传入
 */
public interface GSServiceListener {

	void OnGetLoginGameServersComplete(ServerResultMsg msg, Object state);
}
