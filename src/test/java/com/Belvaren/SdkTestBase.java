/*
 * Gives every Robolectric test a freshly launched MainActivity and the PPServer that StartExample
 * starts with it, and tears them down after the test. Tests run SDK calls through call(), which
 * passes a callback that fills an AtomicReference and then blocks in StartExample.await until that
 * reference holds a result. awaitTrue pumps the main looper for work posted back to the UI thread.
 * dialog(), page() and droid() reach the latest dialog's WebView and invoke its JavaScript bridge
 * methods directly, just as the loaded page would.
 */
package com.Belvaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Unity.MainActivity;
import com.Belvaren.example.StartExample;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ppserver.PPServer;

/** Launches MainActivity against the stand-ins, as StartExample does, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Set anew by launch() before every test, so no test sees another's activity or server.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected PPServer server;

    @Before
    public void launch() throws Exception {
        controller = StartExample.launch();
        main = controller.get();
        // The server comes from a static field of StartExample, so it is whatever the launch just
        // above left there.
        server = StartExample.server;
    }

    @After
    public void close() {
        // Pausing and stopping before destroy takes the activity through its lifecycle in order,
        // so its teardown callbacks run as they would on a device.
        controller.pause().stop().destroy();
        // GetInstance() hands out one shared manager that outlives a single test, so its services
        // are destroyed here before the next launch.
        PPServiceManager.GetInstance().Destroy();
        server.stop();
    }

    /** Makes the call and waits for what its callback is handed. */
    protected ServerResultMsg call(Consumer<ServerActionCallBack> call) throws InterruptedException {
        AtomicReference<ServerResultMsg> result = new AtomicReference<ServerResultMsg>();
        // call.accept runs the SDK method with a callback that stores what it is handed into
        // result.
        call.accept(StartExample.into(result));
        return StartExample.await(result);
    }

    protected static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        return StartExample.await(ref);
    }

    protected interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until the check holds, and fails if it never does. */
    protected static void awaitTrue(Check check) throws Exception {
        // At most 500 rounds of idling plus a 20 ms sleep, so a check gets about 10 seconds (500 ×
        // 20 ms) before the assert below fails it.
        for (int i = 0; i < 500 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more so that a condition met during the last round still passes.
        assertTrue(check.done());
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static ShadowWebView page() {
        // Works only once a dialog has been shown; with none, getLatestDialog gives null and this
        // throws.
        return shadowOf((WebView) dialog().findViewById(com.Vallabex.R.id.webView1));
    }

    /** Calls what the page's JavaScript calls on window.droid: annotated methods only, as the app targets 17. */
    protected static void droid(String method, Object... args) throws Exception {
        // The bridge is the object the dialog registered under the name droid.
        Object bridge = page().getJavascriptInterface("droid");
        // getMethods lists public methods, inherited ones too; the first annotated match by name
        // is invoked, so overloads are not told apart by their arguments.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets the call through even when the bridge's own class is not public, as with an
                // anonymous or inner class.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        // Also thrown when the method exists but lacks the annotation, since the page could not
        // reach it either.
        throw new NoSuchMethodException(method);
    }
}
