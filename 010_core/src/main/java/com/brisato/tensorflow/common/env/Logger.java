/*
 * Wraps Android logging with a per-instance level threshold; every public method passes through
 * one private routine that filters by level, formats, and appends any stack trace.
 */
package com.brisato.tensorflow.common.env;

import android.util.Log;

/**
 * android.util.Log under the tag "tensorflow", dropping messages below the minimum level. Format
 * arguments are applied with String.format when there are any.
 */
public final class Logger {
    private static final String TAG = "tensorflow";

    /**
     * Defaults to DEBUG, so VERBOSE messages are dropped unless the threshold is lowered.
     */
    private int minLogLevel = Log.DEBUG;

    public void setMinLogLevel(int minLogLevel) {
        this.minLogLevel = minLogLevel;
    }

    private void log(int level, Throwable t, String format, Object... args) {
        if (level < minLogLevel) return;
        // Formatting happens only when arguments are given, so a message such as "100%" logged
        // without arguments is printed as is and does not throw.
        String message = args.length > 0 ? String.format(format, args) : format;
        Log.println(level, TAG, t == null ? message : message + "\n" + Log.getStackTraceString(t));
    }

    public void d(String format, Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public void i(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public void w(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public void e(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    /**
     * The throwable's stack trace goes after a newline in the same log entry.
     */
    public void e(Throwable t, String format, Object... args) {
        log(Log.ERROR, t, format, args);
    }
}
