/*
 * Lists installed apps on a new background thread and hands them, sorted, to a listener. It reads
 * the show-system-apps preference, walks every package from PackageManager, skips system apps
 * unless that setting is on, wraps each remaining package in an AppInfo and sorts the list by
 * AppInfo's own ordering before making the single callback. The callback runs on the worker
 * thread, so a listener that touches views must post back to the main thread.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.listener.AppInfoListener;
import com.garvivo.isharelite.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class AppUtils {

    public static void getAppInfo(Context context, AppInfoListener appInfoListener) {

                    new Thread() {
                        @Override
                        public void run() {

                            // Read once per call, so a changed setting takes effect on the next
                            // fetch; a missing key means system apps stay hidden.
                            boolean showSystemApps = PreferencesUtils.getInstance(false, context)
                                    .getBoolean(context.getResources().getString(R.string.show_system_apps_key), false);

                            AppInfo appInfo;

                            List<AppInfo> appInfoList = new ArrayList<>();

                            PackageManager packageManager = context.getPackageManager();

                            List<PackageInfo> packages =
                                    packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

                            for (PackageInfo packageInfo : packages) {

                                ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                                Timber.d("App name: %s", applicationInfo.packageName);

                                // FLAG_SYSTEM has the value 1, so this drops system apps only
                                // while the setting is off.
                                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 && !showSystemApps) {
                                    continue;
                                }

                                appInfo = new AppInfo(String.valueOf(applicationInfo.loadLabel(packageManager)),
                                        packageInfo.packageName, packageInfo.versionName,
                                        applicationInfo.sourceDir,
                                                (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                                        applicationInfo);
                                appInfoList.add(appInfo);


                            }

                            Collections.sort(appInfoList);

                            appInfoListener.onAppInfoFetched(appInfoList);


                        }
                    }.start();


    }


}
