/*
 * Hands a fetched captcha result unchanged to the caller's callback; a null callback throws
 * NullPointerException.
 */
package com.Belvaren.Service.Listener;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.Service.InterFace.ServerActionCallBack;

/**
 * 用户业务的监听：把取得的验证码（returnMsg为challenge，returnObjs为图片地址）交给调用者的回调
 */
public class UserServiceListener {

	public void OnGetCaptchaComplete(ServerResultMsg msg, ServerActionCallBack callBack) {
		callBack.Callback(msg);
	}
}
