/*
 * Plays the remote phone in NearbyTest, calling the Nearby connections client from a second
 * context so that the app sees a real advertiser, discoverer or connector. advertise, discover and
 * connect share two callbacks. The lifecycle callback accepts every incoming connection and keeps
 * the current endpoint in connectedTo. The payload callback stores text messages, file payloads
 * and final transfer statuses. send, sendFile and requestTransfer all address connectedTo, so a
 * connection must succeed before any of them is called.
 */
package com.garvivo.isharelite;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A second phone in the test's process, driven through the same Nearby calls the app makes. It
 * accepts every connection and keeps what it receives.
 */
class PeerPhone {

    /**
     * Advertising and discovery only meet when both sides use the same service id, so this must
     * equal the id the app uses.
     */
    static final String SERVICE_ID = "com.garvivo.quickdrop";

    final ConnectionsClient client = Nearby.getConnectionsClient(AppTestCase.peerContext());
    /**
     * Insertion order is kept, so the first endpoint found is the first key, which is the one
     * NearbyTest connects to.
     */
    final Map<String, String> found = new LinkedHashMap<>();
    /**
     * Every byte payload, decoded as UTF-8 in arrival order; plain words such as device_busy and
     * JSON messages land here alike.
     */
    final List<String> messages = new ArrayList<>();
    /**
     * Keyed by payload id, matching the payloadId in the app's application_file descriptions.
     */
    final Map<Long, File> files = new LinkedHashMap<>();
    final Map<Long, Integer> statuses = new LinkedHashMap<>();
    final List<String> disconnected = new ArrayList<>();
    String connectedTo;

    final PayloadCallback payloads = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            if (payload.getType() == Payload.Type.BYTES) {
                messages.add(new String(payload.asBytes(), UTF_8));
            } else {
                files.put(payload.getId(), payload.asFile().asJavaFile());
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            // Only final updates are kept, so an entry appears once a payload has succeeded,
            // failed or been cancelled, and a later final update for the same id overwrites it.
            if (update.getStatus() != PayloadTransferUpdate.Status.IN_PROGRESS) {
                statuses.put(update.getPayloadId(), update.getStatus());
            }
        }
    };

    final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            client.acceptConnection(endpointId, payloads);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            // Status code 0 is success; only then does the endpoint become the current connection.
            if (resolution.getStatus().getStatusCode() == 0) {
                connectedTo = endpointId;
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            disconnected.add(endpointId);
            // Clearing connectedTo leaves later send calls with no endpoint to address.
            connectedTo = null;
        }
    };

    void advertise(String name) {
        client.startAdvertising(name, SERVICE_ID, lifecycle,
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build());
    }

    void discover() {
        client.startDiscovery(SERVICE_ID, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                found.put(endpointId, info.getEndpointName());
            }

            @Override
            public void onEndpointLost(String endpointId) {
            }
        }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build());
    }

    void connect(String endpointId) {
        // The endpoint name uses the same semicolon-separated layout as the names the tests
        // advertise.
        client.requestConnection("Peer phone;peer-id;42;5550100;1", endpointId, lifecycle);
    }

    void send(String message) {
        client.sendPayload(connectedTo, Payload.fromBytes(message.getBytes(UTF_8)));
    }

    /** Sends one file the way the app does: its application_file description, then its bytes. */
    long sendFile(File file, String filePath) throws Exception {
        // The description goes out before the bytes, so the receiver already knows the payload's
        // id, path and name when the file arrives. The id is returned so callers can look up the
        // payload's status.
        Payload payload = Payload.fromFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        JSONObject info = new JSONObject().put("payloadId", payload.getId()).put("filePath", filePath)
                .put("fileName", file.getName());
        send(new JSONObject().put("application_file", info).toString());
        client.sendPayload(connectedTo, payload);
        return payload.getId();
    }

    void requestTransfer(long totalFiles, long totalBytes) throws Exception {
        JSONObject request = new JSONObject().put("totalFiles", totalFiles).put("totalBytes", totalBytes);
        send(new JSONObject().put("file_transfer_request", request).toString());
    }
}
