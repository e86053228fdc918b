// Stand-in for the digit display on the digit-display port: reads DisplayManager's frames
// (0x02, kind, two-byte number, ASCII text, 0x03) and keeps the last one it was sent.
package com.tallanor.springboard.display;

import android_serialport_api.BoardStandIn;

import java.nio.charset.StandardCharsets;

public class DigitDisplayStandIn extends BoardStandIn
{
    private volatile int kind;
    private volatile int number;
    private volatile String text;

    @Override
    protected void onReceive(byte[] data)
    {
        if (data.length < 5 || data[0] != 0x02 || data[data.length - 1] != 0x03)
        {
            return;
        }
        number = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        text = new String(data, 4, data.length - 5, StandardCharsets.US_ASCII);
        kind = data[1];
    }

    /** 1 notice, 2 slot entry; 0 before anything was shown. */
    public int getKind()
    {
        return kind;
    }

    /** The notice's count, or the slot number. */
    public int getNumber()
    {
        return number;
    }

    /** The text last shown, or null. */
    public String getText()
    {
        return text;
    }
}
