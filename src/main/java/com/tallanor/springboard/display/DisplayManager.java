package com.tallanor.springboard.display;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.control.Coil_info;
import com.tallanor.springboard.engine.Logger2;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Digit display on the digit-display port. Each frame is 0x02, kind, a two-byte number, the text in
 * ASCII, 0x03: kind 1 is a notice (the number is its count), kind 2 a slot entry (the number is the
 * slot, the text its price).
 */
public class DisplayManager
{
    private static final String TAG = "DisplayManager";

    private static DisplayManager instance;

    public static synchronized DisplayManager getInstance()
    {
        if (instance == null)
        {
            instance = new DisplayManager();
        }
        return instance;
    }

    /**
     * Opens the digit-display port that every frame of send is written to.
     */
    public void open()
    {
        SerialPortController.getInstance().openSerialPortDgtDsp();
    }

    /**
     * Sends a kind 1 frame with count as its two-byte number.
     */
    public void show(int count, String text)
    {
        send(1, count, text);
    }

    /** Shows the remote entries that differ from the local entry of the same slot. */
    public void modifyDisplay(List<Coil_info> local, List<Coil_info> remote)
    {
        if (remote == null)
        {
            return;
        }
        // A remote entry is sent when no local entry has its slot or the prices differ. Local
        // entries missing from remote send nothing. A null local list sends every remote entry.
        for (Coil_info coil : remote)
        {
            if (!sameAsLocal(local, coil))
            {
                send(2, coil.getSlotNo(), coil.getPrice());
            }
        }
    }

    private boolean sameAsLocal(List<Coil_info> local, Coil_info coil)
    {
        if (local != null)
        {
            for (Coil_info l : local)
            {
                // The first local entry with a matching slot decides; later local entries for the
                // same slot are not looked at.
                if (l.getSlotNo() == coil.getSlotNo())
                {
                    return l.getPrice() == null ? coil.getPrice() == null : l.getPrice().equals(coil.getPrice());
                }
            }
        }
        return false;
    }

    private void send(int kind, int number, String text)
    {
        // Null text gives an empty body, so the frame is 5 bytes. Characters outside ASCII are
        // encoded as '?'.
        byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) kind;
        // Only the low 16 bits are sent, high byte first. For example, 300 becomes 0x01 0x2C.
        frame[2] = (byte) (number >> 8);
        frame[3] = (byte) number;
        System.arraycopy(body, 0, frame, 4, body.length);
        frame[frame.length - 1] = 0x03;
        try
        {
            SerialPortController.getInstance().writeDataDgtDsp(frame);
        }
        catch (Exception e)
        {
            // A failed write is logged and dropped; the caller is not told.
            Logger2.getInstance().logError(TAG, "send " + e);
        }
    }
}
