// Stand-in for the spring/lattice drive boards on one DriveController serial line (boards of groups
// 0-9 sharing the bus). It reads DriveController's frames (02, length, command, payload, payload sum,
// 03, xor of all before) and the addressed board answers with the same command, its group first:
// status 0x00 (fault 01 while the door is open), slot probe 0x10 (01 the slot is there and works,
// 00 not), device info 0x20, config 0x30, ship/test/close 0x40 (00 done, 01 motor fault). Boards
// not on the line stay silent, as every board does for a frame with a bad sum, xor or check byte.
package com.tallanor.springboard.drive;

import android_serialport_api.BoardStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DriveBoardStandIn extends BoardStandIn
{
    private final Set<Integer> groups = ConcurrentHashMap.newKeySet();
    private final int slots;
    private final Set<Integer> faulty = ConcurrentHashMap.newKeySet();
    private final Set<Integer> jammed = ConcurrentHashMap.newKeySet();
    private final List<byte[]> frames = new ArrayList<>();
    private volatile boolean doorOpen;
    private byte[] line = new byte[0];

    /** Boards of the given groups, each with motors at addresses 1..slots. */
    public DriveBoardStandIn(int slots, int... boardGroups)
    {
        this.slots = slots;
        for (int g : boardGroups)
        {
            groups.add(g);
        }
    }

    public void setDoorOpen(boolean open)
    {
        doorOpen = open;
    }

    /** A faulty motor: the board no longer offers the slot and fails to turn it. */
    public void setSlotFaulty(int boardGroup, int addr, boolean fault)
    {
        if (fault)
        {
            faulty.add(boardGroup * 0x100 + addr);
        }
        else
        {
            faulty.remove(boardGroup * 0x100 + addr);
        }
    }

    /** A jammed motor: the board still offers the slot but fails to turn it (motor fault 01). */
    public void setSlotJammed(int boardGroup, int addr)
    {
        jammed.add(boardGroup * 0x100 + addr);
    }

    /** Frames read and accepted, in order. */
    public synchronized List<byte[]> frames()
    {
        return new ArrayList<>(frames);
    }

    @Override
    protected synchronized void onReceive(byte[] data)
    {
        byte[] all = Arrays.copyOf(line, line.length + data.length);
        System.arraycopy(data, 0, all, line.length, data.length);
        line = all;
        while (line.length > 0)
        {
            if (line[0] != 0x02)
            {
                line = Arrays.copyOfRange(line, 1, line.length);
                continue;
            }
            if (line.length < 2 || line.length < (line[1] & 0xFF) + 4)
            {
                return;
            }
            byte[] frame = Arrays.copyOf(line, (line[1] & 0xFF) + 4);
            line = Arrays.copyOfRange(line, frame.length, line.length);
            if (isValid(frame))
            {
                frames.add(frame);
                answer(frame[2] & 0xFF, Arrays.copyOfRange(frame, 3, frame.length - 3));
            }
        }
    }

    private static boolean isValid(byte[] frame)
    {
        int n = frame.length;
        if (n < 6 || frame[n - 2] != 0x03)
        {
            return false;
        }
        int sum = 0;
        for (int i = 3; i < n - 3; i++)
        {
            sum += frame[i];
        }
        int xor = 0;
        for (int i = 0; i < n - 1; i++)
        {
            xor ^= frame[i];
        }
        return (byte) sum == frame[n - 3] && (byte) xor == frame[n - 1];
    }

    private void answer(int cmd, byte[] p)
    {
        if (p.length < 5 || !groups.contains(p[0] & 0xFF))
        {
            return;
        }
        int g = p[0];
        int status;
        int info = 0;
        if (cmd == 0x00 || cmd == 0x10)
        {
            if (p[2] != (byte) ((g + p[1]) * 2))
            {
                return;
            }
            if (cmd == 0x00)
            {
                status = 0x01;
                info = doorOpen ? 0x01 : 0x00;
            }
            else
            {
                status = isWorking(g, p[1] & 0xFF) ? 0x01 : 0x00;
            }
        }
        else if (cmd == 0x20 && p.length == 6)
        {
            if (p[3] != (byte) (((g + p[1]) * 2 + p[2]) * 4))
            {
                return;
            }
            status = 0x01;
            info = slots;
        }
        else if ((cmd == 0x30 || cmd == 0x40) && p.length == 7)
        {
            if (p[4] != (byte) ((((g + p[1]) * 2 + p[2]) * 4 + p[3]) * 8))
            {
                return;
            }
            // config is taken; 0x40 turns the motor at the address (above 0x50: closes address - 0x50)
            int addr = (p[1] & 0xFF) % 0x50;
            status = (cmd == 0x30 || isWorking(g, addr) && !jammed.contains(g * 0x100 + addr)) ? 0x00 : 0x01;
        }
        else
        {
            return;
        }
        reply(frame(cmd, new byte[] {(byte) g, (byte) status, (byte) info, 0x00, 0x00}));
    }

    private boolean isWorking(int g, int addr)
    {
        return addr >= 1 && addr <= slots && !faulty.contains(g * 0x100 + addr);
    }

    private static byte[] frame(int cmd, byte[] payload)
    {
        byte[] f = new byte[payload.length + 6];
        f[0] = 0x02;
        f[1] = (byte) (f.length - 4);
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int sum = 0;
        for (byte b : payload)
        {
            sum += b;
        }
        f[f.length - 3] = (byte) sum;
        f[f.length - 2] = 0x03;
        int xor = 0;
        for (int i = 0; i < f.length - 1; i++)
        {
            xor ^= f[i];
        }
        f[f.length - 1] = (byte) xor;
        return f;
    }
}
