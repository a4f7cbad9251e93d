/*
 * Collects the package name of every application the package manager lists, in its order, wrapping
 * each in DataStructures.AppData; flag 0 asks for no extra metadata.
 */
package com.seltevel.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.seltevel.tools.utils.DataStructures.AppData;

import java.util.ArrayList;

public class InstalledAppsUtils {
    public static ArrayList<AppData> getAppList(Context context) {
        ArrayList<AppData> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
            apps.add(new AppData(info.packageName));
        return apps;
    }
}
