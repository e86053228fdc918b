// Stand-in for the open-source serial-port library's native class android_serialport_api.SerialPort,
// whose native code cannot load here. A path with a board stand-in attached talks to it in-process;
// any other path is opened as a plain file.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort
{
    private static final Map<String, BoardStandIn> BOARDS = new ConcurrentHashMap<>();
    private static final byte[] EOF = new byte[0];

    private final BoardStandIn board;
    private final LinkedBlockingQueue<byte[]> line = new LinkedBlockingQueue<>();
    private final InputStream input;
    private final OutputStream output;
    private volatile boolean closed;

    /** Puts a board stand-in behind a device path (null takes it away). */
    public static void attach(String path, BoardStandIn board)
    {
        if (board == null)
        {
            BOARDS.remove(path);
        }
        else
        {
            BOARDS.put(path, board);
        }
    }

    /** Paths that have a board stand-in behind them. */
    static String[] attachedPaths()
    {
        return BOARDS.keySet().toArray(new String[0]);
    }

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
    {
        board = BOARDS.get(device.getPath());
        if (board != null)
        {
            input = new LineInput();
            output = new LineOutput();
            board.connect(this);
            return;
        }
        // the library asks for read/write access and refuses the device without it
        if (!device.canRead() || !device.canWrite())
        {
            // Throws at once, unlike the library, which first tries to make the device readable
            // and writable through su before refusing it.
            throw new SecurityException("no read/write access to " + device);
        }
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    public void close()
    {
        if (board != null)
        {
            closed = true;
            line.add(EOF);
            return;
        }
        try
        {
            input.close();
            output.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /** Bytes the board sends to the app. */
    void deliver(byte[] data)
    {
        if (!closed && data != null && data.length > 0)
        {
            line.add(data.clone());
        }
    }

    private class LineInput extends InputStream
    {
        private byte[] chunk = new byte[0];
        private int pos;

        @Override
        public int read() throws IOException
        {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (chunk == EOF)
            {
                return -1;
            }
            if (pos == chunk.length)
            {
                try
                {
                    chunk = line.take();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
                pos = 0;
                if (chunk == EOF)
                {
                    return -1;
                }
            }
            int n = Math.min(len, chunk.length - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    private class LineOutput extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (closed)
            {
                throw new IOException("port closed");
            }
            board.onReceive(Arrays.copyOfRange(b, off, off + len));
        }
    }
}
