/*
 * Starts the licence check the way the program does, with no licence server reachable, in two
 * cases. With Robolectric's default network, a window shows text ending in the device-serial query
 * and a failed request is logged. With the active network removed, a toast is shown. Both cases
 * assert that TcnVendIF ends unlicensed, and the engine thread is stopped after each test.
 */
package com.tallanor.sdk_auth_lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallanor.springboard.control.TcnVendIF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The licence check as the program starts it (TcnVendIF.init + startWorkThread): no licence
 * server is reachable, so the machine stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class TcnAuthSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // The singleton engine's thread is stopped so it does not carry into the next test.
        TcnVendIF.getInstance().stopWorkThread();
    }

    @Test
    public void tenSecondsOnTheHelpWindowShowsTheSerialAndTheRequestFails() {
        start();
        // The key-initialisation log line is the sign that the control thread is running.
        waitFor(() -> hasLog("VendControl", "initialize 1 key"));

        // Moves the main looper's clock 10 s forward so the delayed window is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        String text = ((TextView) views.get(0)).getText().toString();
        // The text is the assertion message, so a wrong suffix prints the whole string.
        assertTrue(text, text.endsWith("?sn=" + Build.SERIAL + "&vendtype=5"));

        // Waits in real time for the HTTP client's failure log, which follows its own 10 s pause,
        // so it fits inside the 30 s limit.
        waitFor(() -> hasLog("TcnAuthSdk", "网络链接失败..."));
        assertFalse(TcnVendIF.getInstance().isAuth());
    }

    @Test
    public void withNoNetworkAndNoAuthFileTheToastAsksToConnect() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the engine starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        start();
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        // Only the latest toast is compared; earlier ones are not checked.
        assertEquals("请链接网络后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(TcnVendIF.getInstance().isAuth());
    }

    /**
     * init comes before startWorkThread in both tests.
     */
    private void start() {
        TcnVendIF.getInstance().init(app);
        TcnVendIF.getInstance().startWorkThread();
    }

    /**
     * Matches a substring of any log line under the given tag.
     */
    private static boolean hasLog(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits (real time, up to 30 s) for what the control thread or the HTTP client does; the
     * client logs a failure only after its own 10 s pause.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // Unlike the other wait helpers, this one does not run the main looper; it only polls and
        // sleeps 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
