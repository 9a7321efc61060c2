/*
 * Passes the given tag and message unchanged to Android's Log.d.
 */
package com.dorrivex.sofo.app2;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
