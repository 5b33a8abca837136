/*
 * Scans the local subnet with the AndroidNetworkTools SubnetDevices scanner on a background
 * thread. For each device it finds that DeviceManager does not report as connected, it queues a
 * DiscoveryHelper probe on a fixed pool of 50 threads. When the scan finishes the pool is shut
 * down, so no new probes are queued but queued ones still run. stop() shuts the pool down at once
 * and interrupts the scan thread. The pool is made only in the constructor, so once it is shut
 * down, a later start() scans but queues no probes.
 */
package com.garvivo.isharelite.network;

import com.garvivo.isharelite.listener.DeviceDiscoveryListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * This class takes help of the AndroidNetworkTools library to scan for other devices in LAN.
 *
 * @see DiscoveryHelper
 */
public class AssistedNetworkDiscovery implements NetworkDiscovery {
    private final static int MAX_THREADS = 50;
    private ExecutorService executorService;
    private DeviceDiscoveryListener deviceDiscoveryListener;
    private int port;
    private Thread thread;

    public AssistedNetworkDiscovery(int port, DeviceDiscoveryListener deviceDiscoveryListener) {
        this.executorService = Executors.newFixedThreadPool(MAX_THREADS);
        this.port = port;
        this.deviceDiscoveryListener = deviceDiscoveryListener;
    }

    public void start() {
        thread = new Thread(
                new Runnable() {
                    public void run() {
                        Timber.d("Port: %d", port);
                        // The scanner uses as many threads as the probe pool.
                        SubnetDevices.fromLocalAddress().setNoThreads(MAX_THREADS).findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                            @Override
                            public void onDeviceFound(Device device) {
                                Timber.d("Device found: %s", device.ip);
                                // Skips submission once onFinished or stop has shut the pool down,
                                // and skips hosts that already have a connection.
                                if (!executorService.isShutdown() && !DeviceManager.isHostConnected(device.ip))
                                    executorService.execute(new DiscoveryHelper(device.ip, port, deviceDiscoveryListener));
                            }

                            @Override
                            public void onFinished(ArrayList<Device> devicesFound) {
                                Timber.d("Network scanning finished");
                                if (!executorService.isShutdown()) {
                                    Timber.d("Avoiding further task submission to the executor service");
                                    // A plain shutdown refuses new tasks but lets queued and
                                    // running probes finish.
                                    executorService.shutdown();
                                }
                            }
                        });
                    }
                });
        thread.start();
    }

    public void stop() {
        Timber.d("Stopping assisted discovery task");
        try {
            if (executorService != null && !executorService.isShutdown()) {
                Timber.d("Shutting down executor service");
                // shutdownNow drops queued probes and interrupts running ones.
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Interrupts the thread that started the scan; this runs even if the shutdown above
            // threw.
            if (thread != null && !thread.isInterrupted()) {
                thread.interrupt();
            }
        }
    }
}
