package com.tallanor.springboard.drive2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android_serialport_api.SerialPort;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Stand5inchDriveTest
{
    private static final String MDB_PATH = "/dev/ttyMDB5";

    // the drive opens its port once for the app's life: one board stays behind it
    private static final MdbBoardStandIn board = new MdbBoardStandIn();
    private final Stand5inchDrive drive = Stand5inchDrive.getInstance();
    private final List<VendEventInfo> events = new CopyOnWriteArrayList<>();
    private final TcnVendIF.VendEventListener listener = events::add;

    @Before
    public void startEngine()
    {
        SerialPort.attach(MDB_PATH, board);
        TcnVendIF.getInstance().init(RuntimeEnvironment.getApplication());
        TcnShareUseData.getInstance().setBoardSerPortMDB(MDB_PATH);
        TcnShareUseData.getInstance().setMdbBoardType(256);
        TcnVendIF.getInstance().registerListener(listener);
        TcnVendIF.getInstance().startWorkThread();
        // the drive queries the board from 1 s after it starts, then syncs the time and shows its key page
        waitFor(() -> drive.queryReady && drive.timeSynced && drive.pageReady);
    }

    @After
    public void tearDown()
    {
        TcnVendIF.getInstance().unregisterListener(listener);
        TcnVendIF.getInstance().stopWorkThread();
        SerialPort.attach(MDB_PATH, null);
    }

    @Test
    public void screenPagesReachTheBoardAsJsonAndAreAcknowledged()
    {
        drive.pageReady = false;
        drive.sendPayPage(6, "3.05", "60.68", "QR-6");
        waitFor(() -> drive.pageReady && 5 == board.getScreen(162).get("PAGE").getAsInt());
        JsonObject page = board.getScreen(162);
        assertEquals(6, page.get("SLNUM").getAsInt());
        assertEquals("60.68", page.get("BALANCE").getAsString());
        assertEquals("QR-6", page.get("QRCODE").getAsString());

        drive.pageReady = false;
        drive.sendKeyPage("12");
        waitFor(() -> drive.pageReady && 2 == board.getScreen(162).get("PAGE").getAsInt());
        assertEquals("12", board.getScreen(162).get("KEYNUMS").getAsString());
    }

    @Test
    public void shipTestOnTheBoardRunsThenSucceeds()
    {
        // below the licence gate: the drive's own entry, as its screen event (16) calls it
        drive.sendShipTest(0, 5, false);

        waitFor(() -> stagesOf(338).size() >= 2);
        assertEquals(Arrays.asList(1L, 2L), stagesOf(338));
        assertEquals(2, drive.shipTestState);
    }

    @Test
    public void firmwareFileOnTheSdCardGoesToTheBoardChunkByChunk() throws Exception
    {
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

        drive.requestDriveUpdate(6);
        waitFor(() -> 3 * 256 == board.getFirmware().length && !drive.m_bIsUpdating);

        byte[] expected = Arrays.copyOf(image, 3 * 256);
        Arrays.fill(expected, 600, expected.length, (byte) 0xFF);
        assertArrayEquals(expected, board.getFirmware());
        file.delete();
    }

    private List<Long> stagesOf(int eventId)
    {
        List<Long> stages = new CopyOnWriteArrayList<>();
        for (VendEventInfo e : events)
        {
            if (e.m_iEventID == eventId)
            {
                stages.add(e.m_lParam3);
            }
        }
        return stages;
    }

    // runs the main looper and moves the clock on 20 ms a round until the condition holds
    private static void waitFor(BooleanSupplier condition)
    {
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
