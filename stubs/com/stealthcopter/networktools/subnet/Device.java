/*
 * Stand-in for the AndroidNetworkTools subnet scanner (not served by Maven): one host that
 * answered on the local subnet.
 */
package com.stealthcopter.networktools.subnet;

public class Device {

    public final String ip;

    public Device(String ip) {
        this.ip = ip;
    }
}
