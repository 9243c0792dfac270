package com.Belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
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
        ADService.sid = null;
        ADService.show("Banner", "Full");
        assertEquals("ADService is not inited", ShadowToast.getTextOfLatestToast());

        ADService.init("pi7", "mei");
        awaitTrue(() -> ADService.sid != null);
        ADService.show("Banner", "Full");
        assertEquals(ADService.aDWebPageUrl + "?PIId=pi7&sid=" + ADService.sid + "&type=full&style=banner&json=0&os=android",
                page().getLastLoadedUrl());
    }

    @Test
    public void adPageAsksWhatIsInstalledAndLaunchesOpensOrCloses() throws Exception {
        ADService.sid = "s1";
        ADService.show("Banner", "Full");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.othergame";
        shadowOf(main.getPackageManager()).installPackage(game);
        droid("getInstallInfo", "{\"a\":\"com.example.othergame\",\"b\":\"x#googleplay:com.example.missing\"}");
        String answers = ShadowLog.getLogsForTag("ADService").toString();
        assertTrue(answers, answers.contains("ahad  installed") && answers.contains("bhad not installed"));

        WebViewClient client = page().getWebViewClient();
        WebView view = (WebView) dialog().findViewById(com.Vallabex.R.id.webView1);
        client.shouldOverrideUrlLoading(view, "js:window.adsdk.launch#com.example.PLAY");
        assertEquals("com.example.PLAY", shadowOf(main).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(view, "js:googleplay#com.example.othergame");
        assertEquals("market://details?id=com.example.othergame", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(view, "js:window.adsdk.close");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void eventReportSendsTheEventAndTheDevice() throws Exception {
        AdvertService.init(main.getApplicationContext(), "game9");
        AdvertService.Current.reportEvent("level_up", "u1");
        awaitTrue(() -> !server.eventReports.isEmpty());
        Map<String, String> report = server.eventReports.get(0);
        assertEquals("level_up", report.get("eventName"));
        assertEquals("u1", report.get("uid"));
        assertEquals("game9", report.get("gameid"));
        assertEquals(android.os.Build.MODEL, report.get("model"));
    }

    @Test
    public void signedEventReportPostsTheSignature() throws Exception {
        com.zalronex.service.AdvertService.init(main, "game9");
        com.zalronex.service.AdvertService.s_reportEvent("pay", "u1");
        awaitTrue(() -> !server.signedReports.isEmpty());
        assertTrue(server.signedReports.get(0).matches("[0-9a-f]{64}"));
    }
}
