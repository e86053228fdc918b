// Stand-in for the desugar runtime helper com.google.devtools.build.android.desugar.runtime.ThrowableExtension,
// which the Android desugar tool adds to an app's dex; no Maven artifact serves it. It prints the trace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension
{
    public static void printStackTrace(Throwable t)
    {
        t.printStackTrace();
    }
}
