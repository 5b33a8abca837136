/*
 * Stand-in for the AndroidNetworkTools subnet scanner (not served by Maven). It checks every
 * address of the local address's /24 for reachability on the number of threads given, reports
 * each one that answers through onDeviceFound and then calls onFinished. The local address comes
 * from the system property "subnet.localAddress" and defaults to 127.0.0.1, so a run on this
 * machine scans the loopback range only.
 */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SubnetDevices {

    private static final int TIMEOUT_MILLIS = 1000;

    private final String localAddress;
    private int noThreads = 100;

    private SubnetDevices(String localAddress) {
        this.localAddress = localAddress;
    }

    public static SubnetDevices fromLocalAddress() {
        return new SubnetDevices(System.getProperty("subnet.localAddress", "127.0.0.1"));
    }

    public SubnetDevices setNoThreads(int noThreads) {
        this.noThreads = noThreads;
        return this;
    }

    public SubnetDevices findDevices(OnSubnetDeviceFound listener) {
        String segment = localAddress.substring(0, localAddress.lastIndexOf('.'));
        ArrayList<Device> found = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(noThreads);
        for (int i = 1; i < 255; i++) {
            String ip = segment + "." + i;
            pool.execute(() -> {
                try {
                    if (InetAddress.getByName(ip).isReachable(TIMEOUT_MILLIS)) {
                        Device device = new Device(ip);
                        synchronized (found) {
                            found.add(device);
                        }
                        listener.onDeviceFound(device);
                    }
                } catch (Exception ignored) {
                    // An address that cannot be checked is not reported.
                }
            });
        }
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        listener.onFinished(found);
        return this;
    }

    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);

        void onFinished(ArrayList<Device> devicesFound);
    }
}
