package com.tallanor.springboard.drive;

/**
 * Checksum of a drive board frame's payload, given and returned as hex text.
 */
public class HexChecksum
{
    /**
     * Sum of the payload's bytes, kept to one byte, as two upper-case hex digits; for example
     * "0105" gives "06". A trailing odd digit is ignored.
     */
    public static String checksum(String payloadHex)
    {
        int sum = 0;
        if (payloadHex != null)
        {
            // A null or empty payload gives "00". A character that is not a hex digit makes
            // parseInt throw NumberFormatException.
            for (int i = 0; i + 1 < payloadHex.length(); i += 2)
            {
                sum += Integer.parseInt(payloadHex.substring(i, i + 2), 16);
            }
        }
        // Only the low byte is kept: "FF02" sums to 0x101 and gives "01".
        return String.format("%02X", sum & 0xFF);
    }
}
