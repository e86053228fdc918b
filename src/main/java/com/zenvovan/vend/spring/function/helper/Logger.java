package com.zenvovan.vend.spring.function.helper;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped lines to one log file per day on external storage.
 */
public class Logger {
    private static String filename = "OmegaVendingMachine_Log";
    /**
     * The storage state, read again for each record, so storage mounted later is logged to.
     */
    static String state = Environment.getExternalStorageState();
    static boolean isExternalStorageWriteable = false;
    static boolean isExternalStorageAvailable = false;

    public static void addRecordToLog(String message) {
        final String FORMAT = "yyyy-MM-dd HH:mm:ss";
        final String FORMATdate = "yyyy-MM-dd";
        // get current datetime
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        //current date
        SimpleDateFormat sdffiledate = new SimpleDateFormat(FORMATdate);
        // Time
        String datetime = sdf.format(new Date());
        // Date
        String datefile = sdffiledate.format(new Date());

        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageAvailable = isExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isExternalStorageAvailable = isExternalStorageWriteable = false;
        }

        // Hard-coded path, separate from Environment.getExternalStorageDirectory used elsewhere.
        final File dir = new File("/sdcard/OmegaVendingMachine");

        // Only a fully writable mount is logged to; read-only or absent storage drops the message
        // silently.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (!dir.exists()) {
                Log.d("Dir created ", "Dir created ");
                dir.mkdirs();
            }

            // A new file starts each calendar day, e.g. OmegaVendingMachine_Log-2024-01-31.txt.
            File logfile = new File("/sdcard/OmegaVendingMachine/" + filename + "-" + datefile + ".txt");
            if (!logfile.exists()) {
                try {
                    Log.d("File created ", "File created ");
                    logfile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //BufferedWriter for performance, true to set append to file flag
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true))) {
                // Every entry is followed by "\r\n" and then newLine(), so a blank line separates
                // entries.
                buf.write(datetime + " : " + message + "\r\n");
                buf.newLine();
                // close the file
                buf.flush();
                buf.close();

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }
}
