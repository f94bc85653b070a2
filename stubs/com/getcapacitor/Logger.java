// Stand-in for the plugin runtime: its log.
package com.getcapacitor;

import android.util.Log;

public final class Logger {
    public static void error(String message, Throwable e) {
        Log.e("Capacitor", message, e);
    }
}
