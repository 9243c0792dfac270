package ppserver;

import com.Belvaren.Utils.MD5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's PP server (accounts, game servers, orders), the captcha service and
 * the ad servers, which are not rebuilt here. It listens on 127.0.0.1 at a port chosen when it
 * starts, keeps everything in memory and answers each action from what it was sent:
 * <ul>
 * <li>POST /pp/httpService.do: {"serviceName", "callPara"} answered with {"returnCode",
 * "returnMsg", "returnObjs"};</li>
 * <li>GET /recaptcha/api/challenge (reached through http.proxyHost): a fresh challenge;</li>
 * <li>POST /mobile/init.php: ADService's device details, answered with that device's sid;</li>
 * <li>/advertise/ad/event.json: the GET event report and the signed POST one, both kept.</li>
 * </ul>
 */
public class PPServer {

    public static final int UNKNOWN_USER = 90204, USER_EXISTS = 90201, WRONG_PASSWORD = 90203,
            BAD_LOGIN_KEY = 90205, NO_EMAIL = 90206, BAD_CAPTCHA = 90207, MISSING_PARAM = 90208,
            UNKNOWN_ORDER = 92101, BAD_KEY = 92102, ALREADY_PAID = 92103;

    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> deviceUsers = new HashMap<String, String>();
    private final Map<String, String> thirdPartyUsers = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final JSONArray gameServers = new JSONArray();
    private final Map<String, JSONObject> payChannels = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONArray> products = new HashMap<String, JSONArray>();
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private final Set<String> paid = new HashSet<String>();
    private final Map<String, String> adSids = new HashMap<String, String>();
    public final List<Map<String, String>> eventReports = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> signedReports = new ArrayList<Map<String, String>>();

    public PPServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addGameServer(String gsId, String gsName, String gsUrl) throws JSONException {
        gameServers.put(new JSONObject().put("gsId", gsId).put("gsName", gsName).put("gsUrl", gsUrl));
    }

    public synchronized void addPayChannel(String payChannel, String appId, String secretKey) throws JSONException {
        payChannels.put(payChannel,
                new JSONObject().put("payChannel", payChannel).put("appId", appId).put("secretKey", secretKey));
    }

    public synchronized void addProduct(String payChannel, String productId, String price) throws JSONException {
        if (!products.containsKey(payChannel)) {
            products.put(payChannel, new JSONArray());
        }
        products.get(payChannel).put(new JSONObject().put("payChannel", payChannel).put("productId", productId)
                .put("appId", payChannels.get(payChannel).optString("appId")).put("productDefaultPrice", price));
    }

    /** What the captcha image of this challenge shows. */
    public synchronized String captchaAnswer(String challenge) {
        // A real captcha service never gives out the answer to a challenge, but this stub does:
        // each answer is a four-digit number from 1000 to 9999, made as 1000 plus nextInt(9000). A
        // challenge that was never issued, or that checkCaptcha has already passed and removed,
        // gives null.
        return captchas.get(challenge);
    }

