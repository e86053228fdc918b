package com.tallanor.springboard.drive;

/**
 * Finishes a DriveProtocol frame: fills its two trailing bytes with the CRC-16 (Modbus) of every
 * byte before them, high byte first. Length and positions stay as they are.
 */
public class FrameEncoder
{
    public static byte[] encode(byte[] frame)
    {
        // Frames shorter than 3 bytes are returned unchanged. Longer frames are changed in place
        // and returned as the same array.
        if (frame == null || frame.length < 3)
        {
            return frame;
        }
        // Start value 0xFFFF and reflected polynomial 0xA001 are the CRC-16/Modbus parameters.
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++)
        {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = ((crc & 1) != 0) ? ((crc >> 1) ^ 0xA001) : (crc >> 1);
            }
        }
        // High byte first: a CRC of 0x1234 fills 0x12 and then 0x34.
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }
}
