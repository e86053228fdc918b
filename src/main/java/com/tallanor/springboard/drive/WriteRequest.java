/*
 * Mutable holder for one serial write. Both constructors fill it through set, reset clears it, and
 * the fields are read back only through getters, so one instance can be emptied and refilled
 * instead of replaced. The send time is kept apart from the other fields and changes only through
 * setTime or reset.
 */
package com.tallanor.springboard.drive;

/**
 * One write queued on the SerialWriteThread: the port, the caller's command code (arg1, returned
 * as arg1 of message 84 on a timeout), arg2 (-1 or board id), the reply timeout, the bytes and
 * the command they carry (may be null).
 */
public class WriteRequest
{
    private int portType;
    private int arg1;
    private int arg2;
    private long timeout;
    private byte[] data;
    private boolean holdOn;
    private DriveCommand command;
    private long time;

    public WriteRequest(int portType, int arg1, int arg2, long timeout, byte[] data, boolean holdOn)
    {
        set(portType, arg1, arg2, timeout, data, holdOn);
    }

    public WriteRequest(int portType, int arg1, int arg2, long timeout, byte[] data, boolean holdOn, DriveCommand command)
    {
        set(portType, arg1, arg2, timeout, data, holdOn, command);
    }

    /**
     * Clears every field, including time: the three ints become -1, timeout and time 0, data and
     * command null, and holdOn false.
     */
    public void reset()
    {
        portType = -1;
        arg1 = -1;
        arg2 = -1;
        timeout = 0;
        data = null;
        holdOn = false;
        command = null;
        time = 0;
    }

    public void set(int portType, int arg1, int arg2, long timeout, byte[] data, boolean holdOn)
    {
        set(portType, arg1, arg2, timeout, data, holdOn, null);
    }

    /**
     * Overwrites every field except time, so a refilled request keeps the time of its previous use
     * until setTime or reset is called.
     */
    public void set(int portType, int arg1, int arg2, long timeout, byte[] data, boolean holdOn, DriveCommand command)
    {
        this.portType = portType;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.timeout = timeout;
        this.data = data;
        this.holdOn = holdOn;
        this.command = command;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }

    public int getPortType()
    {
        return portType;
    }

    public int getArg1()
    {
        return arg1;
    }

    public int getArg2()
    {
        return arg2;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean isHoldOn()
    {
        return holdOn;
    }

    public DriveCommand getCommand()
    {
        return command;
    }
}
