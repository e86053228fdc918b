package com.tallanor.springboard.display;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest
{
    private static final String DISPLAY_PATH = "/dev/ttyS8";

    @After
    public void tearDown()
    {
        // This runs even when the test fails before its own stop, so the work thread never
        // outlives the test.
        TcnVendIF.getInstance().stopWorkThread();
        SerialPort.attach(DISPLAY_PATH, null);
    }

    @Test
    public void noticeRequestedThroughTheFacadeReachesTheDigitDisplay()
    {
        Application app = RuntimeEnvironment.getApplication();
        DigitDisplayStandIn display = new DigitDisplayStandIn();
        SerialPort.attach(DISPLAY_PATH, display);
        TcnVendIF.getInstance().init(app);
        TcnShareUseData.getInstance().setBoardSerPortDgtDsp(DISPLAY_PATH);
        // keeps the drive off any real /dev/ttyS1 of the machine
        TcnShareUseData.getInstance().setBoardSerPortFirst(new File(System.getProperty("java.io.tmpdir"), "ttyS1-absent").getPath());
        TcnVendIF.getInstance().startWorkThread();
        // Waits for the control side's start-up log line, so the display request goes to an engine
        // that is already running.
        waitFor(() -> hasLog("VendControl", "initialize 1 key"));

        TcnVendIF.getInstance().reqCmdDisplay(3, "88");

        // The engine writes the display on its own thread, so the text is polled until it appears
        // rather than read at once.
        waitFor(() -> display.getText() != null);
        assertEquals("88", display.getText());
        assertEquals(1, display.getKind());
        assertEquals(3, display.getNumber());

        // stopWorkThread closes the display's port with the others
        TcnVendIF.getInstance().stopWorkThread();
        // This call goes straight to DisplayManager, below the facade. The text stays 88 because
        // the port is already closed.
        DisplayManager.getInstance().show(4, "77");
        assertEquals("88", display.getText());
    }

    private static boolean hasLog(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition)
    {
        // The deadline is 10 s of real time, checked every 20 ms. The main looper is never idled
        // here, so only other threads can make the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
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
