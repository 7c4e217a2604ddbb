package com.zentevan.svane.svaneremote.helpers;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log under the caller's tag.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
