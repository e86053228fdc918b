package com.tallanor.springboard.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnShareUseData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * DriveController's ship sequence below the licence gate (called directly, as MdbPay does once
 * licensed) against the drive board stand-in: probe 0x10, then the ship frame 0x40 once the board
 * has the slot; a board answering the probe with other than 01 fails the ship.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveControllerShipTest
{
    /**
     * Each result is copied with Message.obtain because the looper recycles the original once
     * handleMessage returns.
     */
    private final LinkedBlockingQueue<Message> results = new LinkedBlockingQueue<>();

    @Test
    public void shipProbesThenShipsAndFailsWhenTheBoardLacksTheSlot() throws Exception
    {
        TcnShareUseData.getInstance().init(RuntimeEnvironment.getApplication());
        DriveBoardStandIn board = new DriveBoardStandIn(60, 0, 1);
        SerialPort.attach(TcnShareUseData.getInstance().getBoardSerPortFirst(), board);
        HandlerThread dispatch = new HandlerThread("dispatch");
        dispatch.start();
        // Results go to a handler on its own thread, so they are queued while the test idles the
        // main looper.
        MdbPay.getInstance().init(BoardConfig.BOARD_TYPES[1], BoardConfig.BOARD_TYPES[0], BoardConfig.BOARD_TYPES[0],
                BoardConfig.BOARD_TYPES[0], "0|1", "", "", "", new Handler(dispatch.getLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        results.add(Message.obtain(msg));
                    }
                });

        // slot 105: group 1 of the first port, address 5; pay method "A" reports as 130
        ship(105);
        // A good ship reports stage 1 and then stage 2; a failed one reports stage 1 and then
        // stage 3.
        assertStage(105, 1);
        assertStage(105, 2);
        List<byte[]> frames = board.frames();
        // The last two frames are the probe and the ship frame: byte 2 is the command, byte 3 the
        // board group and byte 4 the address.
        byte[] probe = frames.get(frames.size() - 2);
        byte[] vend = frames.get(frames.size() - 1);
        assertArrayEquals(new byte[] {0x10, 0x01, 0x05, 0x0C}, new byte[] {probe[2], probe[3], probe[4], probe[5]});
        assertArrayEquals(new byte[] {0x40, 0x01, 0x05}, new byte[] {vend[2], vend[3], vend[4]});

        // From here the board answers the probe for group 1, address 6 with other than 01.
        board.setSlotFaulty(1, 6, true);
        // Frames already sent are counted, so only the frames for slot 106 are checked for a ship
        // frame.
        int sent = board.frames().size();
        ship(106);
        assertStage(106, 1);
        Message failed = assertStage(106, 3);
        assertTrue(((DriveCommand) failed.obj).getErrCode() > 0);
        frames = board.frames();
        for (byte[] frame : frames.subList(sent, frames.size()))
        {
            assertTrue("no ship frame for a slot the board lacks", frame[2] != 0x40);
        }

        // a jammed motor: the board answers the ship frame, and the test's, with 01 (motor fault)
        board.setSlotJammed(1, 7);
        ship(107);
        assertStage(107, 1);
        assertStage(107, 3);
        // The ship test on the jammed slot reports the same stages, 1 and then 3.
        onDriveThread(() -> DriveController.getInstance().sendCabinetOnTest(1, 107, 7, (byte) 1));
        assertStage(107, 1);
        assertStage(107, 3);
        dispatch.quit();
    }

    /** A config frame asked for while the line is busy is queued and still goes out as asked. */
    @Test
    public void queuedConfigKeepsItsParameters() throws Exception
    {
        DriveBoardStandIn board = start(new DriveBoardStandIn(60, 0), "0");
        onDriveThread(() -> {
            DriveController.getInstance().sendQueryAddress(1, (byte) 0);
            DriveController.getInstance().sendSetConfigOne(1, 2, 7, (byte) 0);
        });
        byte[] config = null;
        for (int i = 0; i < 300 && config == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            for (byte[] frame : board.frames())
            {
                config = (frame[2] == 0x30) ? frame : config;
            }
        }
        // The 2 and 7 given to sendSetConfigOne still arrive in bytes 4 and 5, although the frame
        // waited behind the address query.
        assertArrayEquals(new byte[] {0x00, 0x02, 0x07, 0x01}, new byte[] {config[3], config[4], config[5], config[6]});
    }

    /** The board scan, as startVend runs it once licensed: a board no group lists becomes a group. */
    @Test
    public void scannedBoardBecomesAGroup() throws Exception
    {
        start(new DriveBoardStandIn(60, 0, 1), "0");
        onDriveThread(() -> DriveController.getInstance().sendQueryBasic(1, (byte) 0));
        // The same list object is polled for a second entry, and the scanned board is the last
        // entry, with board group 1.
        List<GroupInfo> groups = GroupManager.getInstance().getGroups();
        for (int i = 0; i < 300 && groups.size() < 2; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(1, groups.get(groups.size() - 1).getBoardGrpNo());
    }

    /** A close asked for while the line is busy is queued and goes out once the line is free. */
    @Test
    public void queuedCloseGoesOut() throws Exception
    {
        DriveBoardStandIn board = start(new DriveBoardStandIn(60, 0, 1), "0|1");
        onDriveThread(() -> {
            DriveController.getInstance().sendQueryAddress(1, (byte) 0);
            // Slot 105 sits at address 5, so the close frame carries 0x50 + 5 = 0x55.
            DriveController.getInstance().sendCabinetOff(1, 105, 5, (byte) 1);
        });
        // the close frame: the address plus 0x50
        waitForFrame(board, 0x40, 0x55);
    }

    /** An all-slots query in control mode that no board answers gives up after three probes. */
    @Test
    public void unansweredControlQueryGivesUp() throws Exception
    {
        DriveBoardStandIn board = start(new DriveBoardStandIn(60, 0), "0");
        // board group 1 is not on the line; a probe every 10 s, given up at the fourth check
        onDriveThread(() -> DriveController.getInstance().sendQueryAllSlots(false, true, 1, 101, 1, (byte) 1));
        // 900 rounds of 50 ms give 45 s of clock, which covers probes at 0, 10 and 20 s and the
        // give-up at the fourth check, so exactly 3 probes are expected.
        for (int i = 0; i < 900; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(3, countFrames(board, 0x10, 1));
    }

    /**
     * The drive and its writer outlive each test, but Robolectric empties every looper after it: the
     * line is let go quiet first, so that no answer still queued is lost and the next test finds the
     * line free.
     */
    @After
    public void letTheLineGoQuiet() throws Exception
    {
        // The line must be idle for ten checks in a row; a busy check resets the count. At most
        // 1000 rounds run.
        for (int quiet = 0, i = 0; quiet < 10 && i < 1000; i++)
        {
            quiet = DriveController.getInstance().isLinkBusy() ? 0 : quiet + 1;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void waitForFrame(DriveBoardStandIn board, int cmd, int addr) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            for (byte[] frame : board.frames())
            {
                // The command byte is masked so that command values of 0x80 and above compare as
                // unsigned.
                if ((frame[2] & 0xFF) == cmd && frame[4] == addr)
                {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // This always fails, with the message, once 300 rounds pass without the frame.
        assertNotNull("no frame " + cmd + " to address " + addr, null);
    }

    private static int countFrames(DriveBoardStandIn board, int cmd, int boardGroup)
    {
        int n = 0;
        for (byte[] frame : board.frames())
        {
            n += ((frame[2] & 0xFF) == cmd && frame[3] == boardGroup) ? 1 : 0;
        }
        return n;
    }

    /** The board behind the first port, and MdbPay started with the given groups on it. */
    private static DriveBoardStandIn start(DriveBoardStandIn board, String groups)
    {
        TcnShareUseData.getInstance().init(RuntimeEnvironment.getApplication());
        SerialPort.attach(TcnShareUseData.getInstance().getBoardSerPortFirst(), board);
        MdbPay.getInstance().init(BoardConfig.BOARD_TYPES[1], BoardConfig.BOARD_TYPES[0], BoardConfig.BOARD_TYPES[0],
                BoardConfig.BOARD_TYPES[0], groups, "", "", "", null);
        return board;
    }

    private void ship(final int slotNo)
    {
        // The address is the slot number modulo 100, so 105 gives 5.
        onDriveThread(() -> DriveController.getInstance().sendCabinetOn(1, slotNo, slotNo % 100, (byte) 1, "A", "T" + slotNo));
    }

    /** On the drive thread, where MdbPay calls DriveController. */
    private static void onDriveThread(Runnable job)
    {
        // The job is posted to the thread named "MdbPayDrive", so DriveController runs on the
        // thread MdbPay uses. If no such thread exists, the job is dropped.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if ("MdbPayDrive".equals(t.getName()))
            {
                new Handler(((HandlerThread) t).getLooper()).post(job);
            }
        }
    }

    /**
     * Lets the clock run (the drive's delayed messages and timeouts) until the next ship or test
     * result.
     */
    private Message assertStage(int slotNo, int stage) throws Exception
    {
        for (int i = 0; i < 1000; i++)
        {
            Message msg = results.poll();
            if (msg == null)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            else if (msg.what == 130 || msg.what == 182)
            {
                assertEquals(slotNo, msg.arg1);
                assertEquals(stage, (msg.what == 130) ? msg.arg2 : msg.obj);
                return msg;
            }
        }
        // This always fails once 1000 rounds pass without a result.
        assertNotNull("no ship result", null);
        return null;
    }
}
