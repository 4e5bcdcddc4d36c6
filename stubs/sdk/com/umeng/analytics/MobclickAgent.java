/*
 * Stand-in for the Umeng SDK (analytics and push). The served Umeng jars carry bytecode that the
 * host JVM refuses to verify, so they cannot run under Robolectric; this keeps the calls the app makes.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/** Usage statistics: nothing is counted or sent here. */
public class MobclickAgent {

    /**
     * Ignored here, while in Umeng false stops its crash catching.
     */
    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
    }
}
