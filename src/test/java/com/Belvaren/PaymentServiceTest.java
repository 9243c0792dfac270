/*
 * Exercises PaymentService against the local PPServer: channel keys reaching their plugins, web
 * payment pages and how they end, and Google Play billing with retries and recovered purchases. It
 * also covers the store flows through KTActivity, NHNActivity, IapPlugin and UPPayAssistEx. Every
 * test starts from the channels and product registered in @Before. Several tests point
 * PP_SERVER_URL at a path that fails, to act as an unreachable server, then restore it.
 */
package com.Belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.Belvaren.Enum.PayChannel;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.Plugin.PayMent.GooglePayV3.GooglePayV3Plugin;
import com.Belvaren.Plugin.PayMent.KT.KTActivity;
import com.Belvaren.Plugin.PayMent.KT.KTPayPlugin;
import com.Belvaren.Plugin.PayMent.LG.LGPayPlugin;
import com.Belvaren.Plugin.PayMent.NHN.NHNActivity;
import com.Belvaren.Plugin.PayMent.NHN.NHNPayPlugin;
import com.Belvaren.Plugin.PayMent.SKT.SKTPayPlugin;
import com.Belvaren.Service.PaymentService;
import com.android.vending.billing.InAppBillingService;
import com.kt.olleh.inapp.KTInAppActivity;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.skplanet.dodo.IapPlugin;
import com.unionpay.UPPayAssistEx;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ppserver.PPServer;

public class PaymentServiceTest extends SdkTestBase {

    private PaymentService payments;

    @Before
    public void channels() throws Exception {
        payments = PPServiceManager.GetInstance().GetPaymentService();
        // Each channel gets its own app id and secret; only KRSKT gets the product gem100 at 1100,
        // which the pay helper buys.
        server.addPayChannel("KRSKT", "skt-app", "skt-secret");
        server.addPayChannel("KRKT", "kt-app", "kt-secret");
        server.addPayChannel("KRNHN", "nhn-app", "nhn-secret");
        server.addPayChannel("KRLG", "lg-app", "lg-secret");
        server.addProduct("KRSKT", "gem100", "1100");
    }

    /**
     * Fixes udid1, role1, gem100 and price 1100 and varies only channel and appId; call returns
     * the message the callback received.
     */
    private ServerResultMsg pay(PayChannel channel, String appId) throws InterruptedException {
        return call(cb -> payments.Pay(channel, "udid1", "mei", "role1", "gem100", appId, "1100", cb));
    }

    @Test
    public void payChannelKeysReachTheirPluginsAndProductsAreListed() throws Exception {
        // GetPayChannels copies each channel's appId and secret into the static plugin fields, so
        // tests that pay through a store call it first.
        assertEquals(0, call(payments::GetPayChannels).returnCode);
        assertEquals("skt-secret", SKTPayPlugin.secretKey);
        assertEquals("kt-app", KTPayPlugin.appId);
        assertEquals("kt-secret", KTPayPlugin.key);
        assertEquals("nhn-app", NHNPayPlugin.appId);
        assertEquals("nhn-secret", NHNPayPlugin.key);
        assertEquals("lg-app", LGPayPlugin.appId);
        ServerResultMsg products = call(cb -> payments.GetPayChannelProducts("KRSKT", cb));
        // Products arrive as JSON text in returnObjs, under the PRODUCT array.
        assertEquals("gem100", new JSONObject(products.returnObjs).getJSONArray("PRODUCT").getJSONObject(0)
                .getString("productId"));
    }

