/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven).
 *
 * An in-process replacement: every party (the app's service, and a peer phone that a run or test
 * drives through the same calls) gets its own client from Nearby.getConnectionsClient. Parties
 * that advertise a service id are found by parties that discover it; a connection is made once
 * both sides accept it; BYTES payloads arrive as copies of the bytes sent, and FILE payloads are
 * copied chunk by chunk into a new file under the receiver's Download/Nearby folder, with
 * IN_PROGRESS updates on both sides, then SUCCESS, CANCELED (cancelPayload) or FAILURE (a broken
 * copy). Every callback runs on the main thread, in the order the events happen. A party that
 * stops advertising is reported lost to the parties discovering it.
 */
package com.google.android.gms.nearby.connection;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionsClient {

    private static final int CHUNK_SIZE = 64 * 1024;
    private static final List<ConnectionsClient> PARTIES = Collections.synchronizedList(new ArrayList<>());
    private static int nextEndpoint = 1;
    /** Payload ids are unique, so either side of a transfer can cancel it. */
    private static final Set<Long> CANCELLED = ConcurrentHashMap.newKeySet();

    private final String endpointId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    private String advertisedName;
    private String advertisedService;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveredService;
    private EndpointDiscoveryCallback discoveryCallback;

    /** One side's view of a connection to another party. */
    private static final class Link {
        final ConnectionsClient other;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloadCallback;
        boolean accepted;
        boolean connected;

        Link(ConnectionsClient other, ConnectionLifecycleCallback lifecycle) {
            this.other = other;
            this.lifecycle = lifecycle;
        }
    }

    /**
     * In the public API, ConnectionsClient is an interface obtained from
     * Nearby.getConnectionsClient. This class can also be built directly, and each instance joins
     * PARTIES for the rest of the process.
     */
    public ConnectionsClient() {
        synchronized (PARTIES) {
            endpointId = String.format("E%03d", nextEndpoint++);
            PARTIES.add(this);
        }
    }

    private static ConnectionsClient party(String endpointId) {
        synchronized (PARTIES) {
            for (ConnectionsClient client : PARTIES) {
                if (client.endpointId.equals(endpointId)) return client;
            }
        }
        return null;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        advertisedName = name;
        advertisedService = serviceId;
        advertisingCallback = callback;
        synchronized (PARTIES) {
            for (ConnectionsClient client : PARTIES) {
                if (client != this && serviceId.equals(client.discoveredService)) {
                    client.found(this);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Parties discovering the service id that this one advertised lose it, as on a phone. */
    public void stopAdvertising() {
        String service = advertisedService;
        advertisedService = null;
        advertisingCallback = null;
        if (service == null) {
            return;
        }
        synchronized (PARTIES) {
            for (ConnectionsClient client : PARTIES) {
                EndpointDiscoveryCallback callback = client.discoveryCallback;
                if (client != this && service.equals(client.discoveredService) && callback != null) {
                    post(() -> callback.onEndpointLost(endpointId));
                }
            }
        }
    }

    /**
     * As on a phone, discovery is reported as started first: the task completes on the main
     * thread, its listeners run, and only then are the parties already advertising found.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discoveredService = serviceId;
        discoveryCallback = callback;
        TaskCompletionSource<Void> started = new TaskCompletionSource<>();
        post(() -> {
            started.setResult(null);
            synchronized (PARTIES) {
                for (ConnectionsClient client : PARTIES) {
                    if (client != this && serviceId.equals(client.advertisedService)) {
                        found(client);
                    }
                }
            }
        });
        return started.getTask();
    }

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback callback = discoveryCallback;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
        if (callback != null) {
            post(() -> callback.onEndpointFound(advertiser.endpointId, info));
        }
    }

    public void stopDiscovery() {
        discoveredService = null;
        discoveryCallback = null;
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient target = party(endpointId);
        if (target == null || target.advertisingCallback == null) {
            return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        Link mine = new Link(target, callback);
        Link theirs = new Link(this, target.advertisingCallback);
        links.put(target.endpointId, mine);
        target.links.put(this.endpointId, theirs);
        ConnectionInfo toMe = new ConnectionInfo(target.advertisedName);
        ConnectionInfo toThem = new ConnectionInfo(name);
        post(() -> mine.lifecycle.onConnectionInitiated(target.endpointId, toMe));
        post(() -> theirs.lifecycle.onConnectionInitiated(this.endpointId, toThem));
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        Link mine = links.get(endpointId);
        if (mine == null) {
            return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        mine.payloadCallback = payloadCallback;
        mine.accepted = true;
        Link theirs = mine.other.links.get(this.endpointId);
        if (theirs != null && theirs.accepted && !mine.connected) {
            mine.connected = true;
            theirs.connected = true;
            ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
            post(() -> mine.lifecycle.onConnectionResult(endpointId, ok));
            post(() -> theirs.lifecycle.onConnectionResult(this.endpointId, ok));
        }
        return Tasks.forResult(null);
    }

    public void disconnectFromEndpoint(String endpointId) {
        Link mine = links.remove(endpointId);
        if (mine != null) {
            Link theirs = mine.other.links.remove(this.endpointId);
            if (theirs != null && theirs.connected) {
                post(() -> theirs.lifecycle.onDisconnected(this.endpointId));
            }
        }
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String endpoint : new ArrayList<>(links.keySet())) {
            disconnectFromEndpoint(endpoint);
        }
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        for (String endpoint : endpointIds) {
            sendPayload(endpoint, payload);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        Link mine = links.get(endpointId);
        if (mine == null || !mine.connected) {
            return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        sender.execute(() -> deliver(mine, endpointId, payload));
        return Tasks.forResult(null);
    }

    public Task<Void> cancelPayload(long payloadId) {
        CANCELLED.add(payloadId);
        return Tasks.forResult(null);
    }

    private void deliver(Link mine, String endpointId, Payload payload) {
        Link theirs = mine.other.links.get(this.endpointId);
        if (theirs == null || theirs.payloadCallback == null) {
            return;
        }
        PayloadCallback receiver = theirs.payloadCallback;
        long id = payload.getId();
        if (payload.getType() == Payload.Type.BYTES) {
            Payload copy = Payload.receivedBytes(id, payload.asBytes());
            long size = copy.asBytes().length;
            post(() -> receiver.onPayloadReceived(this.endpointId, copy));
            update(mine, endpointId, theirs, id, PayloadTransferUpdate.Status.SUCCESS, size);
            return;
        }
        long size = payload.asFile().getSize();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nearby");
        File target = new File(folder, String.valueOf(id));
        Payload received = Payload.received(id, target, size);
        post(() -> receiver.onPayloadReceived(this.endpointId, received));
        long copied = 0;
        int status = PayloadTransferUpdate.Status.SUCCESS;
        folder.mkdirs();
        try (InputStream in = new FileInputStream(payload.asFile().asParcelFileDescriptor().getFileDescriptor());
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (CANCELLED.contains(id) || mine.other.links.get(this.endpointId) == null) {
                    status = CANCELLED.contains(id) ? PayloadTransferUpdate.Status.CANCELED
                            : PayloadTransferUpdate.Status.FAILURE;
                    break;
                }
                out.write(buffer, 0, read);
                copied += read;
                update(mine, endpointId, theirs, id, PayloadTransferUpdate.Status.IN_PROGRESS, copied);
            }
        } catch (IOException e) {
            status = PayloadTransferUpdate.Status.FAILURE;
        }
        if (status == PayloadTransferUpdate.Status.SUCCESS && CANCELLED.contains(id)) {
            status = PayloadTransferUpdate.Status.CANCELED;
        }
        if (status != PayloadTransferUpdate.Status.SUCCESS) {
            target.delete();
        }
        update(mine, endpointId, theirs, id, status, copied);
    }

    private void update(Link mine, String endpointId, Link theirs, long id, int status, long copied) {
        PayloadTransferUpdate update = new PayloadTransferUpdate(id, status, copied);
        if (mine.payloadCallback != null) {
            PayloadCallback own = mine.payloadCallback;
            post(() -> own.onPayloadTransferUpdate(endpointId, update));
        }
        post(() -> theirs.payloadCallback.onPayloadTransferUpdate(this.endpointId, update));
    }
}
