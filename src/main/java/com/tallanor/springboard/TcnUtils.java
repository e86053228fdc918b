package com.tallanor.springboard;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tallanor.springboard.engine.Logger2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Shared helpers of the board SDK: handler messages, storage paths, number checks, time and hex
 * text.
 */
public class TcnUtils
{
    private static final Pattern INTEGER = Pattern.compile("-?[0-9]+");
    private static final Pattern DECIMAL = Pattern.compile("-?[0-9]+\\.[0-9]+");
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");
    private static final Pattern INTEGER_AMOUNT = Pattern.compile("[0-9]+");
    private static final Pattern DECIMAL_AMOUNT = Pattern.compile("[0-9]+\\.[0-9]{1,2}");
    /**
     * Basic CJK range. It is used with find, so one such character anywhere counts.
     */
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
    private static final Random RANDOM = new Random();

    // =======handler messages: a null handler is skipped quietly=======

    public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
        if (null == handler)
        {
            return;
        }
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessage(msg);
    }

    public static void sendMessageDelayed(Handler handler, int what, int arg1, int arg2, long delayMillis, Object obj)
    {
        if (null == handler)
        {
            return;
        }
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public static void sendArg1MessageDelayed(Handler handler, int what, int arg1, long delayMillis, Object obj)
    {
        // arg2 is always -1 here.
        sendMessageDelayed(handler, what, arg1, -1, delayMillis, obj);
    }

    public static void removeMessage(Handler handler, int what)
    {
        if (null == handler)
        {
            return;
        }
        handler.removeMessages(what);
    }

    // =======storage paths=======

    /**
     * The shared external storage root, e.g. /storage/emulated/0.
     */
    public static String getRootPath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getExternalStoragePath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The removable SD card when the system names one (SECONDARY_STORAGE), else the shared
     * external storage.
     */
    public static String getSdCardPath()
    {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary))
        {
            // SECONDARY_STORAGE may list several paths joined by ':'; the first that exists as a
            // directory wins.
            for (String path : secondary.split(":"))
            {
                if (new File(path).isDirectory())
                {
                    return path;
                }
            }
        }
        return getExternalStoragePath();
    }

    /**
     * The app's own folder on the external storage.
     */
    public static String getAppSdRootPath()
    {
        return getRootPath() + "/TcnFolder";
    }

    /**
     * Where a downloaded update of the app is kept.
     */
    public static String getUpdateApkPath()
    {
        return getAppSdRootPath() + "/update.apk";
    }

    /**
     * Called once an install of the update was requested: logs whether the package is there.
     */
    public static void afterInstallApp()
    {
        String path = getUpdateApkPath();
        Logger2.getInstance().info("TcnUtils", "afterInstallApp path: " + path + " exists: " + new File(path).isFile());
    }

    // =======numbers=======

    /**
     * A decimal int; 0 when the text is not one (null, empty, not digits, out of range).
     */
    public static int parseInt(String text)
    {
        if (!isInteger(text))
        {
            return 0;
        }
        // Cannot throw, because isInteger already checked format and range.
        return Integer.parseInt(text);
    }

    /**
     * True for an int in range, optionally negative, e.g. "12" or "-3".
     */
    public static boolean isInteger(String text)
    {
        // The pattern shuts out forms parseInt would accept, e.g. "+5"; parseInt then rejects
        // overflow such as "2147483648".
        if (null == text || !INTEGER.matcher(text).matches())
        {
            return false;
        }
        try
        {
            Integer.parseInt(text);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * True for a number with a decimal point, e.g. "1.50".
     */
    public static boolean isDecimal(String text)
    {
        return null != text && DECIMAL.matcher(text).matches();
    }

    /**
     * True for digits only that fit an int, e.g. "7".
     */
    public static boolean isNumeric(String text)
    {
        // DIGITS rules out a leading minus and isInteger adds the range check, so "99999999999" is
        // false.
        return null != text && DIGITS.matcher(text).matches() && isInteger(text);
    }

    /**
     * A whole amount, e.g. "10".
     */
    public static boolean isIntegerAmount(String text)
    {
        // Digits only, with no sign and no range limit.
        return null != text && INTEGER_AMOUNT.matcher(text).matches();
    }

    /**
     * An amount with one or two decimals, e.g. "0.5" or "2.50".
     */
    public static boolean isDecimalAmount(String text)
    {
        return null != text && DECIMAL_AMOUNT.matcher(text).matches();
    }

    public static boolean isContainChinese(String text)
    {
        return null != text && CHINESE.matcher(text).find();
    }

    // =======time=======

    public static String getCurrentTime(String pattern)
    {
        return formatNow(pattern);
    }

    public static String formatNow(String pattern)
    {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII on any device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * The time to the millisecond followed by three random digits.
     */
    public static String generateOrderNo()
    {
        // 20 digits, 17 of time and 3 random, so two numbers made in the same millisecond differ
        // only by chance.
        return formatNow("yyyyMMddHHmmssSSS") + String.format(Locale.US, "%03d", RANDOM.nextInt(1000));
    }

    // =======hex text=======

    /**
     * Upper-case hex of all bytes, e.g. {0x02, 0x1f} gives "021F"; "" for null.
     */
    public static String bytesToHexString(byte[] data)
    {
        if (null == data)
        {
            return "";
        }
        return bytesToHexString(data, data.length);
    }

    /**
     * Upper-case hex of the first len bytes (fewer if the array is shorter).
     */
    public static String bytesToHexString(byte[] data, int len)
    {
        if (null == data)
        {
            return "";
        }
        // len is clamped to 0..data.length, so a negative len gives "" and a long one stops at the
        // array's end.
        int count = Math.max(0, Math.min(len, data.length));
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++)
        {
            // & 0xFF takes the byte as 0-255, e.g. -1 prints as FF.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The first len bytes as text, one character per byte (ISO-8859-1).
     */
    public static String bytesToString(byte[] data, int len)
    {
        if (null == data)
        {
            return "";
        }
        int count = Math.max(0, Math.min(len, data.length));
        // ISO-8859-1 maps every byte to one char, so the text has count characters and converts
        // back unchanged.
        return new String(data, 0, count, StandardCharsets.ISO_8859_1);
    }

    /**
     * Hex text to bytes, two digits a byte; a trailing odd digit is ignored.
     */
    public static byte[] loadUpdateData(String hexChunk)
    {
        if (null == hexChunk)
        {
            return new byte[0];
        }
        // An odd length drops the last digit, e.g. "021F3" gives two bytes.
        byte[] data = new byte[hexChunk.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            // Values above 7F wrap on the cast, e.g. "FF" is 255 and stores -1. A non-hex pair
            // throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hexChunk.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
