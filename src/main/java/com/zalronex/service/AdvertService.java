/*
 * Reports named user events to an ad-event endpoint as signed, form-encoded POST requests. init
 * must run first: it creates the one shared instance, stores the Activity and fills the static
 * device and game parameter map. Each report joins eventName, uid, a timestamp and every shared
 * parameter, signs that string with the instance key, and posts it asynchronously. The reply is
 * only logged. s_reportEvent relies on init having run since the last destroy.
 */
package com.zalronex.service;

import android.app.Activity;
import android.util.Log;

import com.Belvaren.Utils.DeviceInfo;
import com.Belvaren.Utils.HttpUtils;
import com.zalronex.Utils.signature;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AdvertService {
    /**
     * Null until init runs and again after destroy; s_reportEvent calls through it.
     */
    public static  AdvertService Current;

    public static  String SERVER_URL = "http://ads.example:9090/advertise/ad/event.json";
    /**
     * Static, so its entries outlive destroy; a later init puts the same keys again and overwrites
     * their values.
     */
    public static  Map<String, String> parameters = new HashMap<String, String>();

    Activity context;
    public static void init(Activity context, String gameid) {
        // Only the first call, or the first after destroy, builds state; a later call's gameid is
        // only logged.
        if (Current == null) {
            Current = new AdvertService();

            parameters.put("androidid", DeviceInfo.androidid(context));
            parameters.put("brand", DeviceInfo.brand());
            parameters.put("gameid", gameid);
            parameters.put("idfa", "");
            parameters.put("mac", DeviceInfo.getMacAdress(context));
            parameters.put("model", DeviceInfo.model());
            parameters.put("os", "android");
            parameters.put("osversion", DeviceInfo.osversion());
            parameters.put("udid", "");
            Current.context = context;
        }
        Log.v("AdvertService", "inti game id:" + gameid);
    }

    /**
     * Passed with the request data to signature.sign to produce the signature field.
     */
    String key = "YOUR_SIGNING_KEY";

    public void destroy(){
        Current = null;
    }
    public static void s_reportEvent(String eventName, String uid) {
        Current.reportEvent(eventName, uid);
    }

    String tag = "com.ifree.AdvertService";
    public void reportEvent(String eventName, String uid) {
        Log.v("AdvertService", "reportEvent eventName" + eventName + "; uid+" + uid);
        try {
            StringBuilder sb = new StringBuilder();
            // String.valueOf turns a null argument into "null", so a missing eventName or uid is
            // sent as that text.
            sb.append("eventName").append("=").append(URLEncoder.encode(String.valueOf(eventName), "UTF-8")).append("&");
            sb.append("uid").append("=").append(URLEncoder.encode(String.valueOf(uid), "UTF-8")).append("&");
            // Milliseconds since the epoch, taken per call, so two reports of the same event
            // differ in time and signature.
            sb.append("time").append("=").append(System.currentTimeMillis()).append("&");
            // HashMap iteration order is unspecified, so key order in the signed string can vary;
            // values go in URL-encoded, and the string ends with "&".
            for (Map.Entry<String, String> kv : parameters.entrySet()) {
                sb.append(kv.getKey()).append("=").append(URLEncoder.encode(String.valueOf(kv.getValue()), "UTF-8")).append("&");
            }

            String data = sb.toString();
            String dataSignature = signature.sign(data, key);
            HttpUtils http = new HttpUtils();
            // The request body holds the signed fields, then their signature.
            String postdata = data + "signature=" + dataSignature;
            Log.v(tag, SERVER_URL + "!!" + postdata);
            // Runs asynchronously with the Activity stored at init; the reply is only logged.
            http.HttpPostAsync(context, SERVER_URL, postdata, new CallBack_String() {


                @Override
                public void callback(String s) {
                    Log.v(tag, "" + s);
                }
            }
            );

        } catch (Exception e) {
            // An encoding or signing failure is printed and the event is not sent.
            e.printStackTrace();
        }
    }


}
