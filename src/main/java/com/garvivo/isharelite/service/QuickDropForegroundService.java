/*
 * Runs as a foreground service that advertises this device over Nearby Connections, discovers
 * peers over Nearby and the LAN, and moves files and text between them. Commands come in as local
 * broadcasts to TaskReceiver, and Nearby events arrive through connectionLifecycleCallback and
 * payloadCallback. PC or Mac peers are handed to SocketManager and NetworkHandler. A send has four
 * steps: queue the files, connect if needed, send a JSON file_transfer_request, and stream the
 * files once the peer answers file_transfer_accepted. Each received file is moved into place once
 * both its FILE payload has completed and its application_file metadata has arrived. The queues,
 * counters and payload maps are shared by both directions, and clearCounters resets them.
 */
package com.garvivo.isharelite.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvivo.isharelite.MainActivity;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.constant.DeviceVisibility;
import com.garvivo.isharelite.constant.TransferStatus;
import com.garvivo.isharelite.constant.TransferType;
import com.garvivo.isharelite.listener.ContactSearchListener;
import com.garvivo.isharelite.listener.DeviceDiscoveryListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.manager.SocketManager;
import com.garvivo.isharelite.manager.TransferLogManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.FileInfo;
import com.garvivo.isharelite.network.AssistedNetworkDiscovery;
import com.garvivo.isharelite.network.NetworkDiscovery;
import com.garvivo.isharelite.network.NetworkHandler;
import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.ContactUtils;
import com.garvivo.isharelite.util.CustomPreferences;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.FileUtils;
import com.garvivo.isharelite.util.IntentUtils;
import com.garvivo.isharelite.util.NotificationUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONObject;

import timber.log.Timber;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Holds all transfer state in instance fields, but its mode flags are static, so they are shared
 * by every instance and can be read from outside for the public ones; callbacks and TaskReceiver
 * update both kinds.
 */
public class QuickDropForegroundService extends Service {

    /**
     * Used as the Nearby service id for both advertising and discovery, so only peers that
     * advertise or discover under the same id can find each other.
     */
    private static final String PACKAGE_NAME = "com.garvivo.quickdrop";
    /**
     * Discovery stops by itself this many milliseconds (20 s) after startNearbyDiscovery, through
     * TerminateDiscoveryRunnable.
     */
    private static final long NEARBY_DISCOVERY_TIMEOUT = 20 * 1000L;
    /**
     * Created anew in each startNearbyDiscovery; stopNearbyDiscovery uses it to cancel the pending
     * timeout.
     */
    private Handler mHandler;
    private static boolean isDiscovering = false;
    public static boolean isAdvertising = false;
    public static boolean isRunning = false;
    /**
     * Set when this side asked to send, so onConnectionResult knows to send the pending request or
     * text once the connection is made.
     */
    private static boolean isInitiator = false;
    /**
     * Tells onConnectionResult to send sharedText instead of a file transfer request; read only
     * while isInitiator is true.
     */
    private static boolean isTextPayload = false;
    /**
     * Parsed from preferences in startNearbyAdvertise and appended as the last field of
     * getBroadcastDetails; it keeps the int default of 0 until advertising has started once.
     */
    private static int deviceVisibility;
    private CustomPreferences preferences;
    private NetworkDiscovery networkDiscovery;
    private ContactUtils contactUtils;
    /**
     * Kept so it is still available when the connection completes later in onConnectionResult.
     */
    private String sharedText;
    private NotificationUtils notificationUtils;
    /**
     * Set from the peer's request when receiving, or from the queue when sending;
     * processFilePayload compares it with 1 to decide whether to open the file.
     */
    private long totalFiles = 0;
    private long filesTransferred = 0;
    private long filesSkipped = 0;
    private long filesResumed = 0;
    private long filesNotFound = 0;
    private long totalBytes = 0;
    private long bytesSaved = 0;
    /**
     * Running total of bytes moved across all tracked file payloads; onPayloadTransferUpdate
     * compares it with totalBytes to detect the end of a transfer.
     */
    private long bytesTransferred = 0;
    /**
     * Returned by showFileProgressNotification and passed back into the next call, so each
     * progress update builds on the previous one.
     */
    private int existingProgress = 0;
    /**
     * Zero means no progress seen yet; the first IN_PROGRESS update stamps it, and it is passed to
     * the progress notification.
     */
    private long transferStartTime = 0;
    /**
     * A PriorityQueue of File polls in File's natural pathname order, not insertion order, so
     * files go out sorted by path.
     */
    private Queue<File> filesQueueMobile = new PriorityQueue<>();
    /**
     * Passed by reference to SocketManager and NetworkHandler, which read the files queued here
     * for PC or Mac peers.
     */
    private Queue<File> filesQueuePC = new PriorityQueue<>();
    /**
     * Row id returned by TransferLogManager.addLog; a later successful transfer marks this row
     * COMPLETED.
     */
    private long logId = 0;

    /**
     * Stores incoming payload information in the form of <payload_id, payload>.
     */
    private Map<Long, Payload> incomingFilePayload = new LinkedHashMap<>();

    /**
     * Stores transfer update information for files in the form of <payload_id, bytes_transferred>.
     */
    private Map<Long, Long> filePayloadTransferUpdate = new LinkedHashMap<>();

    /**
     * Stores completed file payloads in the form of <payload_id, payload>.
     */
    private Map<Long, Payload> completedFilePayload = new LinkedHashMap<>();

    /**
     * Stores additional file information for Nearby transfers in the form of <payload_id, FileInfo>.
     */
    private Map<Long, FileInfo> additionalFilePayloadInfo = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        // Every component is created before startNearbyAdvertise runs, because advertising reads
        // preferences and its callbacks call startForeground again.
        super.onCreate();
        notificationUtils = new NotificationUtils();
        preferences = PreferencesUtils.getInstance(false, this);
        contactUtils = new ContactUtils(getApplicationContext());
        // Calls startForeground from onCreate so the service is in the foreground before any
        // Nearby work begins.
        startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID, NotificationUtils.getCustomForegroundNotification(this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("foreground_service_intent");
        // Registered only with LocalBroadcastManager, so only broadcasts sent from inside this app
        // with action foreground_service_intent reach the receiver; performCleanup(true)
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(TaskReceiver, intentFilter);
        startNearbyAdvertise();
        disableUriExposureCheck();
    }

