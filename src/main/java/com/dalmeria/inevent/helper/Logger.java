/*
 * Thin wrapper that forwards debug messages to android.util.Log.d.
 */
package com.dalmeria.inevent.helper;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
