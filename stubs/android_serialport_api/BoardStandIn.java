package android_serialport_api;

/**
 * Stand-in for a board on a serial line (no board is attached here).
 * A subclass reads what the app writes to the port it sits behind and answers through
 * {@link #reply(byte[])}, as the real board would. It is put behind a device path with
 * {@link SerialPort#attach(String, BoardStandIn)}; opening that path then talks to it in-process.
 */
public abstract class BoardStandIn
{
    private volatile SerialPort port;

    /** Bytes the app wrote to the port, as written. */
    protected abstract void onReceive(byte[] data);

    /** Sends bytes to the app, as the board's answer on the line. */
    protected void reply(byte[] data)
    {
        SerialPort p = port;
        if (p != null)
        {
            p.deliver(data);
        }
    }

    void connect(SerialPort p)
    {
        port = p;
    }
}
