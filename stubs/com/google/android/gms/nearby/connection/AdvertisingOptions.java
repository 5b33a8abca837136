/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven); see
 * ConnectionsClient for how the in-process replacement works.
 */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    private AdvertisingOptions() {
    }

    public static final class Builder {
        /** Every party here is in one process, so the strategy changes nothing. */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions();
        }
    }
}
