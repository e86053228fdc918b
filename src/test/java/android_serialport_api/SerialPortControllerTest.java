/*
 * Drives the SerialPortController singleton against objects attached to a device path with
 * SerialPort.attach, with the first board port in TcnShareUseData pointed at that path. Replies
 * and errors reach a main-looper Handler that copies each Message into received. await runs the
 * main looper until a message with the wanted what turns up. One test starts a SerialWriteThread
 * to check that queued requests are written in order. tearDown closes the port and detaches the
 * path because the controller and settings are singletons shared between tests.
 */
package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.drive.SerialWriteThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SerialPortControllerTest
{
    private static final String BOARD_PATH = "/dev/ttyS7";

    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The looper recycles a Message once handleMessage returns, so a copy is kept.
            received.add(Message.obtain(msg));
        }
    };
    private final SerialPortController controller = SerialPortController.getInstance();
    private final TcnShareUseData settings = TcnShareUseData.getInstance();

    @Before
    public void setUp()
    {
        // Settings get the application context before the controller reads port paths from them.
        settings.init(RuntimeEnvironment.getApplication());
        controller.setHandler(handler);
        // The main and MDB handlers are the same object, so await sees messages from either port.
        controller.setHandlerMDB(handler);
    }

    @After
    public void tearDown()
    {
        controller.closeSerialPort();
        // Attaching null removes the object, so a later test on the same path starts without it.
        SerialPort.attach(BOARD_PATH, null);
    }

    @Test
    public void boardBehindTheFirstPortAnswersOnTheHandlerAsWhat70() throws Exception
    {
        SerialPort.attach(BOARD_PATH, new BoardStandIn()
        {
            @Override
            protected void onReceive(byte[] data)
            {
                // The reply's middle byte is the request length: writing 4 bytes gets {0x02, 4,
                // 0x03} back.
                reply(new byte[] {0x02, (byte) data.length, 0x03});
            }
        });
        settings.setBoardSerPortFirst(BOARD_PATH);

        controller.openSerialPort(51, "MAINDEVICE", "MAINBAUDRATE");
        controller.writeDataImmediately(new byte[] {0x10, 0x20, 0x30, 0x40});

        Message answer = await(70);
        // arg1 carries the reply length (3 here) and obj the reply bytes.
        assertEquals(3, answer.arg1);
        assertArrayEquals(new byte[] {0x02, 4, 0x03}, (byte[]) answer.obj);
    }

    /** Two requests queued together are written each as given, one after the other. */
    @Test
    public void writeThreadWritesEachQueuedRequest() throws Exception
    {
        // A copy-on-write list, because onReceive appends from the port side while this thread
        // reads.
        List<byte[]> written = new CopyOnWriteArrayList<>();
        SerialPort.attach(BOARD_PATH, new BoardStandIn()
        {
            @Override
            protected void onReceive(byte[] data)
            {
                written.add(data.clone());
            }
        });
        settings.setBoardSerPortFirst(BOARD_PATH);
        controller.openSerialPort(51, "MAINDEVICE", "MAINBAUDRATE");
        SerialWriteThread writer = new SerialWriteThread();
        writer.startWriter();
        // Requests are queued only once the writer thread is parked waiting, so both are in place
        // before it runs.
        while (writer.getState() != Thread.State.WAITING)
        {
            Thread.sleep(5);
        }
        // the writer wakes only once both are queued; the silent board lets each time out (100 ms)
        synchronized (writer)
        {
            writer.sendRequest(1, 1, 100L, new byte[] {0x0A}, false);
            writer.sendRequest(1, 2, 100L, new byte[] {0x0B}, false);
        }
        // Polls for up to 5 s; with two 100 ms timeouts, both writes are expected well within
        // that.
        long end = System.currentTimeMillis() + 5000;
        while (written.size() < 2 && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        assertArrayEquals(new byte[] {0x0A}, written.get(0));
        assertArrayEquals(new byte[] {0x0B}, written.get(1));
    }

    @Test
    public void portsThatCannotOpenReachTheHandlerAsSerialErrors() throws Exception
    {
        // a device path with nothing behind it: no access to the device
        settings.setBoardSerPortFirst(new File(System.getProperty("java.io.tmpdir"), "ttyS9-absent").getPath());
        // The failed open is reported to the handler as what 103, and writing afterwards must
        // throw IOException.
        controller.openSerialPort(51, "MAINDEVICE", "MAINBAUDRATE");
        await(103);
        try
        {
            controller.writeDataImmediately(new byte[] {1});
            fail("written to a port that is not open");
        }
        catch (IOException expected)
        {
            // SerialWriteThread clears its busy state on this
        }

        // no MDB path set: a configuration error
        controller.openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
        // Opening MDB with no MDB path set is reported as what 102.
        await(102);
    }

    /**
     * Scans every message received so far, including ones from earlier steps of the same test, and
     * returns the first with the wanted what. idle delivers posted messages to the handler first.
     * After 5 s it throws, giving the count of messages seen.
     */
    private Message await(int what) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received)
            {
                if (m.what == what)
                {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what + " in " + received.size());
    }
}
