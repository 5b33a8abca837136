/*
 * Single-method callback that is handed one DeviceInfo per call.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.DeviceInfo;

public interface ContactSearchListener {
    void onContactAvailable(DeviceInfo deviceInfo);
}
