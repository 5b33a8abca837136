/*
 * A plain holder with no checks: the totals are stored as set and are not derived from the queue.
 * The queue is kept by reference, so polling it empties the descriptor's list too.
 */
package com.garvivo.isharelite.model;

import java.util.Queue;

/**
 * The files of one outgoing transfer with their totals, as FileUtils.buildPayloadInfo builds it.
 */
public class PayloadDescriptor {

    private Queue<PayloadInfo> payloads;
    private long totalBytes;
    private long totalFiles;

    public Queue<PayloadInfo> getPayloads() {
        return payloads;
    }

    public void setPayloads(Queue<PayloadInfo> payloads) {
        this.payloads = payloads;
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
}
