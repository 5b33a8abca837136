/*
 * Runs one control connection to a peer device on its own thread and exchanges plain and JSON
 * commands, each written with writeUTF and read with readUTF. run opens the socket, registers the
 * device with DeviceManager, sends "establish_connection" and then handles each incoming message
 * until the isThreadRunning flag clears. A file offer goes out as a JSON "file_transfer_request",
 * and the reply that carries a port starts a separate FileSocketManager thread to move the bytes.
 * totalFiles, totalBytes, payloadDescriptor and fileTransferPort are shared between the read loop
 * and callers such as initFileTransfer, and disconnect tears everything down once.
 */
package com.garvivo.isharelite.manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.PayloadDescriptor;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.CustomPreferences;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.FileUtils;
import com.garvivo.isharelite.util.NotificationUtils;
import com.garvivo.isharelite.util.PreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import timber.log.Timber;

public class SocketManager extends Thread implements Serializable {

    private DataInputStream in;
    private DataOutputStream out;
    private Socket socket;
    private int port;
    private long totalFiles;
    private long totalBytes;
    private DeviceInfo deviceInfo;
    /**
     * Set by run and cleared by disconnect. Other threads may call disconnect, so the check and
     * the clear must happen as one atomic step.
     */
    private AtomicBoolean isThreadRunning = new AtomicBoolean(false);
    private boolean isConnectionWithFilePayload;
    private boolean isConnectionWithTextPayload;
    private String sharedText;
    private TransferLog transferLog;
    private Context context;
    /**
     * Zero means no port has been received yet. sendCommand starts a receiving FileSocketManager
     * only when this is non-zero.
     */
    private int fileTransferPort = 0;
    private CustomPreferences preferences;
    /**
     * Null until files are supplied, either by the constructor or by initFileTransfer. The
     * acceptance branch in run reads its payloads.
     */
    private PayloadDescriptor payloadDescriptor;
    private FileSocketManager fileSocketManager;

    public SocketManager(DeviceInfo deviceInfo, boolean isConnectionWithFilePayload, boolean isConnectionWithTextPayload,
                         Queue<File> files, String sharedText, Context context) {
        totalFiles = 0;
        totalBytes = 0;
        this.deviceInfo = deviceInfo;
        this.isConnectionWithFilePayload = isConnectionWithFilePayload;
        this.isConnectionWithTextPayload = isConnectionWithTextPayload;
        this.context = context;
        this.sharedText = sharedText;
        // A null or empty queue leaves payloadDescriptor null, so this connection has nothing to
        // offer until initFileTransfer supplies files.
        if (files != null && !files.isEmpty()) this.payloadDescriptor = FileUtils.buildPayloadInfo(files);
        preferences = PreferencesUtils.getInstance(false, this.context);
        // Uses Configuration.PORT when no port is stored. A stored value that is not numeric throws
        // NumberFormatException from the constructor.
        port = Integer.parseInt(preferences.getString(context.getResources().
                getString(R.string.default_port_key), String.valueOf(Configuration.PORT)));

    }

