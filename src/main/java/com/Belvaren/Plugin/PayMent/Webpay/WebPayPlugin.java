/*
 * Runs a payment inside a web page. pay turns the inherited parm object into a query string on
 * PPConfigs.PP_PaymentUrl, opens a WebViewPlugin sized to the screen below the status area, and
 * loads that URL. The listeners set by SetWebViewClient then wait for the page to reach a URL
 * ending in Cancel.do, Success.do or Error.do, or for the dialog to be cancelled, and report the
 * matching result through the callback that pay stored first. getpayType maps a PayChannel to the
 * name string used for it.
 */
package com.Belvaren.Plugin.PayMent.Webpay;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Belvaren.Enum.PayChannel;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.Constant;
import com.Belvaren.Plugin.PayMent.PaymentPluginBase;
import com.Belvaren.Plugin.WebViewPlugin;
import com.Belvaren.Service.InterFace.ServerActionCallBack;

import java.net.URLEncoder;
import java.util.Iterator;

public class WebPayPlugin extends PaymentPluginBase {

    @Override
    public void pay(final ServerActionCallBack callBack) {
        // Kept in a field because both listeners read it later, after pay has returned.
        this.callback=callBack;
        final StringBuilder sb = new StringBuilder(PPConfigs.PP_PaymentUrl);
        sb.append("?");
        // Every key becomes key=value with a URL-encoded value, and each pair ends in "&": for
        // keys a=1 and b="x y" the URL ends "?a=1&b=x+y&".
        final Iterator<String> it = parm.keys();
        while (it.hasNext()) {
            final String key = it.next();
            String value = URLEncoder.encode(parm.optString(key));
            sb.append(key).append("=").append(value).append("&");
        }

        final WebViewPlugin webviewPlugin = new WebViewPlugin();
        // The listeners are installed before the page loads, so the first navigation is already
        // watched.
        SetWebViewClient(webviewPlugin);

        final DisplayMetrics dm = new DisplayMetrics();
        PPServiceManager.GetInstance().GetPPConfigs().context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Rect rect = new Rect();
        final View view = PPServiceManager.GetInstance().GetPPConfigs().context.getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        // For a 1920-pixel display whose visible frame starts at 72, the view is 1848 pixels high.
        final int height = dm.heightPixels - rect.top;
        final int width = dm.widthPixels;
        webviewPlugin.ResetLayout(width, height, 0, 0);
        webviewPlugin.show();
        webviewPlugin.loadUrl(sb.toString());

    }

    /**
     * Null until pay runs; both listeners check it before reporting.
     */
    private ServerActionCallBack callback;

    private void SetWebViewClient(final WebViewPlugin webviewPlugin) {
        // closed by its close button or the back key before the page ended the payment
        webviewPlugin.root.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.Callback(new ServerResultMsg(Constant.PAY_RESULT_CANCLE, "", null));
            }
        });
        webviewPlugin.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 9 marks that none of the three suffixes matched; any other value means a result
                // URL was reached.
                int pay_result = 9;
                if (url.endsWith("Cancel.do")) {
                    pay_result = Constant.PAY_RESULT_CANCLE;
                } else if (url.endsWith("Success.do")) {
                    pay_result = Constant.PAY_RESULT_SUCCEED;
                } else if (url.endsWith("Error.do")) {
                    pay_result = Constant.PAY_RESULT_ERROR;
                }

                // Returning true keeps the WebView from loading the result URL; the view is closed
                // before the result is reported.
                if (pay_result != 9) {
                    webviewPlugin.close();
                    if (callback != null)
                        callback.Callback(new ServerResultMsg(pay_result, "", null));
                    return true;
                }

                // Any other URL falls back to the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }


    /**
     * For example, ALIPAY_WEB gives "Alipay", and a channel outside the three cases gives its enum
     * name; a null channel throws NullPointerException at the switch.
     */
    public static String getpayType(PayChannel channel) {
        String payType = "";
        switch (channel) {
            case PAYPAL_EC:
                payType = "Paypal";
                break;
            case ALIPAY_WEB:
                payType = "Alipay";
                break;
            case TENPAY_WEB:
                payType = "Tenpay";
                break;
            default:
                payType = channel.toString();
                break;
        }
        return payType;
    }


}
