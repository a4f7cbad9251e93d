/*
 * Holds one installed app's package name, as InstalledAppsUtils builds it.
 */
package com.seltevel.tools.utils;

public class DataStructures {
    public static class AppData {
        private final String app_id;

        public AppData(String app_id) {
            this.app_id = app_id;
        }

        public String getAppId() {
            return app_id;
        }
    }
}
