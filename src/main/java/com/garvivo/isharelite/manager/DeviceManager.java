/*
 * Keeps a static, process-wide registry of discovered devices in a priority queue, plus a set of
 * IPs of connected PC devices. addDevice merges a new discovery into an entry matched by endpoint
 * or device id, or adds it with fresh notification ids and a random avatar color. The connect,
 * busy and disconnect methods change flags on entries found by endpoint id, and each lookup walks
 * the whole queue. The IP set is updated in addDevice, disconnectDevice and removeDevice, and is
 * cleared together with the queue.
 */
package com.garvivo.isharelite.manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.util.ColorUtils;
import com.garvivo.isharelite.util.DeviceUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class DeviceManager {

    /**
     * Ordered by DeviceInfo's own comparison, but the loops here use the iterator, which
     * PriorityQueue does not keep in that order, so lists built from it are not guaranteed sorted.
     */
    private static Queue<DeviceInfo> discoveredDevices = new PriorityQueue<>();
    /**
     * Holds the IPs of connected PC devices, kept in step with connect, disconnect and
     * removal.
     */
    private static Set<String> connectedHosts = new LinkedHashSet<>();

    /**
     * Matches the first entry whose endpoint id or device id equals the new one's, so a device
     * that reappears under a new endpoint id updates its old entry instead of being added a second
     * time.
     */
    public static void addDevice(DeviceInfo device) {
        boolean isKnown = false;
        for (DeviceInfo deviceInfo : discoveredDevices) {
            if (deviceInfo.getEndpointId().equals(device.getEndpointId())
                    || deviceInfo.getDeviceId().equals(device.getDeviceId())) {
                isKnown = true;
                // an already connected device only gets its name and avatar updated
                if (!deviceInfo.isConnected()) {
                    deviceInfo.setDeviceName(device.getDeviceName());
                    deviceInfo.setEndpointId(device.getEndpointId());
                    deviceInfo.setDeviceId(device.getDeviceId());
                    deviceInfo.setAvatarSignature(device.getAvatarSignature());
                    // An unconnected entry takes the incoming connected flag, so a rediscovery can
                    // mark it connected.
                    deviceInfo.setConnected(device.isConnected());
                    // The socket manager and IP are replaced only for PC devices.
                    if (deviceInfo.getDeviceType() == DeviceType.PC) {
                        deviceInfo.setSocketManager(device.getSocketManager());
                        deviceInfo.setDeviceIp(device.getDeviceIp());
                    }
                } else {
                    deviceInfo.setDeviceName(device.getDeviceName());
                    deviceInfo.setAvatarSignature(device.getAvatarSignature());
                }
                break;
            }
        }
        // Only new entries get notification ids and a color, so a merged entry keeps the ones it
        // was first given.
        if (!isKnown) {
            int notificationId = DeviceUtils.getUniqueNotificationId();
            device.setFileProgressNotificationId(notificationId);
            notificationId = DeviceUtils.getUniqueNotificationId();
            device.setGeneralNotificationId(notificationId);
            device.setAvatarColor(ColorUtils.getRandomColor(null, false));
            discoveredDevices.add(device);
        }
        // Uses the incoming device's type and flag, so the IP is recorded for new and merged
        // entries alike, and the set ignores a repeat.
        if (device.getDeviceType() == DeviceType.PC
                && device.isConnected()) {
            connectedHosts.add(device.getDeviceIp());
        }
    }

    /**
     * Walks the whole queue on each call and returns a new list.
     */
    public static List<DeviceInfo> getAllConnectedDevices() {
        List<DeviceInfo> deviceInfos = new LinkedList<>();
        for (DeviceInfo deviceInfo : discoveredDevices) {
            if (deviceInfo.isConnected()) {
                deviceInfos.add(deviceInfo);
            }
        }
        return deviceInfos;
    }

    /**
     * Returns the live queue, not a copy, so changes made by the caller alter the registry.
     */
    public static Queue<DeviceInfo> getAllDevices() {
        return discoveredDevices;
    }

    public static List<String> getAllConnectedEndpoints() {
        List<String> deviceInfos = new LinkedList<>();
        for (DeviceInfo deviceInfo : discoveredDevices) {
            if (deviceInfo.isConnected()) {
                deviceInfos.add(deviceInfo.getEndpointId());
            }
        }
        return deviceInfos;
    }

    /**
     * Returns null when no entry has this endpoint id or when the matching entry is not connected.
     */
    public static DeviceInfo getConnectedDevice(String endpointId) {
        for (DeviceInfo deviceInfo : discoveredDevices) {
            if (deviceInfo.getEndpointId().equals(endpointId)
                    && deviceInfo.isConnected()) {
                return deviceInfo;
            }
        }
        return null;
    }

    public static DeviceInfo getDevice(String endpointId) {
        for (DeviceInfo deviceInfo : discoveredDevices) {
            if (deviceInfo.getEndpointId().equals(endpointId)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Only a connected entry is changed: both flags are cleared and a PC's IP leaves the set,
     * while the entry itself stays in the queue.
     */
    public static void disconnectDevice(String endpointId){
        DeviceInfo local = getConnectedDevice(endpointId);
        if (local != null) {
            local.setConnected(false);
            local.setBusy(false);
            if(local.getDeviceType() == DeviceType.PC){
                connectedHosts.remove(local.getDeviceIp());
            }
        }
    }

    /**
     * Falls back to the endpoint id itself, so getDeviceName("abc") gives "abc" when no entry has
     * that id.
     */
    public static String getDeviceName(String endpointId) {
        String deviceName = endpointId;
        DeviceInfo local = getDevice(endpointId);
        if (local != null) {
            deviceName = local.getDeviceName();
        }
        return deviceName;
    }

    /**
     * Has no effect for devices that are unknown or not connected.
     */
    public static void changeDeviceAvailability(String endpointId, boolean busy) {
        DeviceInfo local = getConnectedDevice(endpointId);
        if (local != null) {
            local.setBusy(busy);
        }
    }

    /**
     * Changes no registry state here: it only sends the request as a local broadcast, and a null
     * endpoint id sends nothing.
     */
    public static void disconnectDevice(String endpointId, Context context) {
        if(endpointId != null) {
            Intent intent = new Intent("foreground_service_intent");
            intent.putExtra("action", "disconnect_device");
            intent.putExtra("endpointId", endpointId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Drops the entry whether or not it is connected, after taking a PC's IP out of the set.
     */
    public static void removeDevice(String endpointId) {
        DeviceInfo local = getDevice(endpointId);
        if (local != null) {
            if(local.getDeviceType() == DeviceType.PC){
                connectedHosts.remove(local.getDeviceIp());
            }
            discoveredDevices.remove(local);
        }
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException during the walk. The
     * IP set is left as it is.
     */
    public static void clearDisconnectedDiscoveredDevices() {
        Iterator<DeviceInfo> iterator = discoveredDevices.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isConnected()) {
                iterator.remove();
            }
        }
    }

    public static void clearAllDiscoveredDevices() {
        discoveredDevices.clear();
        connectedHosts.clear();
    }

    /**
     * Looks the device up by its endpoint id, so the argument's own connected flag is not
     * consulted.
     */
    public static boolean isConnected(DeviceInfo deviceInfo) {
        return getConnectedDevice(deviceInfo.getEndpointId()) != null;
    }

    /**
     * Matches on device id only, unlike addDevice, which also accepts an equal endpoint id. An
     * empty list gives false.
     */
    public static boolean isDeviceAlreadyListed(DeviceInfo deviceInfo,
                                                List<DeviceInfo> deviceInfos) {
        boolean isListed = false;
        for (DeviceInfo data : deviceInfos) {
            if (data.getDeviceId().equals(deviceInfo.getDeviceId())) {
                isListed = true;
                break;
            }
        }
        return isListed;
    }

    public static boolean isHostConnected(String deviceIp) {
        return connectedHosts.contains(deviceIp);
    }

    /**
     * Synchronized on the DeviceManager class. It counts connected entries afresh on each call.
     */
    public static synchronized boolean isWithinMaxLimit() {
        // True while fewer than MAX_CONNECTIONS devices are connected.
        return getAllConnectedDevices().size() < Configuration.MAX_CONNECTIONS;
    }

}
