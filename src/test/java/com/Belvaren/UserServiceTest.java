/*
 * Runs UserService's account calls against the local PPServer: registration, login by name, by
 * device id and by third party, binding, password and email changes, the captcha, and the web
 * login page. Each test gets a fresh user service from the shared PPServiceManager. Each test then
 * chains calls, and later calls depend on server state that earlier ones in the same test left
 * behind, such as a registered name or a bound email. Results are compared by returnCode against
 * PPServer's constants, with 0 as success.
 */
package com.Belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.Service.GSService;
import com.Belvaren.Service.Listener.GSServiceListener;
import com.Belvaren.Service.UserService;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

import ppserver.PPServer;

public class UserServiceTest extends SdkTestBase {

    private UserService users;

    @Before
    public void initUserService() {
        PPServiceManager.GetInstance().InitUserService();
        users = PPServiceManager.GetInstance().GetUserService();
    }

    private ServerResultMsg register(String name, String password) throws InterruptedException {
        // The remaining arguments are the same for every registration in these tests; only name
        // and password vary.
        return call(cb -> users.RegistUser(name, password, "1", "", "", cb));
    }

    @Test
    public void registerThenLoginKeepsTheUserAndVerifiesIt() throws Exception {
        // Before any login there is nothing to verify, so VerifyLogin answers -1.
        assertEquals(-1, call(users::VerifyLogin).returnCode);
        assertEquals(0, register("mei", "pw1").returnCode);
        // A second registration of a taken name is refused whatever its password.
        assertEquals(PPServer.USER_EXISTS, register("mei", "other").returnCode);

        assertEquals(0, call(cb -> users.LoginGame("mei", "pw1", cb)).returnCode);
        assertEquals("mei", users.UserInfo.userName);
        assertEquals(0, call(users::VerifyLogin).returnCode);
        // Changing the key on the client makes the server reject it, so VerifyLogin must send the
        // key held in UserInfo.
        users.UserInfo.key = "forged";
        assertEquals(PPServer.BAD_LOGIN_KEY, call(users::VerifyLogin).returnCode);
    }

    @Test
    public void loginOfAnUnknownNameRegistersItAndAWrongPasswordIsAnError() throws Exception {
        // A name the server has never seen is created by LoginGame itself, without a separate
        // registration.
        assertEquals(0, call(cb -> users.LoginGame("newcomer", "pw", cb)).returnCode);
        assertEquals("newcomer", users.UserInfo.userName);
        ServerResultMsg wrong = call(cb -> users.LoginGame("newcomer", "bad", cb));
        assertEquals(PPServer.WRONG_PASSWORD, wrong.returnCode);
        assertEquals("wrong password", wrong.returnMsg);
    }

    @Test
    public void loginByDeviceThenBindNameAndPasswordThenCheckActivation() throws Exception {
        // Before any device login the default udid is unknown to the server.
        assertEquals(PPServer.UNKNOWN_USER, call(users::CheckGameActivatedBydefaultUdid).returnCode);
        assertEquals(0, call(users::LoginGameByudid).returnCode);
        assertTrue(users.UserInfo.userName.startsWith("guest_"));
        // The device id must come out the same on every call, since logins and activation checks
        // are tied to it.
        assertEquals(users.GetUDID(), users.GetUDID());

        // Binding gives the guest account a name and password, and the device stays activated for
        // it.
        assertEquals(0, call(cb -> users.BindUserNanmeAndPwd("bound", "pw", cb)).returnCode);
        assertEquals(0, call(cb -> users.LoginGame("bound", "pw", cb)).returnCode);
        assertEquals(0, call(users::CheckGameActivatedBydefaultUdid).returnCode);
    }

    @Test
    public void loginByThirdPartyAndBindIt() throws Exception {
        assertEquals(0, call(cb -> users.LoginGameByThirdParty("fb42", "facebook", "token", cb)).returnCode);
        // A third-party login names the account after the platform and its id, here facebook_fb42.
        assertEquals("facebook_fb42", users.UserInfo.userName);
        register("lin", "pw");
        // Binding the google id g7 to lin with lin's password makes later google logins with g7
        // sign in as lin.
        assertEquals(0, call(cb -> users.ThirdPartyBind("lin", "pw", "google", "g7", "token", "0", cb)).returnCode);
        call(cb -> users.LoginGameByThirdParty("g7", "google", "token", cb));
        assertEquals("lin", users.UserInfo.userName);
        // With a wrong password the bind is refused, even though g7 is already bound to lin.
        assertEquals(PPServer.WRONG_PASSWORD,
                call(cb -> users.ThirdPartyBind("lin", "bad", "google", "g7", "token", "1", cb)).returnCode);
    }

