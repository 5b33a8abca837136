/*
 * Writes and updates transfer history rows in SQLite through SqlTransferLog. After each change it
 * broadcasts "history_list_refreshed" so history screens reload. addLog returns the new row id,
 * which is later passed to updateTransferStatus.
 */
package com.garvivo.isharelite.manager;

import android.content.Context;

import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.PayloadInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.sqlite.model.SqlTransferLog;
import com.garvivo.isharelite.util.BroadcastUtils;

import java.util.Date;
import java.util.Queue;

import timber.log.Timber;

public class TransferLogManager {

    /**
     * Copies the name, ids and avatar from the DeviceManager record into a TransferLog, along with
     * the given counts, types and the current time. Returns 0 when the endpoint is unknown, but
     * the refresh broadcast is still sent.
     */
    public static long addLog(String endpointId, Queue<PayloadInfo> payloads, long totalBytes, long totalFiles,
                              int transferType, int deviceType, Context context) {
        Timber.d("Init log entry");
        Timber.d("endpointId: %s, totalBytes: %d, totalFiles: %d", endpointId, totalBytes, totalFiles);
        long rowId = 0;
        DeviceInfo deviceInfo = DeviceManager.getDevice(endpointId);
        if (deviceInfo != null) {
            TransferLog transferLog = new TransferLog();
            transferLog.setTransferType(transferType);
            transferLog.setTotalBytes(totalBytes);
            transferLog.setTotalFiles(totalFiles);
            transferLog.setDeviceId(deviceInfo.getDeviceId());
            transferLog.setEndpointId(deviceInfo.getEndpointId());
            transferLog.setDeviceName(deviceInfo.getDeviceName());
            transferLog.setTimestamp(new Date());
            transferLog.setAvatarSignature(deviceInfo.getAvatarSignature());
            transferLog.setDeviceType(deviceType);
            transferLog.setAvatarColor(deviceInfo.getAvatarColor());
            // A null or empty queue stores the log without payload details.
            if (payloads != null && !payloads.isEmpty()) {
                Timber.d("Payload info is present, payload size: %d", payloads.size());
                transferLog.setPayloads(payloads, true);
            }
            SqlTransferLog sqlTransferLog = new SqlTransferLog(context);
            rowId = sqlTransferLog.addLog(transferLog);
        } else {
            Timber.e("Failed to maintain transfer logs since deviceInfo is null");
        }
        BroadcastUtils.sendLocalBroadcast("transfer_history_intent",
                "history_list_refreshed", context);
        return rowId;
    }

    public static void updateTransferStatus(long rowId, int transferStatus, Context context) {
        Timber.d("Final log status: %d, rowId: %d", transferStatus, rowId);
        // Skips row ids of 0 or below, such as the 0 that addLog returns for an unknown device,
        // and sends no broadcast in that case.
        if (rowId > 0) {
            SqlTransferLog sqlTransferLog = new SqlTransferLog(context);
            sqlTransferLog.updateTransferStatus(rowId, transferStatus);
            BroadcastUtils.sendLocalBroadcast("transfer_history_intent",
                    "history_list_refreshed", context);
        }
    }

}
