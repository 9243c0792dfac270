/*
 * Checks the advertising code against the local server. The ad page opens only once init has
 * produced a sid, and the page's JavaScript bridge reports installed packages. The page's URL
 * scheme triggers launch, store, in-page, external and close actions. Both AdvertService variants
 * send event reports that the server records.
 */
package com.Belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Belvaren.Service.ADService;
import com.Belvaren.Service.AdvertService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AdServiceTest extends SdkTestBase {

    @Test
    public void adPageOpensOnlyAfterInit() throws Exception {
        // Clearing sid returns ADService to its uninitialised state, so show refuses with a toast.
        ADService.sid = null;
        ADService.show("Banner", "Full");
        assertEquals("ADService is not inited", ShadowToast.getTextOfLatestToast());

        // init obtains sid asynchronously from the server, so the test waits for it before calling
        // show again.
        ADService.init("pi7", "mei");
        awaitTrue(() -> ADService.sid != null);
        ADService.show("Banner", "Full");
        // Shows how show's arguments map into the query: "Banner" becomes style=banner and "Full"
        // becomes type=full, both lowercased, and PIId and sid come from init.
        assertEquals(ADService.aDWebPageUrl + "?PIId=pi7&sid=" + ADService.sid + "&type=full&style=banner&json=0&os=android",
                page().getLastLoadedUrl());
    }

    @Test
    public void adPageAsksWhatIsInstalledAndLaunchesOpensOrCloses() throws Exception {
        // A non-null sid is enough for show to open the page without calling init.
        ADService.sid = "s1";
        ADService.show("Banner", "Full");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.othergame";
        shadowOf(main.getPackageManager()).installPackage(game);
        // The bridge call runs on its own thread because JavaScript interface methods run off the
        // UI thread in a WebView; the asserts check that the call only logs and leaves the WebView
        // work to the main looper.
        Thread pageThread = new Thread(() -> {
            try {
                // Key a names an installed package and key b names one that is not installed, so
                // the log shows one answer of each kind.
                droid("getInstallInfo", "{\"a\":\"com.example.othergame\",\"b\":\"x#googleplay:com.example.missing\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        pageThread.start();
        pageThread.join();
        String answers = ShadowLog.getLogsForTag("ADService").toString();
        assertTrue(answers, answers.contains("ahad  installed") && answers.contains("bhad not installed"));
        assertFalse("the page's thread leaves the WebView alone", page().getLastLoadedUrl().startsWith("javascript:"));
        // The page's javascript: callback runs only once the main looper idles, and only then does
        // droid.showSource load.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page().getLastLoadedUrl().startsWith("javascript:droid.showSource("));

        WebViewClient client = page().getWebViewClient();
        WebView view = (WebView) dialog().findViewById(com.Vallabex.R.id.webView1);
        // Each address form acts differently: a launch action starts an activity with that action,
        // googleplay# opens the package's store page, an ad page address loads in place, any other
        // address goes to an outside activity while the page stays, and close dismisses the
        // dialog.
        client.shouldOverrideUrlLoading(view, "js:window.adsdk.launch#com.example.PLAY");
        assertEquals("com.example.PLAY", shadowOf(main).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(view, "js:googleplay#com.example.othergame");
        assertEquals("market://details?id=com.example.othergame", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(view, ADService.aDWebPageUrl + "?page=2");
        assertEquals(ADService.aDWebPageUrl + "?page=2", page().getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "https://elsewhere.example/offer");
        assertEquals("https://elsewhere.example/offer", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(ADService.aDWebPageUrl + "?page=2", page().getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "js:window.adsdk.close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void eventReportSendsTheEventAndTheDevice() throws Exception {
        AdvertService.init(main.getApplicationContext(), "game9");
        // The space and '&' in the event name and uid check that the values arrive at the server
        // unchanged.
        AdvertService.Current.reportEvent("level up & win", "u 1");
        awaitTrue(() -> !server.eventReports.isEmpty());
        Map<String, String> report = server.eventReports.get(0);
        assertEquals("level up & win", report.get("eventName"));
        assertEquals("u 1", report.get("uid"));
        assertEquals("game9", report.get("gameid"));
        assertEquals(android.os.Build.MODEL, report.get("model"));
    }

    @Test
    public void signedEventReportPostsTheEventAndItsSignature() throws Exception {
        // The zalronex variant takes the activity and reports with a signature of 64 lowercase hex
        // characters, the form signature.sign produces.
        com.zalronex.service.AdvertService.init(main, "game9");
        com.zalronex.service.AdvertService.s_reportEvent("pay & go", "u1");
        awaitTrue(() -> !server.signedReports.isEmpty());
        Map<String, String> report = server.signedReports.get(0);
        assertEquals("pay & go", report.get("eventName"));
        assertEquals("game9", report.get("gameid"));
        assertTrue(report.get("signature").matches("[0-9a-f]{64}"));
    }
}
