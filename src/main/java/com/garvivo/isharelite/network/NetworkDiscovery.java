/*
 * Start and stop contract shared by both LAN discovery scanners.
 */
package com.garvivo.isharelite.network;

public interface NetworkDiscovery {
    void start();

    void stop();
}
