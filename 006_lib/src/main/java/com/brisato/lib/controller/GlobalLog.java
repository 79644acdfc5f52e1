package com.brisato.lib.controller;

import android.util.Log;

/**
 * Log output of the controller SDK, all under one tag.
 */
public final class GlobalLog {
    public static final String LOG_TAG = "brisato-controller";

    public static void d(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }

    public static void i(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void v(String msg) {
        Log.v(LOG_TAG, msg);
    }

    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    }
}
