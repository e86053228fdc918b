/*
 * Checks what CrashReporter does on an uncaught exception: it writes the trace to a
 * ".STACKTRACE.txt" file, starts ProcessPhoenix to restart the app, and passes the same exception
 * on to the default handler. The process-wide default handler is replaced by a recorder for the
 * run and put back in finally, so other tests keep theirs.
 */
package com.zenvovan.vend.spring.function.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void crashWritesTheTraceRestartsAndPassesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is installed before the reporter runs, so it is the default handler that
        // receives the exception passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            RuntimeException crash = new RuntimeException("boom");
            new CrashReporter("/mnt/sdcard/", app).uncaughtException(Thread.currentThread(), crash);

            // Exactly one file must be in the directory, so a trace left by an earlier run would
            // break the count.
            File[] traces = new File(Environment.getExternalStorageDirectory(), "OmegaVendingMachine").listFiles();
            assertEquals(1, traces.length);
            assertTrue(traces[0].getName().endsWith(".STACKTRACE.txt"));
            assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("java.lang.RuntimeException: boom"));
            // The restart appears as an activity started on the application, naming ProcessPhoenix
            // as its component.
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(ProcessPhoenix.class.getName(), restart.getComponent().getClassName());
            assertSame(crash, passedOn.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