    /**
     * Dispatches on the string extra "action"; a null or unknown action does nothing. Each send
     * case stops discovery first, then either uses an existing connection or opens one and lets
     * onConnectionResult or SocketManager finish the send.
     */
    BroadcastReceiver TaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            Timber.d("TaskReceiver action: %s", action);
            if (action != null) {
                switch (action) {
                    case "start_advertise":
                        boolean isDeviceInfoUpdated = intent.getBooleanExtra("deviceInfoUpdated", false);
                        boolean isDisconnectEndpointsRequired = intent.getBooleanExtra("disconnectEndpoints", false);
                        Timber.d("isDeviceInfoUpdated: %b", isDeviceInfoUpdated);
                        Timber.d("isDisconnectEndpointsRequired: %b", isDisconnectEndpointsRequired);
                        if (isDeviceInfoUpdated) {
                            // A new timestamp as the avatar signature gives peers a fresh value in
                            // the ddp_packet and in later advertised names, so they can see the
                            // info changed.
                            preferences.putString("avatarSignature", String.valueOf(System.currentTimeMillis())).commit();
                            // Notify all connected devices regarding the updated device information
                            List<String> endpoints = DeviceManager.getAllConnectedEndpoints();
                            if (!endpoints.isEmpty()) {
                                broadcastDeviceInfoUpdate(endpoints);
                            }
                        }
                        // Dropping every endpoint and the discovered list forces peers to
                        // reconnect and see the new advertised name.
                        if (isDisconnectEndpointsRequired) {
                            Nearby.getConnectionsClient(getApplicationContext()).stopAllEndpoints();
                            DeviceManager.clearAllDiscoveredDevices();
                        }
                        // Always restarts advertising, since startNearbyAdvertise stops any
                        // running advertise first and rebuilds the advertised name.
                        startNearbyAdvertise();
                        break;
                    case "stop_advertise":
                        // Keeps the receiver registered (performCleanup(false)) so a later
                        // start_advertise still arrives, then reposts the foreground notification
                        // so the service stays in the foreground.
                        clearCounters();
                        performCleanup(false);
                        startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID, NotificationUtils.getCustomForegroundNotification(getApplicationContext()));
                        break;
                    case "stop_foreground_service":
                        stopForeground(true);
                        stopSelf();
                        break;
                    case "start_discovery":
                        startNearbyDiscovery();
                        break;
                    case "stop_discovery":
                        stopNearbyDiscovery();
                        break;
                    case "establish_connection_without_payload":
                        DeviceInfo deviceInfo0 = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                        if (deviceInfo0 != null) {
                            String endpointId = deviceInfo0.getEndpointId();
                            if (endpointId != null) {
                                // No payload is pending here, so isInitiator is cleared and
                                // onConnectionResult will only mark the device connected.
                                isInitiator = false;
                                stopNearbyDiscovery();
                                if (deviceInfo0.getDeviceType() == DeviceType.MOBILE) {
                                    //Establish a connection with Android device.
                                    Nearby.getConnectionsClient(getApplicationContext()).requestConnection(getBroadcastDetails(), endpointId, connectionLifecycleCallback);
                                } else {
                                    //Establish a connection with PC or Mac.
                                    SocketManager socketManager = new SocketManager(deviceInfo0, false, false, null, null, getApplicationContext());
                                    // SocketManager flags: not sending files, not sending text,
                                    // with no queue and no text.
                                    socketManager.start();
                                }
                            }
                        }
                        break;
                    case "send_payload":
                        DeviceInfo deviceInfo1 = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                        // Both extras are required; if either is missing, the command is dropped
                        // without touching the queues.
                        File singleFile = (File) intent.getSerializableExtra("singleFile");
                        if (deviceInfo1 != null && singleFile != null) {
                            String endpointId = deviceInfo1.getEndpointId();
                            if (endpointId != null) {
                                stopNearbyDiscovery();
                                isInitiator = true;
                                // An existing connection skips straight to the request; otherwise
                                // the file is queued and requestConnection's STATUS_OK result
                                // sends the request later.
                                if (DeviceManager.isConnected(deviceInfo1)) {
                                    if (deviceInfo1.getDeviceType() == DeviceType.MOBILE) {
                                        filesQueueMobile.clear();
                                        filesQueueMobile.add(singleFile);
                                        sendFileTransferRequest(endpointId);
                                    } else {
                                        filesQueuePC.clear();
                                        filesQueuePC.add(singleFile);
                                        sendFileTransferRequest(endpointId);
                                    }
                                } else {
                                    if (deviceInfo1.getDeviceType() == DeviceType.MOBILE) {
                                        filesQueueMobile.clear();
                                        filesQueueMobile.add(singleFile);
                                        // A failed request clears the pending state through
                                        // connectionRequestFailureListener, so a later connection
                                        // does not pick up this queue.
                                        Nearby.getConnectionsClient(getApplicationContext()).requestConnection(getBroadcastDetails(), endpointId, connectionLifecycleCallback)
                                                .addOnFailureListener(connectionRequestFailureListener);
                                    } else {
                                        filesQueuePC.clear();
                                        filesQueuePC.add(singleFile);
                                        // SocketManager gets the queue with its send-files flag
                                        // set and drives the PC transfer itself, so no request is
                                        // sent from here.
                                        SocketManager socketManager = new SocketManager(deviceInfo1, true, false, filesQueuePC, null, getApplicationContext());
                                        socketManager.start();
                                    }
                                }
                            }
                        }
                        break;
                    case "send_multiple_payloads":
                        DeviceInfo deviceInfo2 = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                        // The queue is cleared before the whole list is added, so a new send
                        // replaces anything still waiting.
                        ArrayList<File> multipleFiles = (ArrayList<File>) intent.getSerializableExtra("multipleFiles");
                        if (deviceInfo2 != null && multipleFiles != null) {
                            String endpointId = deviceInfo2.getEndpointId();
                            if (endpointId != null) {
                                stopNearbyDiscovery();
                                isInitiator = true;
                                if (DeviceManager.isConnected(deviceInfo2)) {
                                    if (deviceInfo2.getDeviceType() == DeviceType.MOBILE) {
                                        filesQueueMobile.clear();
                                        filesQueueMobile.addAll(multipleFiles);
                                        sendFileTransferRequest(endpointId);
                                    } else {
                                        filesQueuePC.clear();
                                        filesQueuePC.addAll(multipleFiles);
                                        sendFileTransferRequest(endpointId);
                                    }
                                } else {
                                    if (deviceInfo2.getDeviceType() == DeviceType.MOBILE) {
                                        filesQueueMobile.clear();
                                        filesQueueMobile.addAll(multipleFiles);
                                        Nearby.getConnectionsClient(getApplicationContext()).requestConnection(getBroadcastDetails(), endpointId, connectionLifecycleCallback)
                                                .addOnFailureListener(connectionRequestFailureListener);
                                    } else {
                                        filesQueuePC.clear();
                                        filesQueuePC.addAll(multipleFiles);
                                        SocketManager socketManager = new SocketManager(deviceInfo2, true, false, filesQueuePC, null, getApplicationContext());
                                        socketManager.start();
                                    }
                                }
                            }
                        }
                        break;
                    case "send_text_payload":
                        DeviceInfo deviceInfo3 = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                        // Stored in the field even when deviceInfo is missing; only a non-null
                        // text and endpoint go on to send.
                        sharedText = intent.getStringExtra("sharedText");
                        if (deviceInfo3 != null) {
                            String endpointId = deviceInfo3.getEndpointId();
                            if (sharedText != null && endpointId != null) {
                                stopNearbyDiscovery();
                                isInitiator = true;
                                isTextPayload = true;
                                if (DeviceManager.isConnected(deviceInfo3)) {
                                    if (deviceInfo3.getDeviceType() == DeviceType.MOBILE) {
                                        sendBytePayload(buildTextPayload(sharedText), endpointId);
                                    } else {
                                        NetworkHandler networkHandler = new NetworkHandler();
                                        SocketManager socketManager = deviceInfo3.getSocketManager();
                                        networkHandler.sendTextPayload(socketManager, buildTextPayload(sharedText));
                                    }
                                    // Flags go back to false right after a direct send, because no
                                    // connection callback needs to act on them.
                                    isTextPayload = false;
                                    isInitiator = false;
                                } else {
                                    if (deviceInfo3.getDeviceType() == DeviceType.MOBILE) {
                                        //Establish a connection with Android device.
                                        Nearby.getConnectionsClient(getApplicationContext()).requestConnection(getBroadcastDetails(), endpointId, connectionLifecycleCallback)
                                                .addOnFailureListener(connectionRequestFailureListener);
                                    } else {
                                        //Establish a connection with PC or Mac.
                                        SocketManager socketManager = new SocketManager(deviceInfo3, false, true, null, buildTextPayload(sharedText), getApplicationContext());
                                        // For PC or Mac peers, SocketManager carries the JSON text
                                        // from buildTextPayload, so the flags can be cleared at
                                        // once.
                                        socketManager.start();
                                        isTextPayload = false;
                                        isInitiator = false;
                                    }
                                }
                            }
                        }
                        break;
                    case "accept_file_transfer":
                        String endpointId0 = intent.getStringExtra("endpointId");
                        if (endpointId0 != null) {
                            DeviceInfo deviceInfo = DeviceManager.getConnectedDevice(endpointId0);
                            if (deviceInfo != null) {
                                if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
                                    // Logs the incoming transfer with the totals parsed from the
                                    // peer's earlier file_transfer_request, before the acceptance
                                    // is sent.
                                    logId = TransferLogManager.addLog(endpointId0, null, totalBytes, totalFiles, TransferType.INCOMING, DeviceType.MOBILE, getApplicationContext());
                                    Nearby.getConnectionsClient(getApplicationContext()).sendPayload(endpointId0, Payload.fromBytes("file_transfer_accepted".getBytes(UTF_8)));
                                } else {
                                    NetworkHandler networkHandler = new NetworkHandler();
                                    // PC or Mac peers get the same accepted/rejected words, but
                                    // through their socket.
                                    networkHandler.respondToFileTransferRequest(deviceInfo.getSocketManager(), "file_transfer_accepted");
                                }
                            }
                        }
                        break;
                    case "reject_file_transfer":
                        String endpointId1 = intent.getStringExtra("endpointId");
                        if (endpointId1 != null) {
                            DeviceInfo deviceInfo = DeviceManager.getConnectedDevice(endpointId1);
                            if (deviceInfo != null) {
                                if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
                                    Nearby.getConnectionsClient(getApplicationContext()).sendPayload(endpointId1, Payload.fromBytes("file_transfer_rejected".getBytes(UTF_8)));
                                } else {
                                    NetworkHandler networkHandler = new NetworkHandler();
                                    networkHandler.respondToFileTransferRequest(deviceInfo.getSocketManager(), "file_transfer_rejected");
                                }
                            }
                        }
                        break;
                    case "disconnect_all_devices":
                        // Nearby peers are dropped by stopAllEndpoints, while PC or Mac peers are
                        // disconnected one by one through their sockets.
                        Nearby.getConnectionsClient(getApplicationContext()).stopAllEndpoints();
                        disconnectAlliShareDevices();
                        break;
                    case "disconnect_device":
                        String endpointId2 = intent.getStringExtra("endpointId");
                        if (endpointId2 != null) {
                            disconnectNearbyDevice(endpointId2);
                        }
                        break;
                    case "cancel_transfer":
                        String endpointId3 = intent.getStringExtra("endpointId");
                        if (endpointId3 != null) {
                            DeviceInfo deviceInfo = DeviceManager.getConnectedDevice(endpointId3);
                            if (deviceInfo != null) {
                                if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
                                    // Cancels every payload id being tracked, not only those from
                                    // this endpoint; the map also holds outgoing payloads added in
                                    // sendFile.
                                    if (incomingFilePayload != null && !incomingFilePayload.isEmpty()) {
                                        Timber.d("Cancelling payload");
                                        for (Map.Entry<Long, Payload> entry : incomingFilePayload.entrySet()) {
                                            Timber.d("Payload id: %d", entry.getKey());
                                            Nearby.getConnectionsClient(getApplicationContext()).cancelPayload(entry.getKey());
                                        }
                                    }
                                } else {
                                    if (deviceInfo.getSocketManager() != null) {
                                        deviceInfo.getSocketManager().cancelTransfer();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Adds a device matched through contacts to DeviceManager and tells the device screen to
     * refresh with it.
     */
    private final ContactSearchListener contactSearchListener = new ContactSearchListener() {
        @Override
        public void onContactAvailable(DeviceInfo deviceInfo) {
            DeviceManager.addDevice(deviceInfo);
            Intent intent = new Intent("device_activity_intent");
            intent.putExtra("action", "device_list_refreshed");
            intent.putExtra("deviceInfo", deviceInfo);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Used by both Nearby discovery and the LAN scan; each found device is added to DeviceManager
     * and broadcast with device_list_refreshed.
     */
    private final DeviceDiscoveryListener deviceDiscoveryListener = new DeviceDiscoveryListener() {
        @Override
        public void onDeviceDiscovered(DeviceInfo deviceInfo) {
            DeviceManager.addDevice(deviceInfo);
            Intent intent = new Intent("device_activity_intent");
            intent.putExtra("action", "device_list_refreshed");
            intent.putExtra("deviceInfo", deviceInfo);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    private final EndpointDiscoveryCallback endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo discoveredEndpointInfo) {
            Timber.d("Endpoint found: %s", discoveredEndpointInfo.getEndpointName());
            // Hands the advertised name and both listeners to DeviceUtils; any resulting device
            // reaches the UI through whichever listener it calls.
            DeviceUtils.processNearbyEndpoint(endpointId, discoveredEndpointInfo.getEndpointName(), contactUtils, deviceDiscoveryListener, contactSearchListener);
        }

        @Override
        public void onEndpointLost(String endpointId) {
            Timber.d("Endpoint lost: %s", endpointId);
            // Removes the device from the shared model and tells the device screen to redraw its
            // status.
            DeviceManager.removeDevice(endpointId);
            BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
        }
    };

    /**
     * Posted by startNearbyDiscovery to end the scan after the timeout, and tells the device
     * screen the scan is complete.
     */
    private Runnable TerminateDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            stopNearbyDiscovery();
            Intent intent = new Intent("device_activity_intent");
            intent.putExtra("action", "scan_complete");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
            Timber.d("Connection initiated with endpoint: %s", connectionInfo.getEndpointName());
            DeviceInfo deviceInfo;
            // The advertised name has the form name;deviceId;avatarSignature;contact;visibility
            // from getBroadcastDetails; only the first three fields are read here.
            String broadcastDetails = connectionInfo.getEndpointName();
            // A name without a semicolon is neither accepted nor rejected here, so that connection
            // is left pending.
            if (broadcastDetails.contains(";")) {
                String[] items = broadcastDetails.split(";");
                deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceName(items[0]);
                deviceInfo.setDeviceId(items[1]);
                deviceInfo.setAvatarSignature(items[2]);
                deviceInfo.setEndpointId(endpointId);
                // Keeps the connected flag when the same device reconnects, so addDevice does not
                // mark a connected peer as disconnected.
                if (DeviceManager.isConnected(deviceInfo)) {
                    deviceInfo.setConnected(true);
                }
                //Add/Update the device information in the HashMap.
                DeviceManager.addDevice(deviceInfo);
                Intent intent = new Intent("device_activity_intent");
                intent.putExtra("action", "device_list_refreshed");
                intent.putExtra("deviceInfo", deviceInfo);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                //Start receiving byte or file payload in case there is a transfer request.
                Nearby.getConnectionsClient(getApplicationContext()).acceptConnection(endpointId, payloadCallback);
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution connectionResolution) {
            // Both sides get this result; only the side with isInitiator set sends anything after
            // STATUS_OK.
            int statusCode = connectionResolution.getStatus().getStatusCode();
            switch (statusCode) {
                case ConnectionsStatusCodes.STATUS_OK:
                    Timber.d("Connection OK");
                    // Looks up the device recorded in onConnectionInitiated and marks it
                    // connected.
                    DeviceInfo deviceInfo = DeviceManager.getDevice(endpointId);
                    if (deviceInfo != null) {
                        deviceInfo.setConnected(true);
                        DeviceManager.addDevice(deviceInfo);
                        // Update Device Info View.
                        BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
                    }
                    // Sends whatever the original command left pending: the file request built
                    // from filesQueueMobile, or the text in sharedText. Both flags are then
                    // cleared so the next connection sends nothing.
                    if (isInitiator) {
                        if (!isTextPayload) {
                            sendFileTransferRequest(endpointId);
                        } else {
                            sendBytePayload(buildTextPayload(sharedText), endpointId);
                        }
                        isTextPayload = false;
                        isInitiator = false;
                    }
                    break;
                case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                    Timber.d("Connection rejected");
                    // Rejection and error both drop the pending send so it does not go to a later
                    // connection.
                    clearPendingPayload();
                    break;
                case ConnectionsStatusCodes.STATUS_ERROR:
                    Timber.d("Connection error");
                    clearPendingPayload();
                    break;
                default:
                    Timber.d("Default case");
                    break;
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            Timber.d("Endpoint disconnected: %s", endpointId);
            // DeviceManager marks the endpoint disconnected and the screen refreshes; transfer
            // counters are not touched here.
            DeviceManager.disconnectDevice(endpointId);
            // Update Device Info View.
            BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
        }
    };

    /**
     * Handles the byte-message protocol between two phones and tracks file payloads. Messages are
     * checked in order, with contains for JSON messages and equals for plain words, so a JSON
     * message holding a listed key is caught by the first branch that matches it.
     */
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            if (payload.getType() == Payload.Type.BYTES) {
                String data = new String(payload.asBytes(), UTF_8);
                Timber.d("Payload message: %s", data);
                // The request is JSON like
                // {"file_transfer_request":{"totalFiles":3,"totalBytes":5000}}; the counters are
                // reset so progress starts from zero.
                if (data.contains("file_transfer_request")) {
                    //Ask user to accept or reject transfer, unless transfers are accepted automatically.
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject request = jsonObject.getJSONObject("file_transfer_request");
                        totalFiles = request.getLong("totalFiles");
                        totalBytes = request.getLong("totalBytes");
                        existingProgress = 0;
                        filesTransferred = 0;
                        bytesTransferred = 0;
                        transferStartTime = 0;
                        Timber.d("totalFiles: %d, totalBytes: %d", totalFiles, totalBytes);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    if (FileUtils.isStorageAvailable(totalBytes)) {
                        // With the permission preference on (the default), the user is asked
                        // through a notification that leads to accept_file_transfer or
                        // reject_file_transfer; when it is off, the transfer is logged and
                        // accepted at once.
                        if (preferences.getBoolean(getResources().getString(R.string.file_transfer_permission_key), true)) {
                            // Show notification for the file transfer request.
                            NotificationUtils.showFileTransferRequestNotification(endpointId, NotificationUtils.FILE_TRANSFER_REQUEST_NOTIFICATION_ID, DeviceManager.getDeviceName(endpointId), totalBytes, totalFiles, getApplicationContext());
                        } else {
                            logId = TransferLogManager.addLog(endpointId, null, totalBytes, totalFiles, TransferType.INCOMING, DeviceType.MOBILE, getApplicationContext());
                            sendBytePayload("file_transfer_accepted", endpointId);
                        }
                    } else {
                        // Tells the sender there is no room before showing the local notification;
                        // the sender shows its own notice in the insufficient_storage branch.
                        sendBytePayload("insufficient_storage", endpointId);
                        NotificationUtils.showInsufficientStorageNotification(endpointId, true, FileUtils.getPrettyFileSize(totalBytes), NotificationUtils.INSUFFICIENT_STORAGE_NOTIFICATION_ID, getApplicationContext());
                    }
                } else if (data.equals("file_transfer_accepted")) {
                    //Start sending files.
                    logId = TransferLogManager.addLog(endpointId, null, totalBytes, totalFiles, TransferType.OUTGOING, DeviceType.MOBILE, getApplicationContext());
                    // This is the sender side: the peer accepted, so the queued files start
                    // streaming.
                    initFileTransfer(endpointId);
                } else if (data.equals("file_transfer_rejected")) {
                    // The sender resets its totals so a rejected request leaves no stale numbers
                    // for the next one.
                    totalFiles = 0;
                    totalBytes = 0;
                    filesTransferred = 0;
                    bytesTransferred = 0;
                    existingProgress = 0;
                    transferStartTime = 0;
                    NotificationUtils.showGeneralNotification("File transfer rejected", DeviceManager.getDeviceName(endpointId) + " has rejected the file transfer request", NotificationUtils.GENERAL_NOTIFICATION_ID, getApplicationContext());
                } else if (data.equals("device_available")) {
                    // The peer reports its own busy state through changeDeviceAvailability; the
                    // flag here is isBusy, so "device_available" stores false.
                    DeviceManager.changeDeviceAvailability(endpointId, false);
                    BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
                } else if (data.equals("device_busy")) {
                    DeviceManager.changeDeviceAvailability(endpointId, true);
                    BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
                } else if (data.contains("application_file")) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject fileInfo = jsonObject.getJSONObject("application_file");
                        // The metadata arrives as
                        // {"application_file":{"payloadId":..,"filePath":..,"fileName":..}} and is
                        // keyed by the id of the FILE payload it describes.
                        long payloadId = fileInfo.getLong("payloadId");
                        FileInfo additionalFileInfo = new FileInfo();
                        additionalFileInfo.setFilePath(fileInfo.getString("filePath"));
                        additionalFileInfo.setFileName(fileInfo.getString("fileName"));
                        additionalFilePayloadInfo.put(payloadId, additionalFileInfo);
                        // Metadata and file may arrive in either order; processFilePayload moves
                        // the file only when both are present, so this call and the one after
                        // SUCCESS together cover both orders.
                        processFilePayload(endpointId, payloadId);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                } else if (data.equals("disconnect")) {
                    disconnectNearbyDevice(endpointId);
                } else if (data.contains("ddp_packet")) {
                    //Device Discovery Protocol messages.
                    try {
                        // Sent by broadcastDeviceInfoUpdate on the peer; it replaces the stored
                        // name, id and avatar signature for this endpoint and keeps it marked
                        // connected.
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject ddpPacket = jsonObject.getJSONObject("ddp_packet");
                        DeviceInfo peerDeviceInfo = new DeviceInfo();
                        peerDeviceInfo.setEndpointId(endpointId);
                        peerDeviceInfo.setDeviceName(ddpPacket.getString("deviceName"));
                        peerDeviceInfo.setDeviceId(ddpPacket.getString("deviceId"));
                        peerDeviceInfo.setAvatarSignature(ddpPacket.getString("avatarSignature"));
                        peerDeviceInfo.setConnected(true);
                        DeviceManager.addDevice(peerDeviceInfo);
                        BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                } else if (data.contains("text_payload")) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject textPayload = jsonObject.getJSONObject("text_payload");
                        // Shadows the sharedText field; received text goes only to
                        // processSharedText and does not change what this side would send.
                        String sharedText = textPayload.getString("sharedText");
                        processSharedText(sharedText, endpointId);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                } else if (data.equals("insufficient_storage")) {
                    // Show information about insufficient storage.
                    NotificationUtils.showInsufficientStorageNotification(endpointId, false, null, NotificationUtils.INSUFFICIENT_STORAGE_NOTIFICATION_ID, getApplicationContext());
                }
            } else if (payload.getType() == Payload.Type.FILE) {
                Timber.d("File payload received");
                // The FILE payload is tracked at 0 bytes so the first progress update can work out
                // its delta.
                incomingFilePayload.put(payload.getId(), payload);
                filePayloadTransferUpdate.put(payload.getId(), 0L);
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            // Updates for BYTES payloads, and for any payload not in incomingFilePayload, are
            // ignored because their lookup is null or not FILE.
            if (update.getStatus() == PayloadTransferUpdate.Status.IN_PROGRESS) {
                Payload payload = incomingFilePayload.get(update.getPayloadId());
                // BYTES and FILE could be received in any order, so we call when the Payload type is
                //FILE.
                if (payload != null && payload.getType() == Payload.Type.FILE) {
                    if (transferStartTime == 0) {
                        transferStartTime = System.currentTimeMillis();
                    }
                    // Progress is cumulative per payload, so only the difference is added to the
                    // total. For example, a previous 100 and a new 250 add 150 to
                    // bytesTransferred.
                    long previousTransferred = filePayloadTransferUpdate.get(update.getPayloadId());
                    long netBytesTransferred = update.getBytesTransferred();
                    //Get the payload id and bytes transferred.
                    filePayloadTransferUpdate.put(update.getPayloadId(), netBytesTransferred);
                    // Update completed bytes.
                    bytesTransferred += netBytesTransferred - previousTransferred;
                    existingProgress = notificationUtils.showFileProgressNotification(getApplicationContext(), endpointId, NotificationUtils.PROGRESS_NOTIFICATION_ID, totalBytes, bytesTransferred, totalFiles, filesSkipped, filesResumed, filesNotFound, bytesSaved, existingProgress, transferStartTime);
                }
            } else if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                long pid = update.getPayloadId();
                //This removes the payload from the incoming file payloads HashMap.
                Payload payload = incomingFilePayload.remove(pid);
                if (payload != null) {
                    filePayloadTransferUpdate.remove(pid);
                    completedFilePayload.put(pid, payload);
                    //Rename and add public visibility.
                    if (payload.getType() == Payload.Type.FILE) {
                        existingProgress = notificationUtils.showFileProgressNotification(getApplicationContext(), endpointId, NotificationUtils.PROGRESS_NOTIFICATION_ID, totalBytes, bytesTransferred, totalFiles, filesSkipped, filesResumed, filesNotFound, bytesSaved, existingProgress, transferStartTime);
                        // When the summed bytes reach the size from the request, the log row is
                        // marked COMPLETED and the peer is told this side is available again.
                        if (totalBytes == bytesTransferred) {
                            TransferLogManager.updateTransferStatus(logId, TransferStatus.COMPLETED, getApplicationContext());
                            changeDeviceAvailability(endpointId, false);
                        }
                        // Moves the file into place now if its application_file metadata has
                        // already arrived; otherwise the metadata branch will do it.
                        processFilePayload(endpointId, pid);
                    }
                }
            } else if (update.getStatus() == PayloadTransferUpdate.Status.FAILURE) {
                // Any failure or cancel wipes all maps, queues and counters, so the rest of a
                // multi-file transfer is dropped as well.
                clearCounters();
                // Reuses the progress notification id, so the failure notice replaces the progress
                // bar.
                NotificationUtils.showGeneralNotification(getApplicationContext().getResources().getString(R.string.file_transfer_failed), getApplicationContext().getResources().getString(R.string.file_transfer_error), NotificationUtils.PROGRESS_NOTIFICATION_ID, getApplicationContext());
                changeDeviceAvailability(endpointId, false);
            } else if (update.getStatus() == PayloadTransferUpdate.Status.CANCELED) {
                clearCounters();
                NotificationUtils.showGeneralNotification(getResources().getString(R.string.transfer_cancelled), getResources().getString(R.string.unable_to_complete_file_transfer), NotificationUtils.PROGRESS_NOTIFICATION_ID, getApplicationContext());
                changeDeviceAvailability(endpointId, false);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system will not recreate the service after killing it;
        // isRunning goes back to false in performCleanup.
        isRunning = true;
        BroadcastUtils.sendLocalBroadcast("device_activity_intent", "foreground_service_started", getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and tears down all connections before MainActivity is opened
        // with the exit action.
        performCleanup(true);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra("action", "exit");
        startActivity(mainActivityIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Commands come in through local broadcasts, so binding is not supported.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void startNearbyDiscovery() {
        // Stops any running scan first so the Nearby discovery, LAN scan and timeout are not
        // doubled.
        stopNearbyDiscovery();
        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder().setStrategy(getStrategy()).build();
        Nearby.getConnectionsClient(this).startDiscovery(PACKAGE_NAME, endpointDiscoveryCallback, discoveryOptions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unusedResult) {
                        // We're discovering.
                        isDiscovering = true;
                        // Once discovery is running, devices from earlier scans that are not
                        // connected are removed, so the list rebuilds from fresh results.
                        DeviceManager.clearDisconnectedDiscoveredDevices();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // We were unable to start discovering.
                        isDiscovering = false;
                    }
                });
        // The LAN scan port comes from preferences with Configuration.PORT as the default; a
        // stored value that is not an integer makes parseInt throw out of this method.
        int port = Integer.parseInt(preferences.getString(getResources().getString(R.string.default_port_key), String.valueOf(Configuration.PORT)).trim());
        Timber.d("Using assisted discovery");
        // The LAN scan reports through the same deviceDiscoveryListener as Nearby, so both feed
        // one device list.
        networkDiscovery = new AssistedNetworkDiscovery(port, deviceDiscoveryListener);
        networkDiscovery.start();
        mHandler = new Handler();
        // Schedules the automatic stop after NEARBY_DISCOVERY_TIMEOUT; stopNearbyDiscovery removes
        // it when the scan ends early.
        mHandler.postDelayed(TerminateDiscoveryRunnable, NEARBY_DISCOVERY_TIMEOUT);
    }

    private void stopNearbyDiscovery() {
        Timber.d("Stopping nearby discovery");
        // Removing the callback first keeps an old timeout from firing after a new scan starts.
        if (mHandler != null)
            mHandler.removeCallbacks(TerminateDiscoveryRunnable);
        // The LAN scan runs whether or not Nearby discovery has reported that it started.
        if (isDiscovering || networkDiscovery != null) {
            Nearby.getConnectionsClient(this).stopDiscovery();
            if (networkDiscovery != null) {
                networkDiscovery.stop();
                // Nulling the field lets the check above skip the stop work when nothing is
                // running.
                networkDiscovery = null;
            }
            isDiscovering = false;
        }
    }

    private void startNearbyAdvertise() {
        // Advertising is restarted instead of changed, because the advertised name built by
        // getBroadcastDetails is set when advertising starts.
        stopNearbyAdvertise();
        String storedVisibility = preferences.getString(getResources().getString(R.string.device_visibility_key), String.valueOf(DeviceVisibility.VISIBLE_TO_EVERYONE));
        deviceVisibility = Integer.parseInt(storedVisibility);
        // Contacts-only visibility needs READ_CONTACTS; without it, the stored setting falls back
        // to everyone so the preference matches what is advertised.
        if (deviceVisibility == DeviceVisibility.VISIBLE_TO_CONTACTS) {
            boolean hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                //Set device visibility to default.
                deviceVisibility = DeviceVisibility.VISIBLE_TO_EVERYONE;
                preferences.putString(getResources().getString(R.string.device_visibility_key), String.valueOf(deviceVisibility)).commit();
            }
        }
        AdvertisingOptions advertisingOptions = new AdvertisingOptions.Builder().setStrategy(getStrategy()).build();
        Nearby.getConnectionsClient(this)
                .startAdvertising(getBroadcastDetails(), PACKAGE_NAME, connectionLifecycleCallback, advertisingOptions)
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unusedResult) {
                                // The foreground notification is posted again after the flag
                                // changes, in both the success and failure callbacks.
                                isAdvertising = true;
                                startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID, NotificationUtils.getCustomForegroundNotification(getApplicationContext()));
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                isAdvertising = false;
                                startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID, NotificationUtils.getCustomForegroundNotification(getApplicationContext()));
                            }
                        });
    }

    private void stopNearbyAdvertise() {
        // Nearby is only asked to stop when this class thinks it is advertising; the flag is
        // cleared before the call.
        if (isAdvertising) {
            isAdvertising = false;
            Nearby.getConnectionsClient(this).stopAdvertising();
        }
    }

    private void disconnectNearbyDevice(String endpointId) {
        Timber.d("Disconnect endpoint: %s", endpointId);
        if (endpointId != null) {
            DeviceInfo deviceInfo = DeviceManager.getConnectedDevice(endpointId);
            if (deviceInfo != null) {
                // Phones are dropped through Nearby and marked disconnected here, while PC or Mac
                // peers are handed to NetworkHandler over their socket.
                if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
                    Nearby.getConnectionsClient(this).disconnectFromEndpoint(endpointId);
                    DeviceManager.disconnectDevice(endpointId);
                } else {
                    NetworkHandler networkHandler = new NetworkHandler();
                    networkHandler.disconnect(deviceInfo.getSocketManager());
                }
                BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
            }
        }
        // Cleared even when the endpoint is unknown, so no pending send survives an explicit
        // disconnect.
        isInitiator = false;
    }

    /**
     * Drops what was waiting to be sent once a connection is made, so a connection that failed
     * does not hand it to the next device that connects.
     */
    private void clearPendingPayload() {
        isTextPayload = false;
        isInitiator = false;
        filesQueueMobile.clear();
    }

    /**
     * Attached to each requestConnection call that carries a pending send, so a failed request
     * drops that send.
     */
    private final OnFailureListener connectionRequestFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            Timber.e(e);
            clearPendingPayload();
        }
    };

    /**
     * The fields are joined with semicolons in the order that onConnectionInitiated splits them; a
     * field that itself holds a semicolon would shift the later fields.
     */
    private String getBroadcastDetails() {
        DeviceInfo deviceInfo = DeviceUtils.getOwnDeviceInfo(this);
        return deviceInfo.getDeviceName() + ";" + deviceInfo.getDeviceId() + ";" + deviceInfo.getAvatarSignature() + ";" + deviceInfo.getContact() + ";" + deviceVisibility;
    }

    /**
     * Phones get a JSON request and the files follow only after file_transfer_accepted arrives,
     * while PC or Mac peers get the queue at once through NetworkHandler. Exceptions, including
     * JSON errors, are only logged.
     */
    private void sendFileTransferRequest(String endpointId) {
        try {
            DeviceInfo deviceInfo = DeviceManager.getConnectedDevice(endpointId);
            if (deviceInfo != null) {
                if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
                    if (!filesQueueMobile.isEmpty()) {
                        // Totals come from FileUtils over the queued entries, and the receiver
                        // uses them to check storage and to detect completion.
                        totalFiles = FileUtils.getFileCount(filesQueueMobile);
                        totalBytes = FileUtils.getFileSize(filesQueueMobile);
                        filesTransferred = 0;
                        bytesTransferred = 0;
                        existingProgress = 0;
                        transferStartTime = 0;
                        JSONObject messageBody = new JSONObject();
                        JSONObject fileTransferRequest = new JSONObject();
                        fileTransferRequest.put("totalFiles", totalFiles);
                        fileTransferRequest.put("totalBytes", totalBytes);
                        Timber.d("totalFiles: %d, totalBytes: %d", totalFiles, totalBytes);
                        messageBody.put("file_transfer_request", fileTransferRequest);
                        Payload payload = Payload.fromBytes(messageBody.toString().getBytes(UTF_8));
                        Nearby.getConnectionsClient(this).sendPayload(endpointId, payload);
                    } else {
                        // Nothing is queued, so the initiator flag is cleared instead of sending
                        // an empty request.
                        isInitiator = false;
                    }
                } else {
                    NetworkHandler networkHandler = new NetworkHandler();
                    networkHandler.initFileTransfer(deviceInfo.getSocketManager(), filesQueuePC);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void initFileTransfer(String endpointId) {
        // Marks this device busy and tells the peer before any files go out; the receiver sends
        // device_available when its byte count reaches totalBytes.
        changeDeviceAvailability(endpointId, true);
        // Drains the queue completely; each directory entry is expanded recursively by sendFile.
        while (filesQueueMobile.size() > 0) {
            sendFile(endpointId, filesQueueMobile.poll(), null);
        }
    }

    /**
     * Sends one file, or every file under a directory, as an application_file message followed by
     * a FILE payload. parentDir is the top-level directory's path, so the receiver can rebuild the
     * tree. Missing files are skipped, and any exception stops this entry only.
     */
    private void sendFile(String endpointId, File file, String parentDir) {
        try {
            if (file == null || !file.exists()) return;
            if (file.isDirectory()) {
                if (parentDir == null) {
                    // Only the outermost directory sets parentDir, so nested files are all
                    // measured against the same root.
                    parentDir = file.getPath();
                }
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (File f : subFiles) {
                        sendFile(endpointId, f, parentDir);
                    }
                }
            } else {
                // "NA" tells processFilePayload that the file was sent on its own and goes
                // straight into the app folder.
                String absoluteFilePath = "NA";
                if (parentDir != null) {
                    absoluteFilePath = FileUtils.getAbsoluteParentPath(file, parentDir);
                }
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                if (descriptor != null) {
                    Payload payload = Payload.fromFile(descriptor);
                    JSONObject fileInfo = new JSONObject();
                    JSONObject infoBody = new JSONObject();
                    // The payload id is created before sending, so the metadata can name the file
                    // payload that follows it.
                    infoBody.put("payloadId", payload.getId());
                    infoBody.put("filePath", absoluteFilePath);
                    infoBody.put("fileName", file.getName());
                    fileInfo.put("application_file", infoBody);
                    Payload payloadInfo = Payload.fromBytes(fileInfo.toString().getBytes(UTF_8));
                    //First, send the payload information.
                    Nearby.getConnectionsClient(this).sendPayload(endpointId, payloadInfo);
                    //Sending the file.
                    Nearby.getConnectionsClient(this).sendPayload(endpointId, payload);
                    //Track the outgoing payload so its transfer updates are counted.
                    incomingFilePayload.put(payload.getId(), payload);
                    // Starting at 0 lets onPayloadTransferUpdate add this payload's progress to
                    // bytesTransferred on the sending side too.
                    filePayloadTransferUpdate.put(payload.getId(), 0L);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Acts only when both the completed payload and its metadata are present, and removes both
     * entries so the same file is not moved twice. The final path is built beside the received
     * payload file, under a folder named after the app name resource.
     */
    private void processFilePayload(String endpointId, long payloadId) {
        Payload filePayload = completedFilePayload.get(payloadId);
        FileInfo additionalFileInfo = additionalFilePayloadInfo.get(payloadId);
        if (filePayload != null && additionalFileInfo != null) {
            completedFilePayload.remove(payloadId);
            additionalFilePayloadInfo.remove(payloadId);
            File payloadFile = filePayload.asFile().asJavaFile();
            String folderPath = additionalFileInfo.getFilePath();
            String fileName = additionalFileInfo.getFileName();
            // For example, "NA" gives "<app name>/", and a sent path gives "<app name>/" plus that
            // path. fileName is appended directly, so the path from the sender must end with a
            // separator to make a nested file.
            if (folderPath.equalsIgnoreCase("NA")) {
                folderPath = getResources().getString(R.string.app_name) + "/";
            } else {
                folderPath = getResources().getString(R.string.app_name) + "/" + folderPath;
            }
            Timber.d("File path: %s", folderPath);
            File baseFolder = new File(payloadFile.getParentFile(), getResources().getString(R.string.app_name));
            File folder = new File(payloadFile.getParentFile(), folderPath);
            String filePath = folderPath + fileName;
            Timber.d("Complete file path: %s", filePath);
            File file = new File(payloadFile.getParentFile(), filePath);
            // Both the target folder and file must resolve inside the app folder; a path like
            // "../x" resolves outside it, so the file is left where Nearby put it.
            if (!isInsideFolder(baseFolder, folder) || !isInsideFolder(baseFolder, file)) {
                Timber.d("Rejected file path: %s", filePath);
                return;
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The result of renameTo is not checked, and filesTransferred is counted either way.
            payloadFile.renameTo(file);
            filesTransferred++;
            // A single-file transfer is opened right away with the system viewer; multi-file
            // transfers are not opened.
            if (totalFiles == 1) {
                IntentUtils intentUtils = new IntentUtils(getApplicationContext());
                intentUtils.openMedia(file);
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved first. For
     * example, base /d/App and target /d/App/../x give /d/x, which fails. Adding the separator
     * keeps /d/AppOther from matching /d/App.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Returns true when the target is the base itself or any path below it.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Timber.e(e);
            // If a path cannot be resolved, the target is treated as outside the base.
            return false;
        }
    }

    /**
     * Sends a plain UTF-8 string as a BYTES payload; payloadCallback on the peer matches it by
     * equals or contains.
     */
    private void sendBytePayload(String messageBody, String endpointId) {
        Payload payload = Payload.fromBytes(messageBody.getBytes(UTF_8));
        Nearby.getConnectionsClient(getApplicationContext()).sendPayload(endpointId, payload);
    }

    /**
     * Wraps the text as {"text_payload":{"sharedText":...}} so the receiver can tell it from other
     * messages; returns null if building the JSON fails.
     */
    private String buildTextPayload(String sharedText) {
        String textPayload = null;
        try {
            JSONObject messageBody = new JSONObject();
            JSONObject textPayloadJson = new JSONObject();
            textPayloadJson.put("sharedText", sharedText);
            messageBody.put("text_payload", textPayloadJson);
            textPayload = messageBody.toString();
        } catch (Exception e) {
            Timber.e(e);
        }
        return textPayload;
    }

    private void processSharedText(String sharedText, String endpointId) {
        if (sharedText != null && !sharedText.isEmpty() && sharedText.contains("http")) {
            if (!sharedText.startsWith("http")) {
                sharedText = sharedText.substring(sharedText.indexOf("http"));
            }
            // Opening links straight away is off by default; otherwise the user is asked through a
            // notification naming the sender.
            if (preferences.getBoolean(getResources().getString(R.string.browser_link_permission_key), false)) {
                IntentUtils intentUtils = new IntentUtils(getApplicationContext());
                intentUtils.openBrowserLink(sharedText);
            } else {
                NotificationUtils.showBrowserLinkNotification(sharedText, DeviceManager.getDeviceName(endpointId), getApplicationContext());
            }
        }
    }

    // Lets file:// URIs be handed to other apps without a FileUriExposedException.
    private void disableUriExposureCheck() {
        // The StrictMode method is looked up by reflection on Android N and newer; a failure is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Sends this device's name, id and avatar signature as one ddp_packet to all listed endpoints
     * in a single call; the peers' ddp_packet branch stores them.
     */
    private void broadcastDeviceInfoUpdate(List<String> endpoints) {
        try {
            //Build the json data for sending.
            JSONObject ddpData = new JSONObject();
            JSONObject data = new JSONObject();
            DeviceInfo deviceInfo = DeviceUtils.getOwnDeviceInfo(this);
            data.put("deviceName", deviceInfo.getDeviceName());
            data.put("deviceId", deviceInfo.getDeviceId());
            data.put("avatarSignature", deviceInfo.getAvatarSignature());
            ddpData.put("ddp_packet", data);
            Payload payload = Payload.fromBytes(ddpData.toString().getBytes(UTF_8));
            Nearby.getConnectionsClient(getApplicationContext()).sendPayload(endpoints, payload);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Advertising and discovery both call this, and Nearby peers only find each other when both
     * use the same strategy.
     */
    private Strategy getStrategy() {
        //Always use Nearby P2P_STAR.
        Strategy strategy = Strategy.P2P_STAR;
        Timber.d("Nearby strategy %s: ", strategy.getClass().getSimpleName());
        return strategy;
    }

    /**
     * Only PC-type devices are handled here; callers drop Nearby endpoints separately with
     * stopAllEndpoints.
     */
    private void disconnectAlliShareDevices() {
        List<DeviceInfo> connectedDeviceList = DeviceManager.getAllConnectedDevices();
        for (DeviceInfo deviceInfo : connectedDeviceList) {
            if (deviceInfo != null && deviceInfo.getDeviceType() == DeviceType.PC) {
                NetworkHandler networkHandler = new NetworkHandler();
                networkHandler.disconnect(deviceInfo.getSocketManager());
            }
        }
    }

    /**
     * Updates the local model and UI, then sends device_busy or device_available to that same
     * endpoint, so it must be a Nearby endpoint.
     */
    private void changeDeviceAvailability(String endpointId, boolean isBusy) {
        DeviceManager.changeDeviceAvailability(endpointId, isBusy);
        BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", getApplicationContext());
        if (isBusy) {
            sendBytePayload("device_busy", endpointId);
        } else {
            sendBytePayload("device_available", endpointId);
        }
    }

    /**
     * Resets every map, the mobile queue and the main counters after a failure, a cancel or a
     * stop; filesQueuePC is not touched here.
     */
    private void clearCounters() {
        Timber.d("Clearing counters");
        incomingFilePayload.clear();
        filePayloadTransferUpdate.clear();
        completedFilePayload.clear();
        additionalFilePayloadInfo.clear();
        filesQueueMobile.clear();
        existingProgress = 0;
        filesTransferred = 0;
        bytesTransferred = 0;
        transferStartTime = 0;
        totalFiles = 0;
        totalBytes = 0;
    }

    private void performCleanup(boolean unregisterReceiver) {
        try {
            // Only onDestroy unregisters the receiver; stop_advertise keeps it so the service can
            // still take commands.
            if (unregisterReceiver)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(TaskReceiver);
            // Tear-down runs in order: drop all endpoints, drop PC sockets, clear the device list,
            // then stop advertising and discovery. An exception in any step skips the steps after
            // it, including resetting isRunning and cancelling notifications.
            Nearby.getConnectionsClient(this).stopAllEndpoints();
            disconnectAlliShareDevices();
            DeviceManager.clearAllDiscoveredDevices();
            stopNearbyAdvertise();
            stopNearbyDiscovery();
            isRunning = false;
            NotificationUtils.cancelAllNotifications(getApplicationContext());
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
