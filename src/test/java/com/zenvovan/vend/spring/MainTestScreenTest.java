package com.zenvovan.vend.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.control.MsgTrade;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.drive.DriveBoardStandIn;
import com.tallanor.springboard.drive.DriveController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainTestScreenTest {

    @Test
    public void buttonsSendTheirRequestsAndToastsFollowTheEvents() throws Exception {
        // the machine's drive board on the first port, the work thread as Main starts it; its vend
        // handler reports each request it takes
        DriveBoardStandIn board = new DriveBoardStandIn(60, 0);
        SerialPort.attach("/dev/ttyS1", board);
        TcnVendIF vend = TcnVendIF.getInstance();
        CountDownLatch started = new CountDownLatch(1);
        Set<String> requests = new TreeSet<>();
        // Requests go into a TreeSet as strings, so the check ignores arrival order and repeats.
        // Message 63 is written as arg1-arg2, as in "63 1-1", and message 231 as arg1 then obj.
        vend.setOnVendListener(msg -> {
            synchronized (requests) {
                if (msg.what == 63 || msg.what == 231) {
                    requests.add(msg.what + " " + msg.arg1 + (msg.what == 63 ? "-" + msg.arg2 : " " + msg.obj));
                }
            }
            // Message 220 counts down outside the lock; it opens the wait that follows.
            if (msg.what == 220) {
                started.countDown();
            }
        }, false);
        vend.init(RuntimeEnvironment.getApplication());
        vend.startWorkThread();
        // Fails if the work thread does not report 220 within 10 s.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        ActivityController<MainTest> controller = Robolectric.buildActivity(MainTest.class).setup();
        MainTest screen = controller.get();
        // Six buttons are clicked, and each should add one entry: three of 63 and three of 231.
        for (int id : new int[] {R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot11, R.id.slot21, R.id.slot31}) {
            screen.findViewById(id).performClick();
        }
        // Polls for up to 50 × 100 ms = 5 s, stopping early once all six distinct requests are in.
        for (int i = 0; i < 50 && requests.size() < 6; i++) {
            Thread.sleep(100);
        }
        synchronized (requests) {
            assertEquals(new TreeSet<>(Arrays.asList("63 1-1", "63 2-2", "63 3-3",
                    "231 1 A|0.1|1811020095201811150126888", "231 2 B|0.1|1811020095201811150126888",
                    "231 3 C|0.1|1811020095201811150126888")), requests);
        }
        // unlicensed: only status queries (command 00) reach the board, no report comes back
        shadowOf(Looper.getMainLooper()).idle();
        // Byte 2 of each recorded frame is the command byte, and every frame must carry 0.
        for (byte[] frame : board.frames()) {
            assertEquals(0, frame[2]);
        }
        assertEquals(0, ShadowToast.shownToastCount());

        // UI message 338 with 2 in its fourth argument is posted to the main looper, so idling is
        // needed before the toast shows.
        vend.sendMsgToUI(338, 1, -1, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slot testing success", ShadowToast.getTextOfLatestToast());
        // No idle comes between these calls and the checks, so the toast is already shown when
        // handleCommunicationMessage returns. Message 182 gives the failure text and 130 with a
        // MsgTrade gives the success text.
        vend.handleCommunicationMessage(Message.obtain(null, 182, 1, 0, 3));
        assertEquals("Shipment Failed", ShadowToast.getTextOfLatestToast());
        vend.handleCommunicationMessage(Message.obtain(null, 130, 1, 2, new MsgTrade(1, 0, "T1", "0.1")));
        assertEquals("Shipment Successful", ShadowToast.getTextOfLatestToast());

        // a good ship on MdbPay's drive thread, as a licensed one runs: its results toast "Shipping"
        // and "Shipment Successful", and UI 16 carries its stage (2)
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The thread named "MdbPayDrive" is taken to be a HandlerThread. Posting to its looper
            // runs sendCabinetOn on that thread, as a licensed ship would.
            if ("MdbPayDrive".equals(t.getName())) {
                new Handler(((HandlerThread) t).getLooper()).post(() ->
                        DriveController.getInstance().sendCabinetOn(1, 1, 1, (byte) 0, "A", "T1"));
            }
        }
        // Three toasts came before, so this waits for three more. It uses up to 100 rounds, each
        // with 50 ms of main-looper time and 50 ms of real time for the drive thread.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(ShadowToast.showedToast("Shipping success"));

        // Once the screen is destroyed, the same kinds of messages must add no toast, and the
        // count stays at 6.
        controller.pause().stop().destroy();
        vend.handleCommunicationMessage(Message.obtain(null, 182, 1, 0, 2));
        vend.sendMsgToUI(338, 1, -1, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ShadowToast.shownToastCount());
        // Clears the engine singleton's listener, thread and port, which outlive this test.
        vend.setOnVendListener(null, false);
        vend.stopWorkThread();
        SerialPort.attach("/dev/ttyS1", null);
    }
}
