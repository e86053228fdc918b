/*
 * Sends TcnVendIF requests to a drive board object attached at the configured first board port.
 * The engine is started fresh before each test and stopped after it. Events from the registered
 * listener collect in events, and codes from the vend listener collect in vendCodes. The board
 * keeps every frame it received, and countFrames counts them by the command byte at index 2. The
 * tests cover refused requests while unlicensed, a reset and its 345 reply, stopping the engine
 * mid-answer, a file-name helper and temperature settings.
 */
package com.tallanor.springboard.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.R;
import com.tallanor.springboard.drive.DriveBoardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * TcnVendIF's requests through the started engine (VendControl, MdbPay, DriveController) to the
 * drive board stand-in on the default port, one spring board of group 0. Unlicensed throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class TcnVendIFRequestTest
{
    private final TcnVendIF vend = TcnVendIF.getInstance();
    private final DriveBoardStandIn board = new DriveBoardStandIn(60, 0);
    private final List<VendEventInfo> events = new CopyOnWriteArrayList<>();
    /**
     * Held in a field so stopEngine unregisters the same reference it registered.
     */
    private final TcnVendIF.VendEventListener listener = events::add;
    private final List<Integer> vendCodes = new CopyOnWriteArrayList<>();
    private String port;

    @Before
    public void startEngine()
    {
        vend.init(RuntimeEnvironment.getApplication());
        // The port is read from settings after init, so the board sits on the path the engine
        // opens.
        port = TcnShareUseData.getInstance().getBoardSerPortFirst();
        SerialPort.attach(port, board);
        vend.registerListener(listener);
        vend.setOnVendListener(msg -> vendCodes.add(msg.what), false);
        vend.startWorkThread();
        // MdbPay's door poll reaching the board shows the engine is up
        waitFor(() -> !board.frames().isEmpty());
    }

    @After
    public void stopEngine()
    {
        // Both listeners are cleared before the thread stops, and the board is detached last.
        vend.setOnVendListener(null, false);
        vend.unregisterListener(listener);
        vend.stopWorkThread();
        SerialPort.attach(port, null);
    }

    @Test
    public void unlicensedShipIsRefusedTwiceAndSelectionAnswers190()
    {
        // a request without a trade number is one too (it gets a new number once licensed)
        vend.reqShip(1, "A", "0.1", "");
        vend.reqShip(1, "A", "0.1", "T1");
        // the second is held 2 s behind the first (231 re-posted), then refused as well
        waitFor(() -> count(vendCodes, 231) >= 3);

        vend.reqSelectSlotNo(1);
        // Without a licence, selecting a slot answers with event 190 and a message in lParam4.
        waitFor(() -> find(190) != null);
        assertEquals("请先授权！", find(190).m_lParam4);

        for (byte[] frame : board.frames())
        {
            // Index 2 is the command byte, and only 0x00 frames may appear.
            assertTrue("no probe or ship frame reaches the board", frame[2] == 0x00);
        }
        for (VendEventInfo e : events)
        {
            // Event ids 15 to 17 must not appear at all.
            assertTrue("no ship event", e.m_iEventID < 15 || e.m_iEventID > 17);
        }
    }

    @Test
    public void resetReachesTheBoardAndItsReplyComesBackAs345()
    {
        vend.reqReset(0);
        waitFor(() -> find(345) != null);
        VendEventInfo reset = find(345);
        assertEquals(0, reset.m_lParam1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.board_drive_errcode_normal), reset.m_lParam4);
        // Exactly one 0x30 frame, the one sent for the reset.
        assertEquals(1, countFrames(0x30));
    }

    /** The engine stopped while it words the board's answer still hands that answer to the UI. */
    @Test
    public void stopDuringAnAnswerStillDeliversIt()
    {
        AtomicBoolean stopped = new AtomicBoolean();
        // ShadowLog.stream receives the log lines. This one stops the engine on the first line of
        // the error-code wording, and getAndSet makes sure that happens only once.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream())
        {
            @Override
            public void println(String line)
            {
                if (line.contains("getErrCodeMessageSpring() errCode") && !stopped.getAndSet(true))
                {
                    // Runs on whichever thread wrote the log line, in the middle of building the
                    // answer.
                    vend.stopWorkThread();
                }
            }
        };
        vend.reqReset(0);
        waitFor(() -> find(345) != null);
        // Reset to null so later tests do not write through this hook.
        ShadowLog.stream = null;
        assertTrue(stopped.get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.board_drive_errcode_normal), find(345).m_lParam4);
    }

    @Test
    public void fileNameWithoutSuffixOfANameWithoutADotIsTheWholeName()
    {
        // With false, a name that has no dot comes back whole, without its directory.
        assertEquals("update", vend.getFileName(false, "/sdcard/update"));
    }

    @Test
    public void temperatureControlReadsBackWhatWasSet()
    {
        vend.reqTemperControlSpring(0, "COOL", 5, 8, 20);
        assertEquals(0, vend.getTempControl());
        assertEquals(5, vend.getTempControlTemp());
        assertEquals(8, vend.getTempControlStartTime());
        assertEquals(20, vend.getTempControlEndTime());

        // closing keeps the temperature and times; the board acknowledges it as 373
        vend.reqTemperControlSpring(0, "OFF", -1, -1, -1);
        // After "OFF" the mode reads 2 while the temperature 5 is kept.
        assertEquals(2, vend.getTempControl());
        assertEquals(5, vend.getTempControlTemp());
        waitFor(() -> find(373) != null);
        assertEquals(0, find(373).m_lParam1);
        // Two 0x30 frames in total, one for each temperature request.
        assertEquals(2, countFrames(0x30));

        vend.setTemperature("4|6");
        // setTemperature's string comes back unchanged from getTemp.
        assertEquals("4|6", vend.getTemp());
    }

    private VendEventInfo find(int id)
    {
        for (VendEventInfo e : events)
        {
            if (e.m_iEventID == id)
            {
                return e;
            }
        }
        return null;
    }

    private static int count(List<Integer> codes, int code)
    {
        int n = 0;
        for (int c : codes)
        {
            n += (c == code) ? 1 : 0;
        }
        return n;
    }

    private int countFrames(int cmd)
    {
        int n = 0;
        for (byte[] frame : board.frames())
        {
            // & 0xFF turns the signed byte into 0–255, so command values from 0x80 up compare
            // correctly.
            n += ((frame[2] & 0xFF) == cmd) ? 1 : 0;
        }
        return n;
    }

    /**
     * Runs the main looper (UI events) and the clock of delayed messages, at the pace of real time,
     * until the condition holds, up to 10 s.
     */
    private static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Each round advances the looper clock by 20 ms, so a post delayed 2 s runs after
            // about 100 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
