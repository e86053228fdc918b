/*
 * Opens up to six serial ports named in the settings and keeps each one in a fixed slot of the
 * ports and outputs arrays: board ports 1-4, the MDB port and the digit display. Opening a slot
 * first closes whatever the slot held. For every slot except the digit display, it then starts a
 * daemon reader thread that posts each chunk it reads to the board handler, or to the MDB handler
 * for the MDB slot. Writes fetch the slot's stream under the instance lock and throw IOException
 * if the port is closed. Open failures are logged and, except for the digit display, sent to the
 * matching handler as an empty message.
 */
package android_serialport_api;

import android.content.Context;
import android.os.Handler;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.engine.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Opens the serial ports the settings name, reads each open port on its own thread and hands what
 * it reads to the handler set for it: what 70/74/75/76 for board ports 1-4, 80 for MDB, arg1 the
 * count, obj the bytes. A port that cannot be opened is reported to that handler as what 102
 * (configuration: no path or no valid baud rate), 103 (no access to the device) or 104 (other).
 */
public class SerialPortController
{
    private static final String TAG = "SerialPortController";

    /**
     * Slot indexes: 0-3 hold board ports 1-4, 4 the MDB port and 5 the digit display. READ_WHAT
     * has no entry for 5, so only slots 0-4 are read.
     */
    private static final int MDB = 4;
    private static final int DGT_DSP = 5;
    private static final int[] READ_WHAT = {70, 74, 75, 76, 80};

    private static SerialPortController instance;

    private final SerialPort[] ports = new SerialPort[6];
    private final OutputStream[] outputs = new OutputStream[6];
    /**
     * These are volatile because reader threads read them for each chunk, so a handler set after a
     * port opened is used from the next read on.
     */
    private volatile Handler handler;
    private volatile Handler handlerMDB;
    private SerialPortFinder finder;

    public static synchronized SerialPortController getInstance()
    {
        if (instance == null)
        {
            instance = new SerialPortController();
        }
        return instance;
    }

    public void init(Context context)
    {
        // Until init runs, getSerialPortFinder returns null.
        finder = new SerialPortFinder();
    }

