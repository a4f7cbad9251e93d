/*
 * Reads device and app facts through Android's Context, PackageManager and ActivityManager, plus
 * the kernel's /proc/meminfo, each getter standing alone with no shared state. Failures give
 * defaults: an empty version, 0 MB of RAM, or false for the foreground check.
 */
package com.seltevel.tools.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class Data {
    public static String getPlatformName() {
        return "android";
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Total RAM in megabytes, from the MemTotal line of /proc/meminfo (given in kB); 0 when it
     * can't be read.
     */
    public static long getTotalRAM() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A line such as "MemTotal:  3882344 kB" loses every non-digit, giving 3882344 kB,
                // and integer division by 1024 gives 3791 MB; a line with no digits throws
                // NumberFormatException, which falls through to 0.
                if (line.startsWith("MemTotal:"))
                    return Long.parseLong(line.replaceAll("\\D", "")) / 1024;
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return 0;
    }

    public static String getOpenGLVersion(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getDeviceConfigurationInfo().getGlEsVersion();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenDPI(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Whether the app's own process is in the foreground. */
    public static boolean inForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The platform may return null here, which is treated the same as finding no matching
        // process.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package counts, and its importance must be
            // IMPORTANCE_FOREGROUND, so visible or service levels give false.
            if (process.processName.equals(context.getPackageName()))
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }
}
