package com.tallanor.springboard.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine started as the app starts it (TcnVendIF.init, startWorkThread, default settings) with
 * the drive board stand-in on the first port, unlicensed: MdbPay lists the configured group, board
 * commands and queries reach the board and their answers the listeners, the door is read from the
 * board, and a ship request sends nothing to the board.
 */
@RunWith(RobolectricTestRunner.class)
public class MdbPayTest
{
    /**
     * The listener adds from the engine's thread while await iterates and removes, so a
     * copy-on-write list is used.
     */
    private final List<VendEventInfo> events = new CopyOnWriteArrayList<>();

    @Test
    public void startedEngineAnswersFromTheBoardAndShipsNothingUnlicensed() throws Exception
    {
        TcnVendIF.getInstance().init(RuntimeEnvironment.getApplication());
        DriveBoardStandIn board = new DriveBoardStandIn(60, 0);
        SerialPort.attach(TcnShareUseData.getInstance().getBoardSerPortFirst(), board);
        TcnVendIF.VendEventListener listener = events::add;
        TcnVendIF.getInstance().registerListener(listener);
        TcnVendIF.getInstance().startWorkThread();

        // the board's first status answer: door closed (371, lP1 2), and again with the next, so a
        // screen that comes back to the front learns it; then the door opens
        assertEquals(2, await(371).m_lParam1);
        // Each awaited event is removed when it is taken, so this second await needs a second 371
        // event.
        assertEquals(2, await(371).m_lParam1);
        board.setDoorOpen(true);
        assertEquals(1, await(371).m_lParam1);
        // One group, from the default group setting, is listed.
        List<GroupInfo> groups = TcnVendIF.getInstance().getGroupListAll();
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).getSerGrpNo());
        assertEquals(0, groups.get(0).getBoardGrpNo());
        assertEquals(5, groups.get(0).getBoardType());

        // reset: a config frame (0x30) to board group 0, answered: 345 with error code 0
        TcnVendIF.getInstance().reqReset(0);
        assertEquals(0, await(345).m_lParam1);
        // The reset's frame is taken as the last one the board received.
        byte[] reset = board.frames().get(board.frames().size() - 1);
        assertEquals(0x30, reset[2]);
        assertEquals(0, reset[3]);

        // slot 1 is on the board: 430 (slot 1, 0)
        TcnVendIF.getInstance().reqQuerySlotStatus(1);
        VendEventInfo status = await(430);
        assertEquals(1, status.m_lParam1);
        assertEquals(0, status.m_lParam2);

        // Only frames sent after the ship request are checked. Every one of them must carry
        // command 0x00.
        int sent = board.frames().size();
        TcnVendIF.getInstance().reqShip(1, "A", "0.1", "T1");
        // The clock runs 1.5 s so a ship frame, if any, would have time to go out.
        runClock(1500);
        List<byte[]> frames = board.frames();
        for (byte[] frame : frames.subList(sent, frames.size()))
        {
            assertTrue("nothing ships unlicensed", frame[2] == 0x00);
        }
        TcnVendIF.getInstance().unregisterListener(listener);
        TcnVendIF.getInstance().stopWorkThread();
    }

    private VendEventInfo await(int eventId) throws Exception
    {
        for (int i = 0; i < 1000; i++)
        {
            for (VendEventInfo e : events)
            {
                if (e.m_iEventID == eventId)
                {
                    // Removing an item during the iteration is allowed on a copy-on-write list,
                    // because the loop walks a snapshot.
                    events.remove(e);
                    return e;
                }
            }
            // The clock runs 10 ms per round, up to 1000 rounds.
            runClock(10);
        }
        throw new AssertionError("no event " + eventId);
    }

    /** Lets the engine's clock run with real time: its delayed messages and timeouts. */
    private static void runClock(long millis) throws Exception
    {
        for (long t = 0; t < millis; t += 10)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