    public void disconnect() {
        // Checked and cleared in one step, before the socket closes: a second call (the read
        // loop's finally, when the peer closes the socket) returns at once, and the read loop
        // stops instead of reading again after the blocked readUTF fails.
        if (isThreadRunning.compareAndSet(true, false)) {
            // Sent while out is still open so the peer learns of the shutdown. Once the streams
            // close, sendCommand can no longer reach the peer.
            sendCommand("disconnect");
            DeviceManager.disconnectDevice(deviceInfo.getEndpointId());
            BroadcastUtils.sendLocalBroadcast("device_activity_intent",
                    "device_status_changed", context);
            try {
                // The file channel is shut first, so a running transfer stops before the control
                // socket goes away.
                if (fileSocketManager != null) {
                    fileSocketManager.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
                if (!isInterrupted()) {
                    Timber.d("Interrupting thread");
                    interrupt();
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Affects only a transfer that has already started. With no FileSocketManager yet, this does
     * nothing.
     */
    public void cancelTransfer() {
        if (fileSocketManager != null) {
            fileSocketManager.cancel();
        }
    }

    @Override
    public void run() {
        // Set before connecting so that any failure below still reaches disconnect in finally with
        // the flag true, which lets that call clean up.
        isThreadRunning.set(true);
        try {
            Timber.d("Connecting to port: %d", port);
            // Blocks until the peer accepts or refuses the connection. A refusal raises
            // ConnectException, which is handled below.
            socket = new Socket(deviceInfo.getDeviceIp(), port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Links the device record to this manager, so other code can reach the connection
            // through DeviceInfo.
            deviceInfo.setSocketManager(this);
            deviceInfo.setConnected(true);
            DeviceManager.addDevice(deviceInfo);
            sendCommand("establish_connection");
            // readUTF blocks here. When disconnect closes the socket, the read throws and the loop
            // ends through the catch blocks.
            while (isThreadRunning.get()) {
                String message = in.readUTF();
                Timber.d("Input message: %s", message);
                // JSON commands are matched with contains because the command name is wrapped as
                // an object key, e.g.
                // {"file_transfer_request":{"totalFiles":2,"totalBytes":1500,"fileTransferPort":5000}}.
                // Plain commands further down are matched with equals.
                if (message.contains("file_transfer_request")) {
                    JSONObject jsonObject = new JSONObject(message).getJSONObject("file_transfer_request");
                    totalFiles = jsonObject.getLong("totalFiles");
                    totalBytes = jsonObject.getLong("totalBytes");
                    // Kept for sendCommand("file_transfer_accepted"), which needs this port and
                    // these totals to start the receiving side.
                    fileTransferPort = jsonObject.getInt("fileTransferPort");
                    // show notification
                    if (FileUtils.isStorageAvailable(totalBytes)) {
                        // When the stored setting is true (its default), a notification lets the
                        // user decide. When it is false, the request is accepted at once.
                        if (preferences.getBoolean(context.getResources().getString(
                                R.string.file_transfer_permission_key), true)) {
                            String deviceName = DeviceManager.getDeviceName(deviceInfo.getEndpointId());
                            NotificationUtils.showFileTransferRequestNotification(deviceInfo.getEndpointId(),
                                    deviceInfo.getGeneralNotificationId(), deviceName, totalBytes, totalFiles, context);
                        } else {
                            sendCommand("file_transfer_accepted");
                        }
                    } else {
                        // Tells the sender first, then shows a local notification with the
                        // required size, e.g. 1500 bytes as formatted by getPrettyFileSize.
                        sendCommand("insufficient_storage");
                        NotificationUtils.showInsufficientStorageNotification(deviceInfo.getEndpointId(), true,
                                FileUtils.getPrettyFileSize(totalBytes), deviceInfo.getGeneralNotificationId(), context);
                    }
                } else if (message.contains("file_transfer_accepted")) {
                    // Sender side: the peer's reply carries the port it listens on. This relies on
                    // payloadDescriptor still holding the files offered in the matching request.
                    JSONObject jsonObject = new JSONObject(message).getJSONObject("file_transfer_accepted");
                    fileTransferPort = jsonObject.getInt("fileTransferPort");
                    fileSocketManager = new FileSocketManager(deviceInfo, SocketManager.this,
                            fileTransferPort, true, context);
                    fileSocketManager.setPayloads(payloadDescriptor.getPayloads());
                    fileSocketManager.setTotalBytes(totalBytes);
                    fileSocketManager.setTotalFiles(totalFiles);
                    // Passes 0 when no transfer log is held. clearCounters always drops the log.
                    fileSocketManager.setLogId(transferLog != null ? transferLog.getId() : 0);
                    // A daemon thread, so this worker alone does not keep the process alive.
                    fileSocketManager.setDaemon(true);
                    fileSocketManager.start();
                } else if (message.equals("file_transfer_rejected")) {
                    // Drops the offered files and totals, so a later offer needs initFileTransfer
                    // to rebuild them.
                    clearCounters();
                    String deviceName = DeviceManager.getDeviceName(deviceInfo.getEndpointId());
                    NotificationUtils.showGeneralNotification("File transfer rejected",
                            deviceName + " has rejected the file transfer request",
                            deviceInfo.getGeneralNotificationId(), context);
                } else if (message.equals("device_available")) {
                    DeviceManager.changeDeviceAvailability(deviceInfo.getEndpointId(), false);
                    BroadcastUtils.sendLocalBroadcast("device_activity_intent",
                            "device_status_changed", context);
                } else if (message.equals("device_busy")) {
                    DeviceManager.changeDeviceAvailability(deviceInfo.getEndpointId(), true);
                    BroadcastUtils.sendLocalBroadcast("device_activity_intent",
                            "device_status_changed", context);
                } else if (message.equals("insufficient_storage")) {
                    NotificationUtils.showInsufficientStorageNotification(deviceInfo.getEndpointId(), false, null,
                            deviceInfo.getGeneralNotificationId(), context);
                } else if (message.equals("connection_established")) {
                    // Lets listening screens refresh the device status before the follow-up
                    // packets go out.
                    Intent intent = new Intent("device_activity_intent");
                    intent.putExtra("action", "device_status_changed");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // After the peer confirms, this side sends its own device packet first. It
                    // then sends any pending payload: a file request if the connection was created
                    // with files, otherwise the shared text if present.
                    sendCommand(DeviceUtils.getDdpPacket(context));
                    if (isConnectionWithFilePayload) {
                        sendFileTransferRequest();
                    } else if (isConnectionWithTextPayload && sharedText != null) {
                        sendCommand(sharedText);
                    }
                } else if (message.equals("disconnect")) {
                    // disconnect clears the flag, so the later call in finally returns at once.
                    disconnect();
                    break;
                }
            }
        } catch (ConnectException e) {
            Timber.e(e);
            // The peer was never reached, so its record is removed rather than kept as
            // disconnected.
            DeviceManager.removeDevice(deviceInfo.getEndpointId());
            BroadcastUtils.sendLocalBroadcast("device_activity_intent",
                    "device_status_changed", context);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Runs on every exit, including a normal loop end and a read failure from a closed
            // socket.
            disconnect();
        }
    }

    /**
     * Starts a new offer on an open connection. The old totals, files and log are dropped before
     * the new descriptor is built and its request is sent.
     */
    public void initFileTransfer(Queue<File> files) {
        clearCounters();
        payloadDescriptor = FileUtils.buildPayloadInfo(files);
        sendFileTransferRequest();
    }

    /**
     * Copies the totals into fields so the acceptance branch of run can pass them on to
     * FileSocketManager. A JSON error is logged and the request is not sent.
     */
    private void sendFileTransferRequest() {
        totalFiles = payloadDescriptor.getTotalFiles();
        totalBytes = payloadDescriptor.getTotalBytes();
        try {
            // Produces, e.g., {"file_transfer_request":{"totalFiles":2,"totalBytes":1500}}.
            JSONObject jsonObject = new JSONObject();
            JSONObject fileTransReq = new JSONObject();
            fileTransReq.put("totalFiles", totalFiles);
            fileTransReq.put("totalBytes", totalBytes);
            Timber.d("totalFiles: %d, totalBytes: %d", totalFiles, totalBytes);
            jsonObject.put("file_transfer_request", fileTransReq);
            sendCommand(jsonObject.toString());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Resets all per-offer state: both totals go back to 0, and the descriptor and log go to null.
     */
    private void clearCounters() {
        totalFiles = 0;
        totalBytes = 0;
        payloadDescriptor = null;
        transferLog = null;
    }

    /**
     * A failed write removes the device from DeviceManager but does not close the connection here.
     * The command must not be null.
     */
    public void sendCommand(String command) {
        try {
            // With a known port, acceptance is handled by starting the receiving FileSocketManager
            // instead of writing the word to the stream. With port 0, the word is written as a
            // plain command.
            if (command.equals("file_transfer_accepted") && fileTransferPort != 0) {
                Timber.d("Stating file transfer socket at port: %d", fileTransferPort);
                fileSocketManager = new FileSocketManager(deviceInfo, SocketManager.this,
                        fileTransferPort, false, context);
                fileSocketManager.setTotalFiles(totalFiles);
                fileSocketManager.setTotalBytes(totalBytes);
                fileSocketManager.setDaemon(true);
                fileSocketManager.start();
            } else {
                // Until run opens the socket, out is null and commands are dropped without error.
                if (out != null) {
                    out.writeUTF(command);
                    out.flush();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            DeviceManager.removeDevice(deviceInfo.getEndpointId());
        }
    }

}
