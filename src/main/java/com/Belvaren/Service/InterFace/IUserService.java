/*
 * User account operations, each reporting through a ServerActionCallBack except GetUDID, which
 * returns the device id directly. Logins exist by device id, by user name and password, and by a
 * third-party account.
 */
package com.Belvaren.Service.InterFace;

/**
 * 用户业务
 */
public interface IUserService {

	/**
	 * captchaChallenge and captchaResponse go together with a captcha fetched through GetCaptcha.
	 */
	void RegistUser(String userName, String userPassword, String selGsId,
			String captchaChallenge, String captchaResponse, ServerActionCallBack callBack);

	void LoginGameByudid(ServerActionCallBack callBack);

	void LoginGame(String userName, String password, ServerActionCallBack callBack);

	void ChangPassword(String userName, String oldPassword, String newPassdword, ServerActionCallBack callBack);

	void ForgetPwd(String userName, ServerActionCallBack callBack);

	void CheckGameActivatedBydefaultUdid(ServerActionCallBack callBack);

	void BindEmail(String userName, String password, String newEmail, ServerActionCallBack callBack);

	void CheckEmailBinded(String userName, ServerActionCallBack callBack);

	void VerifyLogin(ServerActionCallBack callBack);

	void GetCaptcha(ServerActionCallBack callBack);

	String GetUDID();

	void LoginGameByThirdParty(String thirdPartyuserID, String loginType, String accessToken,
			ServerActionCallBack callBack);

	void ThirdPartyBind(String userName, String userPassword, String loginType, String thirdPartyuserID,
			String accessToken, String unBind, ServerActionCallBack callBack);
}
