package com.tallanor.springboard.drive2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortController;

import com.google.gson.JsonObject;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Stand5inchDriveTest
{
    private static final String MDB_PATH = "/dev/ttyMDB5";

    // one board behind the port for every start of the drive
    private static final MdbBoardStandIn board = new MdbBoardStandIn();
    private final Stand5inchDrive drive = Stand5inchDrive.getInstance();
    private final List<String> shipTestStages = new CopyOnWriteArrayList<>();
    private final List<Integer> updateStarts = new CopyOnWriteArrayList<>();
    private final List<VendEventInfo> ui = new CopyOnWriteArrayList<>();
    private final TcnVendIF.VendEventListener uiListener = ui::add;
    private volatile boolean engineUp;

    @Before
    public void startEngine()
    {
        SerialPort.attach(MDB_PATH, board);
        TcnVendIF.getInstance().init(RuntimeEnvironment.getApplication());
        TcnShareUseData.getInstance().setBoardSerPortMDB(MDB_PATH);
        TcnShareUseData.getInstance().setMdbBoardType(256);
        // the engine posts 220 once it has started its drives
        TcnVendIF.getInstance().setOnVendListener(msg -> engineUp |= 220 == msg.what, false);
        // the drive's results as the engine receives them: ship test (182, obj = stage) and
        // update start (491, arg1 1 started, 0 not)
        TcnVendIF.getInstance().setOnCommunicationListener(msg ->
        {
            if (182 == msg.what)
            {
                shipTestStages.add(msg.arg1 + ":" + msg.obj);
            }
            else if (491 == msg.what)
            {
                updateStarts.add(msg.arg1);
            }
        });
        // The flags are cleared before the start, so the wait below sees only this start's query,
        // time sync and page.
        drive.queryReady = drive.timeSynced = drive.pageReady = false;
        TcnVendIF.getInstance().registerListener(uiListener);
        TcnVendIF.getInstance().startWorkThread();
        waitFor(() -> engineUp);
        // the drive queries the board from 1 s after it starts, then syncs the time and shows its key page
        waitFor(() -> drive.queryReady && drive.timeSynced && drive.pageReady);
    }

    @After
    public void tearDown()
    {
        TcnVendIF.getInstance().setOnVendListener(null, false);
        TcnVendIF.getInstance().setOnCommunicationListener(null);
        TcnVendIF.getInstance().unregisterListener(uiListener);
        TcnVendIF.getInstance().stopWorkThread();
        SerialPort.attach(MDB_PATH, null);
    }

    @Test
    public void boardAnswersAStatusQueryAndAcknowledgesScreenPagesSentAsJson()
    {
        // The flag is cleared before the query, so the wait sees only this answer.
        drive.queryReady = false;
        drive.sendQueryCmd(0, 0);
        waitFor(() -> drive.queryReady);
        assertTrue(drive.isCardReaderReady() && drive.isCoinReady() && drive.isBillReady());

        drive.pageReady = false;
        drive.sendPayPage(6, "3.05", "60.68", "QR-6");
        // Both the drive's acknowledgement and the board's screen 162 at PAGE 5 are awaited.
        waitFor(() -> drive.pageReady && 5 == board.getScreen(162).get("PAGE").getAsInt());
        JsonObject page = board.getScreen(162);
        assertEquals(6, page.get("SLNUM").getAsInt());
        assertEquals("60.68", page.get("BALANCE").getAsString());
        assertEquals("QR-6", page.get("QRCODE").getAsString());

        drive.pageReady = false;
        drive.sendKeyPage("12");
        waitFor(() -> drive.pageReady && 2 == board.getScreen(162).get("PAGE").getAsInt());
        assertEquals("12", board.getScreen(162).get("KEYNUMS").getAsString());
        // the answered pay page is not sent again over the later key page
        long answered = SystemClock.uptimeMillis();
        // 2.5 s of clock runs after the key page was answered, and the screen must still show the
        // key page.
        waitFor(() -> SystemClock.uptimeMillis() - answered > 2500);
        assertEquals(2, board.getScreen(162).get("PAGE").getAsInt());

        // a page that goes out while the drive reads the answer to the page before: the drive is held
        // at that answer's log line, after it has freed the line, until the later page is on the board
        AtomicBoolean holdNextAnswer = new AtomicBoolean(true);
        BooleanSupplier keyPageShown = () -> board.getScreen(162).toString().contains("\"34\"");
        // Robolectric prints log lines to this stream, so println runs on the logging thread and
        // can hold it there.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream())
        {
            @Override
            public void println(String line)
            {
                // getAndSet(false) holds only the first 162 answer, with a busy wait of up to 5 s
                // of real time.
                if (line.contains("onCommand cmdType: 162") && holdNextAnswer.getAndSet(false))
                {
                    long until = System.currentTimeMillis() + 5000;
                    while (!keyPageShown.getAsBoolean() && System.currentTimeMillis() < until)
                    {
                        Thread.yield();
                    }
                }
            }
        };
        drive.sendPayPage(6, "3.05", "60.68", "QR-6");
        drive.sendKeyPage("34");
        waitFor(() -> !holdNextAnswer.get() && keyPageShown.getAsBoolean());
        // The stream is reset to null so that later log lines no longer go through the hold.
        ShadowLog.stream = null;
        long shown = SystemClock.uptimeMillis();
        waitFor(() -> SystemClock.uptimeMillis() - shown > 2500);
        assertEquals(2, board.getScreen(162).get("PAGE").getAsInt());
    }

    @Test
    public void cardShownOnTheBoardPaysOrIsDeclinedAndAKeyPressedOnItReachesTheUi()
    {
        // each is reported in the board's next status answer (2505)
        drive.reqCardPay(7, "1.50");
        // The card is presented only once the drive is sending the card payment.
        waitFor(() -> drive.cardPaySending);
        assertTrue(board.presentCard(0));
        drive.sendQueryCmd(0, 0);
        assertEquals(7, await(1650).m_lParam1);

        drive.reqCardPay(7, "1.50");
        waitFor(() -> drive.cardPaySending);
        assertTrue(board.presentCard(5));
        drive.sendQueryCmd(0, 0);
        // The declined card reports 5 in m_lParam2 of 1651.
        assertEquals(5, await(1651).m_lParam2);

        board.pressKey("3");
        drive.sendQueryCmd(0, 0);
        // The pressed key reaches the UI as m_lParam4 of 737.
        assertEquals("3", await(737).m_lParam4);
    }

    @Test
    public void shipTestRunsThenSucceedsOnASlotOfTheBoardAndFailsOnAnother()
    {
        // below the licence gate: the drive's own entry, as its screen event (16) calls it
        drive.sendShipTest(0, 5, false);
        waitFor(() -> shipTestStages.size() >= 2);
        assertEquals(Arrays.asList("5:1", "5:2"), shipTestStages);

        drive.sendShipTest(0, 99, false);
        waitFor(() -> shipTestStages.size() >= 4);
        assertEquals(Arrays.asList("99:1", "99:3"), shipTestStages.subList(2, 4));

        // queued behind a ship test that does not end, it is given up: failed
        drive.shipTestState = 1;
        drive.sendShipTest(0, 7, false);
        waitFor(() -> shipTestStages.size() >= 5);
        drive.shipTestState = 0;
        // The queued test reports only stage 3, with no stage 1 before it.
        assertEquals("7:3", shipTestStages.get(4));
    }

    @Test
    public void stopWorkThreadClosesTheMdbPortAndTheNextStartOpensItAgain() throws Exception
    {
        TcnVendIF.getInstance().stopWorkThread();
        try
        {
            // A write on a closed MDB port throws IOException, even for no bytes.
            SerialPortController.getInstance().writeDataImmediatelyMDB(new byte[0]);
            fail("the MDB port is still open");
        }
        catch (IOException expected)
        {
            // closed with the others
        }
        // The engine is started again, so the port must reopen, and tearDown finds a running
        // engine to stop.
        startEngine();
    }

    @Test
    public void firmwareFileOnTheSdCardGoesToTheBoardChunkByChunkAndWithoutOneNothingStarts() throws Exception
    {
        // Byte i holds i cast to byte, so values wrap every 256, which makes misplaced chunks show
        // up.
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++)
        {
            image[i] = (byte) i;
        }
        File file = new File(TcnUtils.getSdCardPath(), "ys_updata_drive_5inch_v2.bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(image);
        }

        // asked for while the board has not yet answered a status query: queued, started once it has
        synchronized (board)
        {
            drive.sendQueryCmd(0, 0);
            drive.requestDriveUpdate(6);
        }
        // 600 bytes fill three 256-byte chunks, 768 bytes in all, and bytes 600 to 767 are padded
        // with 0xFF.
        waitFor(() -> 3 * 256 == board.getFirmware().length && !drive.m_bIsUpdating);

        byte[] expected = Arrays.copyOf(image, 3 * 256);
        Arrays.fill(expected, 600, expected.length, (byte) 0xFF);
        assertArrayEquals(expected, board.getFirmware());

        file.delete();
        // With the file gone, the request reports 0 (not started) and no update runs.
        drive.requestDriveUpdate(6);
        waitFor(() -> 2 == updateStarts.size());
        assertEquals(Arrays.asList(1, 0), updateStarts);
        assertFalse(drive.m_bIsUpdating);
    }

    // the first event the UI received under this id
    private VendEventInfo await(int eventId)
    {
        waitFor(() -> ui.stream().anyMatch(e -> eventId == e.m_iEventID));
        // Events are never removed here, so a repeated id always returns its first event.
        return ui.stream().filter(e -> eventId == e.m_iEventID).findFirst().get();
    }

    // runs the main looper and moves the clock on 20 ms a round until the condition holds
    private static void waitFor(BooleanSupplier condition)
    {
        // Each round idles 20 ms of looper time and sleeps 10 ms of real time, up to 1000 rounds.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }
}
