/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven); see
 * ConnectionsClient for how the in-process replacement works.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {

    private final Status status;

    ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
