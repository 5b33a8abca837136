/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven); see
 * ConnectionsClient for how the in-process replacement works.
 */
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    public abstract void onDisconnected(String endpointId);
}
