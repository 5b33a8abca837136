/*
 * Holds what the app knows about one peer device: name, network address, identifiers, avatar,
 * notification ids and connection flags, plus the live SocketManager for its connection. Instances
 * are looked up through DeviceManager by endpoint id and are updated by SocketManager as the
 * connection changes state. The accessors are plain and do no validation.
 */
package com.garvivo.isharelite.model;

import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.manager.SocketManager;

import java.io.Serializable;

public class DeviceInfo implements Serializable, Comparable<DeviceInfo> {

    private String deviceName;
    /**
     * Key that DeviceManager and the notification calls use to find this device.
     */
    private String endpointId;
    /**
     * Host that SocketManager.run connects to.
     */
    private String deviceIp;
    private String deviceMac;
    private String deviceId;
    private String avatarSignature;
    private String avatarColor;
    private String avatarFileName;
    private String contact;
    private String appPackage;
    /**
     * Defaults to MOBILE when no type is set.
     */
    private int deviceType = DeviceType.MOBILE;
    private int visibility;
    /**
     * Keeping separate ids lets progress and general notifications for this peer appear side by
     * side. SocketManager uses the general id for requests, rejections and storage warnings.
     */
    private int fileProgressNotificationId;
    private int generalNotificationId;
    /**
     * Marked transient, so Java serialization of a DeviceInfo skips the live connection and a
     * deserialized copy holds null here.
     */
    private transient SocketManager socketManager;
    /**
     * Set to true by SocketManager.run once the control socket and its streams are open.
     */
    private boolean isConnected;
    private boolean isOwner;
    private boolean isBusy;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAvatarSignature() {
        return avatarSignature;
    }

    public void setAvatarSignature(String avatarSignature) {
        this.avatarSignature = avatarSignature;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public SocketManager getSocketManager() {
        return socketManager;
    }

    /**
     * Called by SocketManager.run after the streams open and before the device is added to
     * DeviceManager.
     */
    public void setSocketManager(SocketManager socketManager) {
        this.socketManager = socketManager;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setBusy(boolean busy) {
        isBusy = busy;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getFileProgressNotificationId() {
        return fileProgressNotificationId;
    }

    public void setFileProgressNotificationId(int fileProgressNotificationId) {
        this.fileProgressNotificationId = fileProgressNotificationId;
    }

    public int getGeneralNotificationId() {
        return generalNotificationId;
    }

    public void setGeneralNotificationId(int generalNotificationId) {
        this.generalNotificationId = generalNotificationId;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public String getAvatarColor() {
        return avatarColor;
    }

    public void setAvatarColor(String avatarColor) {
        this.avatarColor = avatarColor;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    /**
     * Reports every pair as equal, so a stable sort such as Collections.sort leaves a device list
     * in its existing order.
     */
    @Override
    public int compareTo(DeviceInfo o) {
        return 0;
    }
}
