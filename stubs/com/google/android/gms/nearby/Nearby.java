/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven); see
 * ConnectionsClient for how the in-process replacement works.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.HashMap;
import java.util.Map;

public final class Nearby {

    private static final Map<Context, ConnectionsClient> CLIENTS = new HashMap<>();

    private Nearby() {}

    /**
     * One client per application context, as the real API has one per app. A second party in
     * the same process passes a context that is its own application context.
     */
    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectionsClient client = CLIENTS.get(app);
        if (client == null) {
            client = new ConnectionsClient();
            CLIENTS.put(app, client);
        }
        return client;
    }
}
