/*
 * The SDK's log, over android.util.Log under one tag; debug and verbose lines are written only
 * once enableDebugLogging has been called.
 */
package com.dalvetix.sdk;

import android.util.Log;

public class Logger {

    private static final String TAG = "DalvetixSDK";
    private static boolean debugLogging;

    public static void enableDebugLogging() {
        debugLogging = true;
    }

    static void e(String message) {
        Log.e(TAG, message);
    }

    static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void d(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    static void v(String message) {
        if (debugLogging) {
            Log.v(TAG, message);
        }
    }
}
