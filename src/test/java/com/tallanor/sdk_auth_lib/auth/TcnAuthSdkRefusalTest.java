/*
 * Runs the licence check through TcnVendIF against a local licence server that the class starts
 * once, with the server's address passed in the sdkauth.url system property. After the engine logs
 * its key initialisation, the test moves the main looper ten seconds forward and reads the text of
 * the first added window. It then checks that the server received Build.SERIAL and that TcnVendIF
 * still reports no licence.
 */
package com.tallanor.sdk_auth_lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallanor.springboard.control.TcnVendIF;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The licence check asking the (stand-in) licence server on this machine, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class TcnAuthSdkRefusalTest {

    private static final LicenceServerStandIn server = new LicenceServerStandIn();

    @BeforeClass
    public static void pointAtStandIn() throws Exception {
        // start() returns the address to use, and the property is set before any test starts the
        // engine.
        System.setProperty("sdkauth.url", server.start());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
        // Cleared so that later test classes do not reach this server.
        System.clearProperty("sdkauth.url");
    }

    @After
    public void stop() {
        // The engine is a singleton, so its thread is stopped to keep it out of the next test.
        TcnVendIF.getInstance().stopWorkThread();
    }

    @Test
    public void theServerRefusesThisMachineAndItStaysUnlicensed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TcnVendIF.getInstance().init(app);
        TcnVendIF.getInstance().startWorkThread();
        waitFor(() -> ShadowLog.getLogsForTag("VendControl").stream()
                .anyMatch(item -> item.msg.contains("initialize 1 key")));
        // idleFor moves the looper clock 10 s forward, so posts delayed by up to that much run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The first added window view is cast to TextView; the test fails with a
        // ClassCastException if it is anything else.
        TextView window = (TextView) views.get(0);
        // Polled with waitFor, which also runs the main looper, because the text may still change
        // after the idle above.
        waitFor(() -> "机器审核中".equals(window.getText().toString()));
        assertEquals(Build.SERIAL, server.getLastSerial());
        assertFalse(TcnVendIF.getInstance().isAuth());
    }

    /** Waits (real time, up to 30 s) for the control thread or the HTTP client, running the main looper's posts. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The check comes before the sleep, so a condition that never holds fails after about
            // 30 s with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
