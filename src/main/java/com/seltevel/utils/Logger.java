package com.seltevel.utils;

import android.util.Log;

public class Logger {
    // Off until the app turns it on; AdLoader then also prints each request URL.
    public static boolean print_debug_logs = false;

    public static void d(String tag, String message) {
        // This logs regardless of print_debug_logs.
        Log.d(tag, message);
    }
}
