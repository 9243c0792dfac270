/*
 * Reports named events to SERVER_URL as GET requests. init creates Current once and fills the
 * shared static parameters map with device fields and the game id. reportEvent builds a URL from
 * the event name, uid, current time and every parameters entry, then sends it asynchronously and
 * ignores the reply. destroy only clears Current, and the parameters map keeps its entries.
 */
package com.Belvaren.Service;

import android.content.Context;
import android.util.Log;

import com.zalronex.service.CallBack_String;
import com.Belvaren.Utils.DeviceInfo;
import com.Belvaren.Utils.HttpUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AdvertService {

    String tag = "com.ifree.AdvertService";
    public static String SERVER_URL = "http://bj.ads.example:9090/advertise/ad/event.json?";
    public static Map<String, String> parameters = new HashMap<String, String>();
    public static AdvertService Current;

    public static void init(Context applicationContext, String gameId) {
        // Only the first call fills the map; later calls, even with another gameId, change nothing
        // until destroy clears Current, and then the same keys are overwritten.
        if (Current == null) {
            Current = new AdvertService();
            parameters.put("os", "android");
            parameters.put("brand", DeviceInfo.brand());
            parameters.put("model", DeviceInfo.model());
            parameters.put("osversion", DeviceInfo.osversion());
            parameters.put("mac", DeviceInfo.getMacAdress(applicationContext));
            parameters.put("idfa", "");
            parameters.put("udid", "");
            parameters.put("androidid", DeviceInfo.androidid(applicationContext));
            parameters.put("gameid", gameId);
        }
    }

    public void destroy() {
        Current = null;
    }

    public void reportEvent(String eventName, String uid) {
        try {
            StringBuilder sb = new StringBuilder(SERVER_URL);
            // String.valueOf turns a null name or uid into "null"; each pair ends in "&".
            sb.append("eventName").append("=").append(URLEncoder.encode(String.valueOf(eventName), "UTF-8")).append("&");
            sb.append("uid").append("=").append(URLEncoder.encode(String.valueOf(uid), "UTF-8")).append("&");
            // Milliseconds since the epoch; the map entries follow in HashMap order, which is not
            // fixed.
            sb.append("time").append("=").append(System.currentTimeMillis()).append("&");
            for (Map.Entry<String, String> kv : parameters.entrySet()) {
                sb.append(kv.getKey()).append("=").append(URLEncoder.encode(String.valueOf(kv.getValue()), "UTF-8")).append("&");
            }
            HttpUtils http = new HttpUtils();
            String url = sb.toString();
            Log.v(tag, "" + url);
            http.HttpGetAsync(url, new CallBack_String() {
                @Override
                public void callback(String object) {
                }
            });
        } catch (Exception e) {
            // Encoding or request errors are printed and swallowed, so the caller never sees a
            // failure.
            e.printStackTrace();
        }

    }

}
