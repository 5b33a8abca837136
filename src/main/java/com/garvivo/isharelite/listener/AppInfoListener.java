/*
 * Callback that receives a fetched list of AppInfo items in one call.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.AppInfo;

import java.util.List;

public interface AppInfoListener {
    void onAppInfoFetched(List<AppInfo> data);
}
