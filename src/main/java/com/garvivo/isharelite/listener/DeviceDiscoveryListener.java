/*
 * Callback that is given each reported device as one DeviceInfo per call.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.DeviceInfo;

public interface DeviceDiscoveryListener {
    void onDeviceDiscovered(DeviceInfo data);
}
