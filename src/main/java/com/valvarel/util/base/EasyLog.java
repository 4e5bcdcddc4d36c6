/*
 * Writes messages to the Android log under the tag "EasyLog", but only while the static enabled
 * flag is set. Each method returns that flag, so a call can sit inside a boolean expression. The
 * Format variants build their text with String.format in Locale.US, so digits and decimal marks do
 * not follow the device locale.
 */
package com.valvarel.util.base;

import android.util.Log;

import java.util.Locale;

public class EasyLog {
    /**
     * Static, so it is shared by every caller; a boolean field starts out false.
     */
    private static boolean enabled;

    public static boolean logError(String s) {
        if(enabled)
            Log.e("EasyLog", s);
        return enabled;
    }

    public static boolean logInfoFormat(String s, Object... args) {
        // The pattern is only formatted when logging is on, so a pattern that does not match its
        // arguments throws only in that case.
        if(enabled)
            Log.i("EasyLog",  String.format(Locale.US, s, args) );
        return enabled;
    }

    public static boolean logInfo(String s) {
        if(enabled)
            Log.i("EasyLog", s);
        return enabled;
    }

    public static boolean logDebugFormat(String s, Object... args) {
        if(enabled)
            Log.d("EasyLog",  String.format(Locale.US, s, args) );
        return enabled;
    }

    public static boolean logDebug(String s) {
        if(enabled)
            Log.d("EasyLog", s);
        return enabled;
    }
}