    @Test
    public void webPaymentOpensThePaymentPageAndAnswersWhenItEnds() throws Exception {
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        // PAYPAL_EC opens PP_PaymentUrl with payment_channel=Paypal in its query.
        payments.Pay(PayChannel.PAYPAL_EC, "udid1", "mei", "role1", "gem100", "app", "1100", result::set);
        String url = page().getLastLoadedUrl();
        assertTrue(url, url.startsWith(PPConfigs.PP_PaymentUrl + "?") && url.contains("payment_channel=Paypal&"));
        WebView view = (WebView) dialog().findViewById(com.Vallabex.R.id.webView1);
        // An ordinary page returns false so the WebView keeps loading it; an ending page returns
        // true, answers the callback and closes the dialog.
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/step2.do"));
        assertTrue(dialog().isShowing());
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/paySuccess.do"));
        assertEquals(0, result.get().returnCode);
        assertFalse(dialog().isShowing());

        // Endings are recognised by the address suffix: paySuccess.do gives 0, payCancel.do gives
        // 1 and payError.do gives -1, matching Constant's results.
        for (String[] end : new String[][] { { "Cancel.do", "1" }, { "Error.do", "-1" } }) {
            payments.Pay(PayChannel.ALIPAY_WEB, "udid1", "mei", "role1", "gem100", "app", "1100", result::set);
            assertTrue(page().getLastLoadedUrl().contains("payment_channel=Alipay&"));
            page().getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay" + end[0]);
            assertEquals(Integer.parseInt(end[1]), result.get().returnCode);
        }

        // Cleared first so the close button's answer cannot be confused with the previous one.
        result.set(null);
        payments.Pay(PayChannel.PAYPAL_EC, "udid1", "mei", "role1", "gem100", "app", "1100", result::set);
        // The close button answers 1, the cancel code, but only after the main looper runs.
        dialog().findViewById(com.Vallabex.R.id.imageButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed by the user", 1, result.get().returnCode);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void yeePayAndStandalonePaymentSendTheirParameters() throws Exception {
        // A null callback is accepted; only the page address is checked.
        payments.YeePay(PayChannel.YEEPAY_WEB, "mei", "role1", "gem100", "2", "50", "card-no", "card-pw", null);
        String url = page().getLastLoadedUrl();
        assertTrue(url, url.contains("pa8CardNo=card-no&") && url.contains("quantity=2&"));

        // Values are URL-encoded in the query: the space in "order 1" becomes +, and the ':', '/',
        // '?' and '=' of the notify address become %3A, %2F, %3F and %3D.
        payments.PayStandaloneV1(PayChannel.MYCARD_WEB, "mei", "role1", "gem100", "order 1",
                "http://shop.example/notify?a=1", new JSONObject(), null);
        url = page().getLastLoadedUrl();
        assertTrue(url, url.contains("merchantOrderId=order+1&") && url.contains("payment_channel=MYCARD_WEB&")
                && url.contains("merchantNotifyUrl=http%3A%2F%2Fshop.example%2Fnotify%3Fa%3D1&"));
    }

    @Test
    public void paymentPageStartsTheChosenChannelAndGoesBack() throws Exception {
        // The role id is encoded too, so "role 1" appears as role+1, followed by
        // clientType=android.
        payments.showPaymentUI("mei", "role 1");
        assertTrue(page().getLastLoadedUrl().contains("&gameRoleId=role+1&clientType=android"));
        // KT's appId is set first to show that a KRNHN pay from the page changes only
        // NHNPayPlugin's fields.
        KTPayPlugin.appId = "kt-app";
        // The page's pay message carries the channel's appId and secretKey, which replace
        // NHNPayPlugin.appId before NHNActivity starts.
        droid("pay", "{\"payChannel\":\"KRNHN\",\"appId\":\"nhn-page\",\"secretKey\":\"nhn-key\","
                + "\"productId\":\"gem100\",\"price\":\"1100\",\"gameRoleId\":\"role1\"}");
        assertEquals("nhn-page", NHNPayPlugin.appId);
        assertEquals("kt-app", KTPayPlugin.appId);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NHNActivity.class.getName(), started.getComponent().getClassName());
        WebView view = (WebView) dialog().findViewById(com.Vallabex.R.id.webView1);
        // An outside address goes to an outside activity, while the dialog keeps showing
        // PP_PaymentWebUrl.
        page().getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/pay");
        assertEquals("https://elsewhere.example/pay", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(page().getLastLoadedUrl().startsWith(PPConfigs.PP_PaymentWebUrl + "?"));
        droid("backGame");
        assertFalse(dialog().isShowing());
    }

    /** Delivers the Play Store's answer to the buy intent back to MainActivity, as Android does. */
    private void answerGooglePlay() {
        // Fires the IntentSender that MainActivity launched for the buy flow, which starts the
        // store's BuyActivity.
        shadowOf(main).getLastIntentSenderRequest().send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Creating BuyActivity lets it set its result, which is then delivered to MainActivity
        // under the purchase request code.
        Activity store = Robolectric.buildActivity(InAppBillingService.BuyActivity.class, buy).create().get();
        shadowOf(main).callOnActivityResult(GooglePayV3Plugin.CODE_REQQUEST_GV3PURCHASE,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    /**
     * Counts the purchases the billing service still holds for this app; a purchase leaves the
     * list once it is consumed.
     */
    private int owned() throws Exception {
        return GooglePayV3Plugin.current.mService.getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    private void awaitNothingOwned() throws Exception {
        awaitTrue(() -> owned() == 0);
    }

    @Test
    public void googlePlayPurchaseIsCreditedThenConsumed() throws Exception {
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        // payNextPurchase makes the next buy succeed; without it the buy is cancelled, which the
        // next test relies on.
        InAppBillingService.payNextPurchase();
        payments.Pay(PayChannel.GOOGLE_IAP, "udid1", "mei", "role1", "gem100", "app", "1100", result::set);
        answerGooglePlay();
        assertEquals(0, result.get().returnCode);
        // The purchase is still owned right after the answer and is consumed later, so the test
        // waits for the count to reach zero.
        assertEquals(1, owned());
        awaitNothingOwned();
    }

    @Test
    public void googlePlayAnswersWhenThePurchaseIsCancelledOrCannotStart() throws Exception {
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        payments.Pay(PayChannel.GOOGLE_IAP, "udid1", "mei", "role1", "gem100", "app", "1100", result::set);
        answerGooglePlay();
        assertEquals("cancelled", 1, result.get().returnCode);

        GooglePayV3Plugin.current.mService = null;
        assertEquals("billing is not bound", -1, pay(PayChannel.GOOGLE_IAP, "app").returnCode);
    }

    @Test
    public void googlePlayRetriesTheServerAndConsumesOwnedPurchasesAtTheNextPay() throws Exception {
        String url = PPConfigs.PP_SERVER_URL;
        // While the server fails, the purchase stays owned. Restoring the address and advancing
        // the looper five seconds lets a retry credit the purchase and then consume it.
        PPConfigs.PP_SERVER_URL = server.base() + "/down";
        InAppBillingService.payNextPurchase();
        payments.Pay(PayChannel.GOOGLE_IAP, "udid1", "mei", "role1", "gem100", "app", "1100", msg -> { });
        answerGooglePlay();
        // The sleep lets the failing HTTP request finish on its thread before idle delivers its
        // answer.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not consumed while the server fails", 1, owned());
        PPConfigs.PP_SERVER_URL = url;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        awaitNothingOwned();

        // Here the buy completes at the store but the result never reaches MainActivity.
        InAppBillingService.payNextPurchase();
        payments.Pay(PayChannel.GOOGLE_IAP, "udid1", "mei", "role1", "gem100", "app", "1100", msg -> { });
        shadowOf(main).getLastIntentSenderRequest().send();
        Robolectric.buildActivity(InAppBillingService.BuyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        assertEquals("bought, but its result was lost", 1, owned());
        // A later Pay, even for another product, consumes the purchase left owned from before.
        payments.Pay(PayChannel.GOOGLE_IAP, "udid1", "mei", "role1", "gem200", "app", "2200", msg -> { });
        awaitNothingOwned();
    }

    @Test
    public void sktPaymentPlacesAnOrderAndCommitsItWithTheOrdersKey() throws Exception {
        // Channel keys are loaded first so SKTPayPlugin has its secret.
        call(payments::GetPayChannels);
        IapPlugin.payNextPurchase();
        ServerResultMsg paid = pay(PayChannel.KRSKT, "skt-app");
        // returnMsg is used as the assertion message, so a failure shows the server's reason.
        assertEquals(paid.returnMsg, 0, paid.returnCode);
    }

    @Test
    public void ktPaymentRunsKTActivityAndCommits() throws Exception {
        call(payments::GetPayChannels);
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        payments.Pay(PayChannel.KRKT, "udid1", "mei", "role1", "gem100", "kt-app", "1100", result::set);
        // Pay only starts KTActivity; building that activity from the captured intent runs the
        // purchase and the commit, and await waits for the asynchronous answer.
        Intent started = shadowOf(main).getNextStartedActivity();
        KTInAppActivity.payNextPurchase();
        Robolectric.buildActivity(KTActivity.class, started).create();
        assertEquals(0, await(result).returnCode);
    }

    @Test
    public void nhnPaymentRunsNHNActivityAndCommitsOnlyWhenPaid() throws Exception {
        call(payments::GetPayChannels);
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        payments.Pay(PayChannel.KRNHN, "udid1", "mei", "role1", "gem100", "nhn-app", "1100", result::set);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Without payNextPurchase, NHNActivity finishes at once and commits nothing; the second
        // run, with a paid purchase, commits.
        assertTrue(Robolectric.buildActivity(NHNActivity.class, started).create().get().isFinishing());
        NIAPActivity.payNextPurchase();
        Robolectric.buildActivity(NHNActivity.class, started).create();
        assertEquals(0, await(result).returnCode);
    }

    @Test
    public void lgPaymentPlacesAnOrder() throws Exception {
        ServerResultMsg order = pay(PayChannel.KRLG, "lg-app");
        // The order id comes back as pay_id in returnObjs, and the server's record for it names
        // channel KRLG.
        String payId = new JSONObject(order.returnObjs).getString("pay_id");
        assertEquals("KRLG", server.order(payId).getString("payChannel"));
    }

    @Test
    public void unionPayAsksToInstallItsAppThenPaysThroughIt() throws Exception {
        String url = PPConfigs.PP_SERVER_URL;
        PPConfigs.PP_SERVER_URL = server.base() + "/down";
        // With no order from the server, UNION answers -1; with an order, returnObjs holds a TN.
        assertEquals("no order from the server", -1, pay(PayChannel.UNION, "union-app").returnCode);
        PPConfigs.PP_SERVER_URL = url;
        ServerResultMsg tn = pay(PayChannel.UNION, "union-app");
        assertNotNull(new JSONObject(tn.returnObjs).getString("TN"));
        // The pay app is not installed yet, so an alert is shown; its negative button opens the
        // store page for UPPayAssistEx.PAY_APP.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + UPPayAssistEx.PAY_APP,
                shadowOf(main).getNextStartedActivity().getDataString());

        // Once the package is installed, Pay starts it for a result, and a success result produces
        // the success alert.
        PackageInfo app = new PackageInfo();
        app.packageName = UPPayAssistEx.PAY_APP;
        shadowOf(main.getPackageManager()).installPackage(app);
        pay(PayChannel.UNION, "union-app");
        Intent payApp = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(payApp, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals("支付成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void storeCommitsWithAWrongKeyAreRefused() throws Exception {
        call(payments::GetPayChannels);
        // Overwriting the secret after GetPayChannels makes the commit use a key the server
        // refuses with PPServer.BAD_KEY.
        SKTPayPlugin.secretKey = "stale";
        IapPlugin.payNextPurchase();
        assertEquals(PPServer.BAD_KEY, pay(PayChannel.KRSKT, "skt-app").returnCode);
    }
}
