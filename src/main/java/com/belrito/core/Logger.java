package com.belrito.core;

import com.belrito.android.utils.Log;

/**
 * Logger of the core libraries (transport, DNS, meeting link). It hands on to the application's
 * {@link Log}, so that its switches and its log files apply.
 */
public final class Logger {

    private Logger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