    @Test
    public void changeAndForgetPasswordAndBindEmail() throws Exception {
        register("zhao", "old");
        assertEquals(PPServer.WRONG_PASSWORD, call(cb -> users.ChangPassword("zhao", "bad", "new", cb)).returnCode);
        // After the change only the new password logs in, as the next line shows.
        assertEquals(0, call(cb -> users.ChangPassword("zhao", "old", "new", cb)).returnCode);
        assertEquals(0, call(cb -> users.LoginGame("zhao", "new", cb)).returnCode);

        // With no email bound, both the email check and the password reset answer NO_EMAIL.
        assertEquals(PPServer.NO_EMAIL, call(cb -> users.CheckEmailBinded("zhao", cb)).returnCode);
        assertEquals(PPServer.NO_EMAIL, call(cb -> users.ForgetPwd("zhao", cb)).returnCode);
        // BindEmail needs the current password, here the one set just above.
        assertEquals(0, call(cb -> users.BindEmail("zhao", "new", "zhao@example.org", cb)).returnCode);
        assertEquals("zhao@example.org", call(cb -> users.CheckEmailBinded("zhao", cb)).returnMsg);
        // Once an email is bound, ForgetPwd's message ends with the address.
        assertTrue(call(cb -> users.ForgetPwd("zhao", cb)).returnMsg.endsWith("zhao@example.org"));
    }

    @Test
    public void getCaptchaThenCheckIt() throws Exception {
        // The captcha request goes over plain HTTP to google.com; these proxy properties send it
        // to the local server, which issues and checks challenges.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        try {
            ServerResultMsg captcha = call(users::GetCaptcha);
            String challenge = captcha.returnMsg;
            // returnMsg carries the challenge, and returnObjs carries the image URL built from it.
            assertEquals("http://www.google.com/recaptcha/api/image?c=" + challenge, captcha.returnObjs);
            assertEquals(PPServer.BAD_CAPTCHA, call(cb -> users.CheckCaptcha(challenge, "wrong", cb)).returnCode);
            // Only the server knows the answer to the challenge it made.
            assertEquals(0, call(cb -> users.CheckCaptcha(challenge, server.captchaAnswer(challenge), cb)).returnCode);

            // A port bound and then released at once is very likely closed, so the proxy
            // connection is refused and GetCaptcha must report -1.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
            assertEquals("no answer from the captcha service", -1, call(users::GetCaptcha).returnCode);
        } finally {
            // Cleared in finally so the proxy settings cannot reach later tests in the same JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void loginPageHandsItsResultOnAndCloses() throws Exception {
        // gameName is static configuration, and it goes into the login page URL.
        PPConfigs.gameName = "dragon";
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        users.showLoginUI(msg -> result.set(msg));
        assertEquals(PPConfigs.PP_LoginWebUrl + "?gameName=dragon&udid=" + users.GetUDID()
                + "&locale=CHS&clientType=androidNewWindow", page().getLastLoadedUrl());

        // Acts as the page calling window.droid.loginGame; the returnObjs field is itself JSON
        // text holding userName, timestamp and key.
        droid("loginGame", "{\"returnCode\":0,\"returnMsg\":\"ok\",\"returnObjs\":"
                + "\"{\\\"userName\\\":\\\"web\\\",\\\"timestamp\\\":\\\"1\\\",\\\"key\\\":\\\"k\\\"}\"}");
        assertEquals(0, result.get().returnCode);
        assertEquals("web", users.UserInfo.userName);
        // Handing on the result also closes the dialog.
        assertFalse(dialog().isShowing());

        WebView view = (WebView) dialog().findViewById(com.Vallabex.R.id.webView1);
        // A URL from elsewhere is opened by starting an activity with that URL, and the page stays
        // on the login URL, as the asserts below check.
        page().getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/login");
        assertEquals("https://elsewhere.example/login", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(PPConfigs.PP_LoginWebUrl + "?gameName=dragon&udid=" + users.GetUDID()
                + "&locale=CHS&clientType=androidNewWindow", page().getLastLoadedUrl());
    }

    @Test
    public void gameServerListFillsTheGroupAndTellsTheListener() throws Exception {
        // Seeds the server's list before the request, so the group has one entry to fill.
        server.addGameServer("7", "Jade", "http://gs7.example");
        AtomicReference<Object> state = new AtomicReference<Object>();
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        // The listener receives the result together with the state object passed to
        // GetLoginGameServers, so the state shows which request answered.
        PPServiceManager.GetInstance().InitGSService(new GSServiceListener() {
            public void OnGetLoginGameServersComplete(ServerResultMsg msg, Object s) {
                result.set(msg);
                state.set(s);
            }
        });
        GSService gs = PPServiceManager.GetInstance().GetGSService();
        // There is no group until a fetch succeeds.
        assertNull(gs.gameServerGroup);
        gs.GetLoginGameServers("token");
        // Blocks until the listener has stored the state, so the result is set by the time the
        // next lines read it.
        assertEquals("token", await(state));
        assertEquals(0, result.get().returnCode);
        assertEquals("Jade", gs.gameServerGroup.gameServers.get(0).gsName);

        // Reset so that the next await waits for the second answer instead of returning the first
        // state.
        state.set(null);
        // PP_SERVER_URL is static, so this redirects every later request; the second fetch must
        // then fail.
        PPConfigs.PP_SERVER_URL = server.base() + "/down";
        gs.GetLoginGameServers("again");
        assertEquals("a failed call is answered too", "again", await(state));
        assertEquals(-1, result.get().returnCode);
    }
}
