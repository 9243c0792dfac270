/*
 * Sends account requests to the server: each public method fills a JSONObject with its own fields
 * and passes it to doAction. doAction adds the device id and game settings and sends the named
 * action through ServerAction. Login paths wrap the caller's callback in keepUser, so a response
 * with returnCode 0 replaces the UserInfo field. VerifyLogin and CheckGameActivatedBydefaultUdid
 * later read that field. GetCaptcha fetches a captcha challenge over HTTP and reports it through
 * UserServiceListener. showLoginUI opens a login web page whose script sends its result back
 * through a JavaScript bridge into the same keepUser path.
 */
package com.Belvaren.Service;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.Model.UserInfo;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.WebViewPlugin;
import com.zalronex.service.CallBack_String;
import com.Belvaren.Service.InterFace.IUserService;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.Listener.UserServiceListener;
import com.Belvaren.Service.ServerLayer.ServerAction;
import com.Belvaren.Utils.HttpUtils;
import com.Belvaren.Utils.SysUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService implements IUserService {

	/**
	 * Null until keepUser sees a successful login; each later success replaces it.
	 */
	public UserInfo UserInfo;
	private UserServiceListener userServiceListener = new UserServiceListener();
	public String callMessageTemplate = "{{'serviceName':'{0}','callPara':{{ {1} }}}}";

	private PPConfigs configs;

	/**
	 * Leaves configs null; doAction reads only PPConfigs' static fields.
	 */
	public UserService() {
	}

	public UserService(PPConfigs cfg) {
		configs = cfg;
	}	

	/**
	 * Sends activeGame with the captcha pair passed through; any failure is swallowed and callBack
	 * is never called.
	 */
	@Override
	public final void RegistUser(final String userName,
			final String userPassword, final String selGsId,
			final String captchaChallenge, final String captchaResponse,
			final ServerActionCallBack callBack) {

		String actionName = "activeGame";
		try {
			JSONObject paras = new JSONObject();
			paras.put("userName", userName);
			paras.put("selGsId", selGsId);
			paras.put("userPassword", userPassword);
			paras.put("captchaChallenge", captchaChallenge);
			paras.put("captchaResponse", captchaResponse);
			
			doAction(actionName, paras, callBack);
			
		} catch (Exception e) {
		}
	}
	

	/**
	 * 
	 * @param userName
	 * @param password
	 * @param callBack
	 */
	public final void BindUserNanmeAndPwd(String userName, String password,
			ServerActionCallBack callBack) {
		try {
			// No current name or password is sent; doAction adds only device and game fields.
			String actionName = "changeUserNameAndPwd";
			JSONObject paras = new JSONObject();
			paras.put("newUserName", userName);
			paras.put("newPassword", password);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	@Override
	public final void LoginGameByudid(final ServerActionCallBack callBack) {
		try {
			// The request carries only doAction's common fields, and a successful answer is kept
			// as UserInfo.
			String actionName = "startGameJson";
			JSONObject paras = new JSONObject();
			doAction(actionName, paras, keepUser(callBack));
		} catch (Exception e) {
		}
	}

	/**
	 * LoginGame
	 * 
	 * @param userName
	 * @param password
	 * @param callBack
	 */
	@Override
	public final void LoginGame(final String userName, final String password,
			final ServerActionCallBack callBack) {
		try {
			// paras is final so the retry below can reuse it; it already holds doAction's fields,
			// which doAction's second round of put calls simply overwrites.
			final String actionName = "checkUserActivedJson";
			final JSONObject paras = new JSONObject();
			paras.put("userName", userName);
			paras.put("userPassword", password);
			doAction(actionName, paras, new ServerActionCallBack() {

				@Override
				public void Callback(ServerResultMsg msg) {
					// code 90204: retry the same parameters as "activeGame"
					if (msg.returnCode == 90204) {
						final String actionName = "activeGame";
						doAction(actionName, paras, keepUser(callBack));
					} else {
						// Every other code, failures included, still goes through keepUser, which
						// stores the user only when returnCode is 0.
						keepUser(callBack).Callback(msg);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * ChangPassword
	 * 
	 * @param userName
	 * @param oldPassword
	 * @param newPassdword
	 * @param callBack
	 */
	@Override
	public final void ChangPassword(final String userName,
			final String oldPassword, final String newPassdword,
			final ServerActionCallBack callBack) {
		// Sends old and new password; UserInfo is left unchanged whatever the answer.
		String actionName = "changePwd";
		JSONObject paras = new JSONObject();
		try {
			paras.put("userName", userName);
			paras.put("userPassword", oldPassword);
			paras.put("newPassword", newPassdword);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * ForgetPwd
	 * 
	 * @param userName
	 * @param callBack
	 */
	@Override
	public final void ForgetPwd(String userName, final ServerActionCallBack callBack) {
		String actionName = "forgetPwd";
		JSONObject paras = new JSONObject();
		try {
			paras.put("userName", userName);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * CheckGameActivatedBydefaultUdid
	 * 
	 * @param callBack
	 */
	@Override
	public final void CheckGameActivatedBydefaultUdid(
			final ServerActionCallBack callBack) {
		String actionName = "checkGameActivatedByUdid";
		JSONObject paras = new JSONObject();
		try {
			// Before any login, put with null removes the key, so the request has no userName at
			// all.
			paras.put("userName", UserInfo == null ? null : UserInfo.userName);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * BindEmail
	 * 
	 * @param userName
	 * @param password
	 * @param newEmail
	 * @param callBack
	 */
	@Override
	public final void BindEmail(String userName, String password, String newEmail,
			final ServerActionCallBack callBack) {
		try {
			String actionName = "bindEmail";
			JSONObject paras = new JSONObject();
			paras.put("userName", userName);
			paras.put("userPassword", password);
			paras.put("newEmail", newEmail);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * CheckEmailBinded
	 * 
	 * @param userName
	 * @param callBack
	 */
	@Override
	public final void CheckEmailBinded(String userName, final ServerActionCallBack callBack) {
		try {
			String actionName = "checkEmailIsExists";
			JSONObject paras = new JSONObject();
			paras.put("userName", userName);
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * VerifyLogin
	 * 
	 * @param callBack
	 */
	@Override
	public final void VerifyLogin(final ServerActionCallBack callBack) {
		try {
			// Without a prior login the callback is answered at once with code -1, without calling
			// the server.
			if (UserInfo == null) {
				callBack.Callback(new ServerResultMsg(-1, "userInfo is null, please login first", ""));
			} else {

				String actionName = "validateLoginKey";
				JSONObject paras = new JSONObject();
				paras.put("userName", UserInfo.userName);
				// timestamp and key come from the last successful login stored by keepUser.
				paras.put("timestamp", UserInfo.timestamp);
				paras.put("key", UserInfo.key);
				doAction(actionName, paras, callBack);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Gets a challenge token over HTTP and reports it through userServiceListener, not through the
	 * server layer.
	 */
	@Override
	public final void GetCaptcha(final ServerActionCallBack callBack) {
		String key = "YOUR_RECAPTCHA_SITE_KEY";
		HttpUtils http = new HttpUtils();
		String url = "http://www.google.com/recaptcha/api/challenge?k=" + key;
		http.HttpGetAsync(url, new CallBack_String() {

			@Override
			public void callback(String res) {
				// pull the challenge token out of "challenge : '...',"
				int n = res == null ? -1 : res.indexOf("challenge : '");
				// The marker is 13 chars long, so the token starts at n + 13; with res "challenge
				// : 'abc'," n is 0, "'," is found at 16 and the token is "abc".
				int m = n < 0 ? -1 : res.indexOf("',", n + 15);
				// Also covers a null answer and a missing marker, since n < 0 forces m to -1.
				if (m < 0) {
					userServiceListener.OnGetCaptchaComplete(new ServerResultMsg(-1, "no captcha challenge in the answer", res), callBack);
					return;
				}
				String captchaChallenge = res.substring(n + 13, m);

				String imageUrl = "http://www.google.com/recaptcha/api/image?c="
						+ captchaChallenge;
				// On success the message field holds the challenge and the third field holds the
				// image URL built from it.
				userServiceListener.OnGetCaptchaComplete(new ServerResultMsg(0,
						captchaChallenge, imageUrl), callBack);
			}
		});
	}

	public final void CheckCaptcha(final String captchaChallenge,
			String captchaResponse, final ServerActionCallBack callBack) {
		try {

			// Sent as checkCaptcha; doAction afterwards adds the same udid and gameName values
			// again.
			String actionName = "checkCaptcha";
			JSONObject paras = new JSONObject();
			paras.put("udid", new SysUtils().getOpenUDID());
			paras.put("gameName", PPConfigs.gameName);
			paras.put("captchaChallenge", captchaChallenge);
			paras.put("captchaResponse", captchaResponse);
			
			doAction(actionName, paras, callBack);
		} catch (Exception e) {
		}
	}

	@Override
	public String GetUDID() {
		// A fresh SysUtils is created on every call.
		return new SysUtils().getOpenUDID();
	}

	@Override
	public void LoginGameByThirdParty(String thirdPartyuserID,
			String loginType, String accessToken,
			ServerActionCallBack callBack) {
		try {
			String actionName = "LoginGameByThirdParty";
			JSONObject paras = new JSONObject();
			// The third-party id is sent under userId, and a successful answer is kept as UserInfo
			// like any other login.
			paras.put("userId", thirdPartyuserID);
			paras.put("loginType", loginType);
			paras.put("accessToken", accessToken);
			doAction(actionName, paras, keepUser(callBack));
		} catch (JSONException e) {
		}
	}

	@Override
	public void ThirdPartyBind(String userName, String userPassword,
			String loginType, String thirdPartyuserID, String accessToken,
			String unBind, ServerActionCallBack callBack) {
		try {

			// Binds or unbinds as unBind says; the result is passed straight through and UserInfo
			// is not touched.
			String actionName = "ThirdPartyBind";
			JSONObject paras = new JSONObject();

			paras.put("userName", userName);
			paras.put("userPassword", userPassword);
			paras.put("loginType", loginType);
			paras.put("thirdPartyuserID", thirdPartyuserID);
			paras.put("accessToken", accessToken);
			paras.put("unBind", unBind);

			doAction(actionName, paras, callBack);
		} catch (JSONException e) {
		}
	}

	// adds the common device and game fields, then sends the action to the server
	private void doAction(String actionName, JSONObject paras,
			final ServerActionCallBack callBack) {
		// put overwrites any keys of the same name already in paras, so callers cannot change
		// these five values; any exception is swallowed and callBack is then never called.
		try {	
			paras.put("udid", new SysUtils().getOpenUDID());
			paras.put("gameName", PPConfigs.gameName);
			paras.put("clientType", PPConfigs.clientType.toString());
			paras.put("locale", PPConfigs.locale.toString());
			paras.put("releaseChannel", PPConfigs.releaseChannel.toString());
			
			ServerAction action = new ServerAction();
			action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras,
					callBack);
		} catch (Exception e) {
		}
	}

	// keeps the user that a successful login returned, then hands the result on
	private ServerActionCallBack keepUser(final ServerActionCallBack callBack) {
		return new ServerActionCallBack() {
			@Override
			public void Callback(ServerResultMsg msg) {
				try {
					// Only code 0 replaces UserInfo; if parsing fails, the previous user stays and
					// the message is still forwarded.
					if (msg.returnCode == 0) {
						UserInfo = com.Belvaren.Model.UserInfo.DeserializeFromJsonStr(msg.returnObjs);
					}
				} catch (JSONException e) {
					Log.e("login", "user info DeserializeFromJsonStr error: " + msg.returnObjs);
				}
				callBack.Callback(msg);
			}
		};
	}

	/**
	 * Opens the login web page full width on the UI thread and reports its login result to
	 * callback.
	 */
	public void showLoginUI(final ServerActionCallBack callback) {
		 final PPConfigs pc = PPServiceManager.GetInstance().GetPPConfigs();
		 pc.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final WebViewPlugin webviewPlugin = new WebViewPlugin();

				    	DisplayMetrics dm = new DisplayMetrics();  
				    	pc.context.getWindowManager().getDefaultDisplay().getMetrics(dm);			    	
				    	Rect rect= new Rect();
				    	View view = pc.context.getWindow().getDecorView();
				    	view.getWindowVisibleDisplayFrame(rect);
				    	
				        // Height leaves out the area above the visible frame, e.g. 1920 px minus
				        // rect.top 72 gives 1848.
				        int height = dm.heightPixels - rect.top;  
				        int width = dm.widthPixels;				        
						setWebClient(webviewPlugin, callback);
						webviewPlugin.ResetLayout(width, height, 0, 0);
						webviewPlugin.show();
						StringBuilder sb = new StringBuilder();
						// Unlike the payment page, no user fields are sent; locale and clientType
						// are appended without encoding.
						sb.append(PPConfigs.PP_LoginWebUrl)
					    .append("?")
					    .append("gameName=").append(PPConfigs.gameName).append("&")
					    .append("udid=").append(new SysUtils().getOpenUDID()).append("&")					 
					    .append("locale=").append(PPConfigs.locale).append("&")	
					    .append("clientType=").append(PPConfigs.clientType);
						String url = sb.toString();
						Log.v("loginUI", "OpenWebView url:"+url);
						webviewPlugin.loadUrl(url);
						Log.v("loginUI", "OpenWebView finish");
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("loginUI", "OpenWebView :"+e.toString());
					}
				}
				
				@SuppressLint("JavascriptInterface")
				private void setWebClient(final WebViewPlugin webviewPlugin,final ServerActionCallBack callback) {
					// exposed to the page's JavaScript as "droid"
					webviewPlugin.webView.addJavascriptInterface(new Object(){			        	
			        	@JavascriptInterface
			        	public void loginGame(String json){        		        		
			        		try {
			        			keepUser(callback).Callback(ServerResultMsg.DeserializeFromJsonStr(json));
								// Closes only after a successful parse; bad JSON is logged and the
								// page stays open.
								webviewPlugin.close();
							} catch (JSONException e) {
								Log.e("loginUI", "login callback msg DeserializeFromJsonStr error: json:"+json);
							}
			        	}		        	
			        },"droid");
					
					
					// Set together with the bridge before loadUrl, so the first page already uses
					// both.
					webviewPlugin.webView.setWebViewClient(new WebViewClient() {
						@Override 
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Each link is handed to follow with the login base URL, and returning
							// true stops the WebView from loading it itself.
							webviewPlugin.follow(url, PPConfigs.PP_LoginWebUrl);
							return true;							
						}
					});
				}
			});
		}
}
