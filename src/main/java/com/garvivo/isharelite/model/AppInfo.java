/*
 * A holder for one installed app, where selection is the only state that changes after
 * construction. Sorting needs appName to be non-null, since compareTo calls a method on it.
 */
package com.garvivo.isharelite.model;

import android.content.pm.ApplicationInfo;

/**
 * An installed application in the app list. Lists of it sort by application name, ignoring case.
 */
public class AppInfo implements Comparable<AppInfo> {

    private boolean isSelected;
    private String appName;
    private String packageName;
    private String versionName;
    private String filePath;
    private boolean isSystemApp;
    private ApplicationInfo applicationInfo;

    public AppInfo(String appName, String packageName, String versionName, String filePath,
                   boolean isSystemApp, ApplicationInfo applicationInfo) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.filePath = filePath;
        this.isSystemApp = isSystemApp;
        this.applicationInfo = applicationInfo;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int compareTo(AppInfo other) {
        // With case ignored, "apple" sorts before "Zebra", though a case-sensitive compare would
        // put "Zebra" first; names that differ only in case compare as 0.
        return appName.compareToIgnoreCase(other.appName);
    }
}
