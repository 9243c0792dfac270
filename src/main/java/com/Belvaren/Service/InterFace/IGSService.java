/*
 * Game server operations; results arrive through the GSServiceListener given at init.
 */
package com.Belvaren.Service.InterFace;

/**
 * 游戏服务器业务
 */
public interface IGSService {

	void GetLoginGameServers(Object state);
}