    public SerialPortFinder getSerialPortFinder()
    {
        return finder;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void setHandlerMDB(Handler handler)
    {
        this.handlerMDB = handler;
    }

    /** Opens board port 1 from the settings the keys name, and ports 2-4 where a path is set. */
    public void openSerialPort(int boardType, String deviceKey, String baudKey)
    {
        TcnShareUseData settings = TcnShareUseData.getInstance();
        String baud = setting(baudKey);
        Logger2.getInstance().logInfo(TAG, "openSerialPort boardType: " + boardType);
        // Ports 2-4 reuse the first port's baud rate; boardType is only logged.
        open(0, setting(deviceKey), baud);
        String[] others = {settings.getBoardSerPortSecond(), settings.getBoardSerPortThird(),
                settings.getBoardSerPortFourth()};
        for (int i = 0; i < others.length; i++)
        {
            if (others[i] != null && !others[i].isEmpty())
            {
                open(i + 1, others[i], baud);
            }
        }
    }

    public void openSerialPortMDB(String deviceKey, String baudKey)
    {
        open(MDB, setting(deviceKey), setting(baudKey));
    }

    /** The digit display's port; nothing is read from it. */
    public void openSerialPortDgtDsp()
    {
        open(DGT_DSP, TcnShareUseData.getInstance().getBoardSerPortDgtDsp(), setting("MAINBAUDRATE"));
    }

    public void writeDataImmediately(byte[] data) throws IOException
    {
        write(0, data);
    }

    public void writeDataImmediatelyNew(byte[] data) throws IOException
    {
        write(1, data);
    }

    public void writeDataImmediatelyThird(byte[] data) throws IOException
    {
        write(2, data);
    }

    public void writeDataImmediatelyFourth(byte[] data) throws IOException
    {
        write(3, data);
    }

    public void writeDataImmediatelyMDB(byte[] data) throws IOException
    {
        write(MDB, data);
    }

    public void writeDataDgtDsp(byte[] data) throws IOException
    {
        write(DGT_DSP, data);
    }

    public void closeSerialPort()
    {
        close(0);
    }

    public void closeSerialPortNew()
    {
        close(1);
    }

    public void closeSerialPortThird()
    {
        close(2);
    }

    public void closeSerialPortFourth()
    {
        close(3);
    }

    public void closeSerialPortMDB()
    {
        close(MDB);
    }

    public void closeSerialPortDgtDsp()
    {
        close(DGT_DSP);
    }

    private static String setting(String key)
    {
        TcnShareUseData settings = TcnShareUseData.getInstance();
        if ("MAINDEVICE".equals(key))
        {
            return settings.getBoardSerPortFirst();
        }
        if ("MAINBAUDRATE".equals(key))
        {
            return settings.getBoardBaudRate();
        }
        if ("DEVICEMDB".equals(key))
        {
            return settings.getBoardSerPortMDB();
        }
        if ("MDBBAUDRATE".equals(key))
        {
            return settings.getMdbBaudRate();
        }
        // Any other key gives null, which open reports as error 102 (no path).
        return null;
    }

    private synchronized void open(final int index, String path, String baud)
    {
        // Closing first releases a port already open in this slot, so a second open does not leave
        // the old port and its stream behind. close takes the same lock, which Java locks allow
        // re-entering.
        close(index);
        int rate = -1;
        try
        {
            // A null baud (NullPointerException) or non-numeric text leaves rate at -1. For
            // example, " 9600 " trims to 9600, while "abc" stays -1 and is reported as 102.
            rate = Integer.parseInt(baud.trim());
        }
        catch (RuntimeException e)
        {
            // no baud rate set
        }
        int error;
        try
        {
            if (path == null || path.isEmpty() || rate <= 0)
            {
                throw new IllegalArgumentException("path " + path + " baud " + baud);
            }
            ports[index] = new SerialPort(new File(path), rate, 0);
            outputs[index] = ports[index].getOutputStream();
            // Slot 5, the digit display, gets no reader thread.
            if (index < READ_WHAT.length)
            {
                startReader(index, ports[index].getInputStream());
            }
            return;
        }
        catch (IllegalArgumentException e)
        {
            error = 102;
        }
        catch (SecurityException e)
        {
            error = 103;
        }
        catch (IOException e)
        {
            error = 104;
        }
        Logger2.getInstance().logError(TAG, "open port " + (index + 1) + " " + path + " error " + error);
        // MDB failures go to the MDB handler and board port failures to the board handler; digit
        // display failures are only logged.
        Handler h = index == MDB ? handlerMDB : handler;
        if (h != null && index != DGT_DSP)
        {
            h.sendEmptyMessage(error);
        }
    }

    private void startReader(final int index, final InputStream in)
    {
        Thread reader = new Thread("SerialRead" + (index + 1))
        {
            @Override
            public void run()
            {
                byte[] buffer = new byte[512];
                try
                {
                    int n;
                    // The loop ends when read returns -1 or throws, as happens when close shuts
                    // the port; a read of zero bytes posts nothing.
                    while ((n = in.read(buffer)) >= 0)
                    {
                        Handler h = index == MDB ? handlerMDB : handler;
                        if (n > 0 && h != null)
                        {
                            // The buffer is reused by the next read, so the message carries a copy
                            // of just the n bytes read. For example, 7 bytes on port 2 post what
                            // 74 with arg1 7.
                            h.obtainMessage(READ_WHAT[index], n, 0, Arrays.copyOf(buffer, n)).sendToTarget();
                        }
                    }
                }
                catch (IOException e)
                {
                    // port closed
                }
            }
        };
        // As a daemon, a reader blocked in read does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void write(int index, byte[] data) throws IOException
    {
        OutputStream out;
        // Only fetching the stream is locked, so a slow write does not hold up open or close.
        synchronized (this)
        {
            out = outputs[index];
        }
        if (out == null)
        {
            throw new IOException("port " + (index + 1) + " is not open");
        }
        out.write(data);
        out.flush();
    }

    private synchronized void close(int index)
    {
        if (ports[index] != null)
        {
            ports[index].close();
            // Clearing both slots makes later writes to this port throw IOException until it is
            // opened again.
            ports[index] = null;
            outputs[index] = null;
        }
    }
}
