/*
 * Shows an advertising web page. init stores piid and user, builds a device-description text,
 * reorders its characters and posts it to initURL; the asynchronous reply becomes the static sid.
 * show needs that sid: on the UI thread it opens a full-screen WebViewPlugin on aDWebPageUrl with
 * PIID, sid, type and style, and exposes a "droid" JavaScript bridge through which the page learns
 * which packages are installed. The WebView client decides every navigation: it starts an intent
 * action, opens a store page, closes the view, or passes the URL to follow. All state is static,
 * so every call shares one sid and PIID.
 */
package com.Belvaren.Service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.Belvaren.PPServiceManager;
import com.zalronex.service.CallBack_String;
import com.Belvaren.Plugin.WebViewPlugin;
import com.Belvaren.Utils.DeviceInfo;
import com.Belvaren.Utils.HttpUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ADService {
    public static String initURL = "https://ads.example/mobile/init.php";
    public static String aDWebPageUrl = "https://ads.example/mobile/index.php";

    /**
     * Stays null until the POST sent by init answers; show refuses to open while it is null.
     */
    public static String sid;
    public static String PIID;
    public static String tag = "ADService";
    public static String User;

    public static void init(String piid, String user) {

        User = user;
        PIID = piid;
        final Activity context = PPServiceManager.GetInstance().GetPPConfigs().context;
        // The device values are concatenated into single-quoted text; fields with no value are
        // sent as ''.
        String param = "{" +
                "'appVersionName':'1.0'," +
                "'deviceLanguage':'" + context.getResources().getConfiguration().locale.getCountry() + "'," +
                "'hardware':''," +
                "'appVersionCode':'1'," +
                "'deviceModel':''," +
                "'mac':'" + DeviceInfo.getMacAdress(context) + "'," +
                "'id':''," +
                "'carrierCountryCode':''," +
                "'deviceManufacturer':''," +
                "'UDID':'" + DeviceInfo.androidid(context) + "'," +
                "'bundleID':'" + context.getPackageName() + "'," +
                "'ip':'" + DeviceInfo.ip(context) + "'," +
                "'deviceId':'" + DeviceInfo.deviceid(context) + "'" +
                "}";
        // The braces, colons and single quotes become @, #, ^ and $, and the two loops below then
        // reorder the result.
        param = param.replace("{", "@").replace("}", "#").replace(":", "^").replace("'", "$");
        // Interleave: characters at even positions first, then those at odd positions
        StringBuilder sb = new StringBuilder();
        char c;
        // For "abcde", this loop gives "ace" and the next one adds "bd", giving "acebd", which is
        // the same length as the input.
        for (int i = 0; i < param.length(); i = i + 2) {
            c = param.charAt(i);
            sb.append(c);
        }
        for (int i = 1; i < param.length(); i = i + 2) {
            c = param.charAt(i);
            sb.append(c);
        }

        HttpUtils httpUtils = new HttpUtils();
        // The request is asynchronous, so init returns before sid is set, and a show call made
        // right after init can still find sid null.
        httpUtils.HttpPostAsync(initURL, sb.toString(), new CallBack_String() {
            @Override
            public void callback(String object) {
                // The whole response body becomes sid unchanged, and show appends it to the ad URL
                // as it is.
                sid = object;
                Log.v(tag, "sid :" + sid);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    public static void show(final String advStyle, final String advType) {
        final Activity context = PPServiceManager.GetInstance().GetPPConfigs().context;

        // All WebView work runs on the UI thread; any exception inside is logged and not passed to
        // the caller.
        context.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // Without sid, show only displays a toast and opens nothing.
                    if (sid == null) {
                        try {
                            Toast.makeText(context, "ADService is not inited", 2000).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // advType and advStyle are lowercased, and every value is appended without URL
                    // encoding; a null type or style throws, and the outer catch logs it.
                    String url = aDWebPageUrl
                            + "?PIId=" + PIID
                            + "&sid=" + sid
                            + "&type=" + advType.toLowerCase()
                            + "&style=" + advStyle.toLowerCase()
                            + "&json=0"
                            + "&os=android";

                    final WebViewPlugin webviewPlugin = new WebViewPlugin();

                    final DisplayMetrics dm = new DisplayMetrics();
                    PPServiceManager.GetInstance().GetPPConfigs().context.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    final Rect rect = new Rect();
                    final View view = PPServiceManager.GetInstance().GetPPConfigs().context.getWindow().getDecorView();
                    view.getWindowVisibleDisplayFrame(rect);
                    final int height = dm.heightPixels - rect.top;
                    final int width = dm.widthPixels;

                    // Registered under the name "droid", which is the object that the injected
                    // javascript: calls below address.
                    webviewPlugin.webView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void showSource(String html) {
                            Log.d("HTML", html);
                        }

                        @JavascriptInterface
                        public void getInstallInfo(String schemes) {
                            try {
                                JSONObject schemesJson = new JSONObject(schemes);
                                JSONObject installedPackages = new JSONObject();
                                Iterator<String> iterator = schemesJson.keys();

                                String scheme = "";
                                while (iterator.hasNext()) {
                                    scheme = iterator.next();


                                    PackageInfo pi = null;
                                    String packageName;
                                    try {
                                        if (schemesJson.optString(scheme) == null)
                                            packageName = "";
                                        else
                                            packageName = schemesJson.optString(scheme);
                                        // For "x#googleplay:com.a.b", the package name becomes
                                        // "com.a.b"; without the marker, indexOf gives -1,
                                        // startIndex becomes 11, and the whole value is used.
                                        int startIndex = packageName.indexOf("#googleplay:") + "#googleplay:".length();
                                        int endIndex = packageName.length();
                                        // A marker with nothing after it leaves the value
                                        // unchanged, because endIndex then equals startIndex.
                                        if (packageName.contains("#googleplay:") & endIndex > startIndex)
                                            packageName = packageName.substring(startIndex, endIndex);


                                        // An unknown package throws NameNotFoundException, which
                                        // leaves pi null, so that package is marked false.
                                        pi = context.getPackageManager().getPackageInfo(packageName, 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                    }
                                    if (pi == null) {
                                        installedPackages.put(schemesJson.optString(scheme), false);
                                        Log.v(tag, scheme + "had not installed");
                                    } else {
                                        installedPackages.put(schemesJson.optString(scheme), true);
                                        Log.v(tag, scheme + "had  installed");
                                    }

                                }
                                final String installed = installedPackages.toString();
                                // the page calls this on a background thread; the WebView takes calls on the UI thread only
                                context.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The JSON text is placed inside single quotes for the
                                        // page's setupProgrameInstall, and then the page HTML is
                                        // sent back to showSource.
                                        webviewPlugin.webView.loadUrl("javascript:setupProgrameInstall('" + installed + "')");
                                        webviewPlugin.webView.loadUrl("javascript:droid.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }, "droid");
                    webviewPlugin.webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // The text after the marker becomes the intent action; if the start
                            // fails, a toast names the scheme instead.
                            if (url.contains("window.adsdk.launch#")) {
                                int startIndex = url.indexOf("window.adsdk.launch#") + "window.adsdk.launch#".length();
                                String scheme = url.substring(startIndex, url.length());
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(scheme);
                                    context.startActivity(intent);

                                } catch (Exception e) {
                                    Toast.makeText(context, "launch " + scheme + " failed", 2000).show();
                                }
                            }else if (url.contains("googleplay#") ){
                                int startIndex = url.indexOf("googleplay#") + "googleplay#".length();
                                String packagename = url.substring(startIndex, url.length());

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + packagename));
                                context.startActivity(intent);

                            }
                            else if (url.contains("window.adsdk.close")) {

                                webviewPlugin.close();

                            } else {
                                // Any other URL is handed to follow together with aDWebPageUrl.
                                webviewPlugin.follow(url, aDWebPageUrl);
                            }
                            // Always true, so the WebView never loads a URL on its own; every
                            // navigation goes through the branches above.
                            return true;
                        }


                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // After every finished page, this defines window.setinstall so that it
                            // passes the page's getScheme() result to droid.getInstallInfo, calls
                            // it, and then logs the page HTML.
                            view.loadUrl("javascript:eval('window.setinstall=function(){droid.getInstallInfo(" + "getScheme())}')");
                            view.loadUrl("javascript:window.setinstall()");
                            view.loadUrl("javascript:droid.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            super.onPageFinished(view, url);
                        }
                    });

                    // Sized, then shown, then loaded, the same order pay uses in the web payment
                    // plugin.
                    webviewPlugin.ResetLayout(width, height, 0, 0);
                    webviewPlugin.show();
                    webviewPlugin.loadUrl(url);
                    Log.v(tag, "OpenWebView finish");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(tag, "OpenWebView :" + e.toString());
                }
            }


        });
    }
}
