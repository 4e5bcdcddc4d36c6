/*
 * Stand-in for the Umeng SDK (analytics and push). The served Umeng jars carry bytecode that the
 * host JVM refuses to verify, so they cannot run under Robolectric; this keeps the calls the app makes.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * Does nothing here, while Umeng's init starts its SDKs.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
