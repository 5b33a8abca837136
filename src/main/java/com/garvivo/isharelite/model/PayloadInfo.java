/*
 * Describes one file in a transfer: its name, relative and absolute paths, hash, modification
 * time, size and a byte offset. It converts itself to and from JSON with Gson, using the field
 * names as keys, e.g. {"fileName":"a.txt","totalBytes":1500,"offset":0,...}.
 */
package com.garvivo.isharelite.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import timber.log.Timber;

public class PayloadInfo implements Comparable<PayloadInfo> {

    private String fileName;
    private String relativePath;
    private String absolutePath;
    private String hash;
    private long lastModifiedTime;
    private long totalBytes;
    /**
     * Starts at 0. A value read by deserialize replaces it.
     */
    private long offset = 0;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Returns null if Gson fails, and the failure is only logged.
     */
    public String serialize() {
        String serializedString = null;
        try {
            Gson gson = new Gson();
            serializedString = gson.toJson(this);
        } catch (Exception e) {
            Timber.e(e);
        }
        Timber.d("Serialized payload info: %s", serializedString);
        return serializedString;
    }

    /**
     * Parses into a temporary object and copies each field onto this one, so callers keep their
     * existing reference. On malformed or null input, the exception is logged and every field
     * keeps its previous value.
     */
    public void deserialize(String payloadInfo) {
        try {
            Type type = new TypeToken<PayloadInfo>(){}.getType();
            Gson gson = new Gson();
            PayloadInfo deserializedPayloadInfo = gson.fromJson(payloadInfo, type);
            this.fileName = deserializedPayloadInfo.getFileName();
            this.relativePath = deserializedPayloadInfo.getRelativePath();
            this.absolutePath = deserializedPayloadInfo.getAbsolutePath();
            this.hash = deserializedPayloadInfo.getHash();
            this.lastModifiedTime = deserializedPayloadInfo.getLastModifiedTime();
            this.totalBytes = deserializedPayloadInfo.getTotalBytes();
            this.offset = deserializedPayloadInfo.getOffset();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Every pair compares equal, so sorting leaves payloads in their existing order.
     */
    @Override
    public int compareTo(PayloadInfo o) {
        return 0;
    }
}
