/*
 * A mutable bean filled field by field, with nothing validated. Date and time are kept as
 * formatted strings, so day grouping works on those strings and not on a time value. The payloads
 * may be null, and a header row leaves every transfer field at its default.
 */
package com.garvivo.isharelite.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * One row of the transfer history, or a day header in the list (timestampHeader set, date only).
 */
public class TransferLog {

    private int id;
    private String deviceId;
    private String endpointId;
    private String deviceName;
    private int deviceType;
    private int transferType;
    private long totalBytes;
    private long totalFiles;
    private int status;
    private String date;
    private String time;
    private String avatarSignature;
    private String avatarColor;
    /**
     * Either the caller's queue or a copy of it, as setPayloads chose.
     */
    private Queue<PayloadInfo> payloads;
    private boolean timestampHeader;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAvatarSignature() {
        return avatarSignature;
    }

    public void setAvatarSignature(String avatarSignature) {
        this.avatarSignature = avatarSignature;
    }

    public String getAvatarColor() {
        return avatarColor;
    }

    public void setAvatarColor(String avatarColor) {
        this.avatarColor = avatarColor;
    }

    /**
     * Sets date and time in the formats that SqlTransferLog.updateTransferStatus writes, so a new
     * row and an updated one group under the same day header.
     */
    public void setTimestamp(Date timestamp) {
        // New formatters are made on each call, since a SimpleDateFormat keeps state while
        // formatting and cannot be shared between threads.
        DateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // The hh and a patterns give a 12-hour clock with a marker, so 14:05 is written "02:05 PM"
        // in an English locale; the default locale decides the marker's words.
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        this.date = dayFormat.format(timestamp);
        this.time = timeFormat.format(timestamp);
    }

    public Queue<PayloadInfo> getPayloads() {
        return payloads;
    }

    /**
     * With copy set, the log keeps its own queue, so a sender that polls the given queue while
     * sending does not empty the log's list.
     */
    public void setPayloads(Queue<PayloadInfo> payloads, boolean copy) {
        // A null queue stays null either way. The copy is shallow: both queues hold the same
        // PayloadInfo objects, so a change to one item shows in both.
        this.payloads = copy && payloads != null ? new LinkedList<>(payloads) : payloads;
    }

    public boolean isTimestampHeader() {
        return timestampHeader;
    }

    public void setTimestampHeader(boolean timestampHeader) {
        this.timestampHeader = timestampHeader;
    }
}
