/*
 * Single-method callback through which SDK calls return their ServerResultMsg.
 */
package com.Belvaren.Service.InterFace;

import com.Belvaren.Model.ServerResultMsg;

/**
 * 服务器业务调用的回调
 */
public interface ServerActionCallBack {
	public void Callback(ServerResultMsg msg);
}
