/*
 * Boots MainActivity under Robolectric against a local PPServer, logs in by device id, then
 * fetches the login game servers and prints each one. launch rewrites every static SDK address to
 * server.base() and registers the billing binder before the activity is set up, so it has to run
 * before any SDK call. into and await bridge the SDK's asynchronous answers: into stores a result
 * in an AtomicReference, and await runs the main looper until that reference is set. The static
 * server is shared by launch and the test, and the test stops it at the end.
 */
package com.Belvaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.Belvaren.Model.GameServer;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Service.ADService;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.Listener.GSServiceListener;
import com.Belvaren.Unity.MainActivity;
import com.android.vending.billing.InAppBillingService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ppserver.PPServer;

/**
 * Does the host's part under Robolectric, as the game's Unity player does on a phone: starts the
 * PP server stand-in and points the SDK at it, registers the Play Store billing stand-in, launches
 * MainActivity, then makes the first calls that a game's script makes and prints what came back.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Assigned by launch and read by the test body, which calls stop() on it after tearing the
     * activity down.
     */
    public static PPServer server;

    /** Starts the stand-ins, points the SDK's addresses at the PP server stand-in and launches MainActivity. */
    public static ActivityController<MainActivity> launch() throws IOException {
        server = new PPServer();
        // All addresses are built from server.base() and assigned before the activity is set up,
        // so any request made during setup already reaches the local server.
        PPConfigs.PP_SERVER_URL = server.base() + "/pp/httpService.do";
        PPConfigs.PP_PaymentWebUrl = server.base() + "/pp/v2Pay.do";
        PPConfigs.PP_LoginWebUrl = server.base() + "/pp/start.do";
        PPConfigs.PP_PaymentUrl = server.base() + "/pp/pay.do";
        PPConfigs.StandalonePayUrl = server.base() + "/pp/pay.do";
        ADService.initURL = server.base() + "/mobile/init.php";
        ADService.aDWebPageUrl = server.base() + "/mobile/index.php";
        // The two AdvertService classes get the same event path and differ only by the trailing
        // '?' in the com.Belvaren one.
        com.Belvaren.Service.AdvertService.SERVER_URL = server.base() + "/advertise/ad/event.json?";
        com.zalronex.service.AdvertService.SERVER_URL = server.base() + "/advertise/ad/event.json";
        // Makes Robolectric answer a bindService for the billing BIND action in this package with
        // the given component and the binder from InAppBillingService.onBind, so binding connects
        // without a store app installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // returns the controller so the test can later pause, stop and destroy it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the reference is set, as the phone's UI thread would. */
    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, so it gives up after about 10 seconds and
        // returns null. The sleep gives background HTTP threads time to post to the looper; for
        // example, an answer posted after 300 ms is seen around the 16th round.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ref.get();
    }

    /**
     * Adapts a reference into a ServerActionCallBack so it can be passed to SDK calls and then
     * awaited.
     */
    public static ServerActionCallBack into(final AtomicReference<ServerResultMsg> ref) {
        return new ServerActionCallBack() {
            @Override
            public void Callback(ServerResultMsg msg) {
                ref.set(msg);
            }
        };
    }

    @Test
    public void start() throws Exception {
        // Sends Log output to stdout so the SDK's log lines appear next to the printed results.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> main = launch();
        // The server object only exists once launch has created it, so game servers can only be
        // registered after launch.
        server.addGameServer("1", "Dragon Gate", "http://127.0.0.1:9001");
        server.addGameServer("2", "Jade Valley", "http://127.0.0.1:9002");
        System.out.println("MainActivity started: " + MainActivity.current);

        // The user service is initialised before GetUserService is used to log in.
        PPServiceManager.GetInstance().InitUserService();
        AtomicReference<ServerResultMsg> login = new AtomicReference<ServerResultMsg>();
        PPServiceManager.GetInstance().GetUserService().LoginGameByudid(into(login));
        // If no answer arrives within the timeout, await returns null and null is printed.
        System.out.println("LoginGameByudid -> " + await(login));

        final AtomicReference<ServerResultMsg> servers = new AtomicReference<ServerResultMsg>();
        // Results for game servers come through the listener given here rather than through a
        // per-call callback, so InitGSService must come before GetLoginGameServers.
        PPServiceManager.GetInstance().InitGSService(new GSServiceListener() {
            @Override
            public void OnGetLoginGameServersComplete(ServerResultMsg msg, Object state) {
                servers.set(msg);
            }
        });
        PPServiceManager.GetInstance().GetGSService().GetLoginGameServers(null);
        System.out.println("GetLoginGameServers -> " + await(servers));
        for (GameServer gs : PPServiceManager.GetInstance().GetGSService().gameServerGroup.gameServers) {
            System.out.println("  game server " + gs.gsId + ": " + gs.gsName + " at " + gs.gsUrl);
        }
        // The activity goes through pause, stop and destroy before the server it talks to is
        // stopped.
        main.pause().stop().destroy();
        server.stop();
    }
}
