/*
 * Sends every line to logcat and, once init has been given a context, also appends it to one file
 * per day under the app's files folder. write only lets a line into the file when init has run and
 * either the debug flag is set or the caller used a Force variant. debug is taken from the app's
 * debuggable flag. getInstance hands out one shared instance. logDir and debug are volatile, so
 * callers on any thread see what init set, and write is synchronized so two lines never mix inside
 * a file. checkLogFile prunes by last-modified time and does nothing before init.
 */
package com.tallanor.springboard.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every line goes to logcat and, once init has run, to a daily file in the app's
 * files folder (log/yyyyMMdd.log). With debug off (a release build) only the "Force" lines reach
 * the file. checkLogFile deletes files older than KEEP_DAYS.
 */
public class Logger2
{
    private static final int KEEP_DAYS = 7;

    /**
     * Created lazily under getInstance's class lock, so concurrent first calls still share one
     * instance.
     */
    private static Logger2 instance = null;

    private volatile File logDir = null;
    /**
     * Stays true until init reads the app flag, but it changes nothing before init, because logDir
     * is still null and write returns early.
     */
    private volatile boolean debug = true;

    public static synchronized Logger2 getInstance()
    {
        if (null == instance)
        {
            instance = new Logger2();
        }
        return instance;
    }

    public void init(Context context)
    {
        if (null == context)
        {
            return;
        }
        // In a build that is not debuggable this becomes false, and from then on only infoForce
        // and errorForce lines reach the file.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        File dir = new File(context.getFilesDir(), "log");
        // If the folder cannot be created, each later write fails when opening the file and the
        // failure is only reported to logcat by write's catch.
        dir.mkdirs();
        // Set last, so another thread never sees a folder before mkdirs has run for it.
        logDir = dir;
    }

    /**
     * Deletes the log files older than KEEP_DAYS days.
     */
    public void checkLogFile()
    {
        File dir = logDir;
        if (null == dir)
        {
            return;
        }
        File[] files = dir.listFiles();
        if (null == files)
        {
            return;
        }
        // With KEEP_DAYS at 7 the cutoff is now minus 604,800,000 ms. Every regular file in the
        // folder that was last modified earlier is deleted, whether or not it is a log file.
        long oldest = System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000;
        for (File file : files)
        {
            if (file.isFile() && file.lastModified() < oldest)
            {
                file.delete();
            }
        }
    }

    public void debug(String tag, String msg)
    {
        Log.d(tag, msg);
        write("D", tag, msg, false);
    }

    public void info(String tag, String msg)
    {
        Log.i(tag, msg);
        write("I", tag, msg, false);
    }

    public void warn(String tag, String msg)
    {
        Log.w(tag, msg);
        write("W", tag, msg, false);
    }

    public void error(String tag, String msg)
    {
        Log.e(tag, msg);
        write("E", tag, msg, false);
    }

    public void infoForce(String tag, String msg)
    {
        Log.i(tag, msg);
        write("I", tag, msg, true);
    }

    public void errorForce(String tag, String msg)
    {
        Log.e(tag, msg);
        write("E", tag, msg, true);
    }

    public void logVerbose(String tag, String msg)
    {
        Log.v(tag, msg);
        write("V", tag, msg, false);
    }

    /**
     * logDebug, logInfo and logError only forward to debug, info and error, so they take the same
     * file rule.
     */
    public void logDebug(String tag, String msg)
    {
        debug(tag, msg);
    }

    public void logInfo(String tag, String msg)
    {
        info(tag, msg);
    }

    public void logError(String tag, String msg)
    {
        error(tag, msg);
    }

    private synchronized void write(String level, String tag, String msg, boolean force)
    {
        File dir = logDir;
        // Skips the file when init has not run, or when the build is not debuggable and the line
        // is not forced. Logcat has already received the line either way.
        if (null == dir || !(debug || force))
        {
            return;
        }
        Date now = new Date();
        // The day and the time come from the same Date, so a line stamped 23:59:59.999 goes into
        // that day's file even if midnight passes while it is written.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        FileWriter writer = null;
        try
        {
            // Opened in append mode, so each line adds to the day's file. On a new date the name
            // changes, for example 20240102.log, and a new file starts.
            writer = new FileWriter(new File(dir, day + ".log"), true);
            // A line reads, for example, "14:03:07.125 E/Main: msg". The msg text is written as
            // given, so a message that contains a newline spans several lines of the file.
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        }
        catch (IOException e)
        {
            Log.e("Logger2", "write failed: " + e);
        }
        finally
        {
            if (null != writer)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    Log.e("Logger2", "close failed: " + e);
                }
            }
        }
    }
}
