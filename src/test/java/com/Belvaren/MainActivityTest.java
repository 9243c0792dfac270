/*
 * Checks what MainActivity and PPServiceManager set up: the payment service, the Unity context,
 * the bound billing service and UnionPayplugin. It also covers how activity results reach the
 * store plugins, how setDebug swaps addresses and plugin modes, and that Destroy unbinds billing
 * and refuses use until Init runs again.
 */
package com.Belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Belvaren.Plugin.PayMent.GooglePayV3.GooglePayV3Plugin;
import com.Belvaren.Plugin.PayMent.SKT.SKTPayPlugin;
import com.Belvaren.Plugin.PayMent.UNION.UnionPayplugin;
import com.Belvaren.Unity.UnityInterFace;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends SdkTestBase {

    @Test
    public void startsWithPaymentServiceAndStorePluginsAndHandsThemResults() {
        assertNotNull(PPServiceManager.GetInstance().GetPaymentService());
        assertSame(main, UnityInterFace.context);
        assertNotNull("billing service bound", GooglePayV3Plugin.current.mService);
        assertSame(main, UnionPayplugin.current.context);

        // Request code 10 with pay_result fail is answered by the failure alert, while the
        // purchase request code with RESPONSE_CODE 1 gives the cancel toast.
        shadowOf(main).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        assertEquals("支付失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(main).callOnActivityResult(GooglePayV3Plugin.CODE_REQQUEST_GV3PURCHASE, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("PAYMENT CANCELED ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setDebugSwitchesAddressesAndModes() {
        PPConfigs pc = PPServiceManager.GetInstance().GetPPConfigs();
        // setDebug's two flags pick one of three address sets. (true, false) selects a test host
        // with modes 01 and development. (false, true) selects another host with release. (false,
        // false) restores the production address with mode 00.
        pc.setDebug(true, false);
        assertTrue(PPConfigs.PP_SERVER_URL.startsWith("http://203.0.113.10:8080/"));
        assertEquals("01", UnionPayplugin.mode);
        assertEquals("development", SKTPayPlugin.mode);
        pc.setDebug(false, true);
        assertTrue(PPConfigs.PP_LoginWebUrl.startsWith("https://bj."));
        assertEquals("release", SKTPayPlugin.mode);
        pc.setDebug(false, false);
        assertEquals("https://pp.vendor.example/pp/httpService.do", PPConfigs.PP_SERVER_URL);
        assertEquals("00", UnionPayplugin.mode);
    }

    @Test
    public void destroyUnbindsTheStoreAndRefusesUseUntilInit() {
        // After Destroy, GooglePayV3Plugin.current is cleared and the billing connection is listed
        // among the unbound connections.
        PPServiceManager.GetInstance().Destroy();
        assertNull(GooglePayV3Plugin.current);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        try {
            PPServiceManager.GetInstance().InitUserService();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not initialized"));
        }
        // Init runs again with fresh PPConfigs so the shared manager is usable after this test.
        PPServiceManager.GetInstance().Init(new PPConfigs());
    }
}
