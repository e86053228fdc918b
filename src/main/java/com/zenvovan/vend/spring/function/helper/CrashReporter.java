/*
 * Handles uncaught exceptions by writing the stack trace to a timestamped file on external storage
 * and restarting the app through ProcessPhoenix. It then passes the exception on to whichever
 * handler was the default when this reporter was built.
 */
package com.zenvovan.vend.spring.function.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private Context context;

    public CrashReporter(String localPath, Context ctx) {
        this.localPath = localPath;
        this.context = ctx;
        // Captured at construction; every crash is handed on to this handler once the report is
        // written.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();
        pw.close();

        // localPath only switches writing and restarting on; the file location does not use it.
        if (localPath != null) {
            writeToFile(stackTrace);
            ProcessPhoenix.triggerRebirth(this.context);
        }
        defaultUEH.uncaughtException(t, e);
    }

    /**
     * Files are named to the second with the pattern yyyy_MM_dd_HH_mm_ss.STACKTRACE.txt in a fixed
     * folder; any failure is only logged, so crash handling still goes on to restart and delegate.
     */
    private void writeToFile(String log) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "OmegaVendingMachine");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String currentDateandTime = sdf.format(new Date());

            String filename = currentDateandTime + ".STACKTRACE.txt";
            File reportFile = new File(folder, filename);
            FileWriter fileWriter = new FileWriter(reportFile);
            fileWriter.append(log);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            Log.e("ExceptionHandler", e.getMessage());
        }
    }
}