    public synchronized JSONObject order(String payId) {
        return orders.get(payId);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        String answer;
        try {
            if (path.endsWith("/httpService.do")) {
                JSONObject call = new JSONObject(body);
                answer = action(call.getString("serviceName"), call.getJSONObject("callPara")).toString();
            } else if (path.endsWith("/recaptcha/api/challenge")) {
                String challenge = UUID.randomUUID().toString().replace("-", "");
                captchas.put(challenge, Integer.toString(1000 + new Random().nextInt(9000)));
                answer = "var RecaptchaState = {\n    site : '" + ex.getRequestURI().getQuery() + "',\n"
                        + "    challenge : '" + challenge + "',\n    timeout : 1800\n};";
            } else if (path.endsWith("/init.php")) {
                answer = adInit(body);
            } else if (path.endsWith("/event.json") && "GET".equals(ex.getRequestMethod())) {
                eventReports.add(query(ex.getRequestURI().getRawQuery()));
                answer = "{\"code\":0}";
            } else if (path.endsWith("/event.json")) {
                signedReports.add(query(body));
                answer = "{\"code\":0}";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            answer = "{\"returnCode\":-1,\"returnMsg\":\"bad request: " + e.getMessage().replace('"', '\'') + "\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject action(String name, JSONObject p) throws JSONException {
        String userName = p.optString("userName");
        JSONObject user = users.get(userName);
        JSONObject refusal = denied(user, p);
        switch (name) {
        case "activeGame":
            if (userName.isEmpty() || p.optString("userPassword").isEmpty()) {
                return result(MISSING_PARAM, "userName and userPassword are needed", null);
            }
            if (user != null) {
                return result(USER_EXISTS, "user exists", null);
            }
            user = newUser(userName, p.optString("userPassword"));
            deviceUsers.put(p.optString("udid"), userName);
            return login(user);
        case "checkUserActivedJson":
            return refusal != null ? refusal : login(user);
        case "startGameJson": {
            String udid = p.optString("udid");
            if (!deviceUsers.containsKey(udid)) {
                String guest = "guest_" + udid.substring(0, Math.min(8, udid.length()));
                newUser(guest, "");
                deviceUsers.put(udid, guest);
            }
            return login(users.get(deviceUsers.get(udid)));
        }
        case "changePwd":
            if (refusal != null) {
                return refusal;
            }
            user.put("password", p.optString("newPassword"));
            return result(0, "password changed", null);
        case "forgetPwd":
            if (user == null) {
                return result(UNKNOWN_USER, "user not found", null);
            }
            return user.has("email") ? result(0, "a new password was mailed to " + user.getString("email"), null)
                    : result(NO_EMAIL, "no email is bound", null);
        case "changeUserNameAndPwd": {
            String current = deviceUsers.get(p.optString("udid"));
            String newName = p.optString("newUserName");
            if (current == null) {
                return result(UNKNOWN_USER, "this device has no account", null);
            }
            if (newName.isEmpty() || p.optString("newPassword").isEmpty()) {
                return result(MISSING_PARAM, "newUserName and newPassword are needed", null);
            }
            if (users.containsKey(newName) && !newName.equals(current)) {
                return result(USER_EXISTS, "user exists", null);
            }
            user = users.remove(current);
            user.put("userName", newName).put("password", p.optString("newPassword"));
            users.put(newName, user);
            deviceUsers.put(p.optString("udid"), newName);
            return result(0, "bound", null);
        }
        case "bindEmail":
            if (refusal != null) {
                return refusal;
            }
            user.put("email", p.optString("newEmail"));
            return result(0, "email bound", null);
        case "checkEmailIsExists":
            if (user == null) {
                return result(UNKNOWN_USER, "user not found", null);
            }
            return user.has("email") ? result(0, user.getString("email"), null)
                    : result(NO_EMAIL, "no email is bound", null);
        case "checkGameActivatedByUdid":
            return user == null && !deviceUsers.containsKey(p.optString("udid")) ? result(UNKNOWN_USER, "not activated", null)
                    : result(0, "activated", null);
        case "validateLoginKey":
            if (user == null || !user.optString("key").equals(p.optString("key"))
                    || !user.optString("timestamp").equals(p.optString("timestamp"))) {
                return result(BAD_LOGIN_KEY, "login key is not valid", null);
            }
            return result(0, "valid", null);
        case "checkCaptcha": {
            String answer = captchas.get(p.optString("captchaChallenge"));
            if (answer == null || !answer.equals(p.optString("captchaResponse"))) {
                return result(BAD_CAPTCHA, "wrong captcha", null);
            }
            captchas.remove(p.optString("captchaChallenge"));
            return result(0, "captcha passed", null);
        }
        case "LoginGameByThirdParty": {
            String id = p.optString("loginType") + ":" + p.optString("userId");
            if (p.optString("userId").isEmpty() || p.optString("accessToken").isEmpty()) {
                return result(MISSING_PARAM, "userId and accessToken are needed", null);
            }
            if (!thirdPartyUsers.containsKey(id)) {
                newUser(id.replace(':', '_'), "");
                thirdPartyUsers.put(id, id.replace(':', '_'));
            }
            return login(users.get(thirdPartyUsers.get(id)));
        }
        case "ThirdPartyBind": {
            if (refusal != null) {
                return refusal;
            }
            String id = p.optString("loginType") + ":" + p.optString("thirdPartyuserID");
            if ("1".equals(p.optString("unBind")) || "true".equals(p.optString("unBind"))) {
                thirdPartyUsers.remove(id);
                return result(0, "unbound", null);
            }
            thirdPartyUsers.put(id, userName);
            return result(0, "bound", null);
        }
        case "getLoginGameServers":
            return result(0, "", new JSONObject().put("GAME_SERVER", gameServers).toString());
        case "getPayChannel":
            return result(0, "", new JSONObject().put("PAY_CHANNEL", new JSONArray(payChannels.values())).toString());
        case "getPayChannelProduct": {
            JSONArray list = products.get(p.optString("pcId"));
            return result(0, "", new JSONObject().put("PRODUCT", list == null ? new JSONArray() : list).toString());
        }
        case "pay":
            return pay(p);
        case "inGooglePurchaseJson": {
            String orderId = new JSONObject(p.getString("signedData")).getString("orderId");
            if (!"GOOGLE_IAP".equals(p.optString("payment_channel"))) {
                return result(-1, "unknown payment channel " + p.optString("payment_channel"), null);
            }
            if (p.optString("signature").isEmpty()) {
                return result(BAD_KEY, "purchase is not signed", null);
            }
            return paid.add(orderId) ? result(0, "credited", null) : result(ALREADY_PAID, "already credited", null);
        }
        case "unionPurchaseJson": {
            String tn = Long.toString(System.nanoTime());
            orders.put(tn, new JSONObject(p.toString()).put("payChannel", "UNION"));
            return result(0, "", new JSONObject().put("TN", tn).toString());
        }
        default:
            return result(-1, "unknown service " + name, null);
        }
    }

    private JSONObject pay(JSONObject p) throws JSONException {
        if ("NEW_ORDER".equals(p.optString("payStep"))) {
            if (p.optString("productId").isEmpty() || p.optString("payChannel").isEmpty()) {
                return result(MISSING_PARAM, "productId and payChannel are needed", null);
            }
            String payId = UUID.randomUUID().toString().replace("-", "");
            orders.put(payId, new JSONObject(p.toString()));
            return result(0, "", new JSONObject().put("pay_id", payId).toString());
        }
        String channel = p.optString("payChannel", p.optString("payment_channel"));
        String secret = payChannels.containsKey(channel) ? payChannels.get(channel).optString("secretKey") : null;
        String paidId;
        boolean signed;
        if ("KRSKT".equals(channel)) {
            if (!orders.containsKey(p.optString("pay_id"))) {
                return result(UNKNOWN_ORDER, "order not found", null);
            }
            paidId = p.optString("pay_id");
            signed = MD5Utils.md5Hex(secret + paidId).equals(p.optString("key"));
        } else if ("KRKT".equals(channel)) {
            paidId = p.optString("transactionId");
            signed = MD5Utils.md5Hex(secret + paidId).equals(p.optString("key"));
        } else if ("KRNHN".equals(channel)) {
            paidId = p.optString("signedData");
            signed = MD5Utils.md5Hex(secret + paidId).equals(p.optString("signature"));
        } else {
            return result(UNKNOWN_ORDER, "no commit for channel " + channel, null);
        }
        if (secret == null || !signed) {
            return result(BAD_KEY, "wrong key", null);
        }
        return paid.add(paidId) ? result(0, "paid", null) : result(ALREADY_PAID, "already paid", null);
    }

    private JSONObject newUser(String userName, String password) throws JSONException {
        JSONObject user = new JSONObject().put("userName", userName).put("password", password);
        users.put(userName, user);
        return user;
    }

    /** The refusal for an unknown user or a wrong password; null when the user may go on. */
    private static JSONObject denied(JSONObject user, JSONObject p) throws JSONException {
        if (user == null) {
            return result(UNKNOWN_USER, "user not found", null);
        }
        if (!user.optString("password").equals(p.optString("userPassword"))) {
            return result(WRONG_PASSWORD, "wrong password", null);
        }
        return null;
    }

    private static JSONObject login(JSONObject user) throws JSONException {
        user.put("timestamp", Long.toString(System.currentTimeMillis()));
        user.put("key", UUID.randomUUID().toString());
        JSONObject info = new JSONObject().put("userName", user.getString("userName"))
                .put("timestamp", user.getString("timestamp")).put("key", user.getString("key"));
        return result(0, "login succeed", info.toString());
    }

    private static JSONObject result(int code, String msg, String objs) throws JSONException {
        return new JSONObject().put("returnCode", code).put("returnMsg", msg).put("returnObjs", objs == null ? "" : objs);
    }

    // ADService sends its details with the characters at even positions first, then the odd ones,
    // and { } : ' written as @ # ^ $.
    private String adInit(String body) throws JSONException {
        char[] plain = new char[body.length()];
        int half = (body.length() + 1) / 2;
        for (int i = 0; i < body.length(); i++) {
            plain[i] = i % 2 == 0 ? body.charAt(i / 2) : body.charAt(half + i / 2);
        }
        JSONObject device = new JSONObject(new String(plain).replace('@', '{').replace('#', '}')
                .replace('^', ':').replace('$', '\''));
        String id = device.optString("UDID") + "/" + device.optString("bundleID");
        if (!adSids.containsKey(id)) {
            adSids.put(id, UUID.randomUUID().toString().replace("-", ""));
        }
        return adSids.get(id);
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
