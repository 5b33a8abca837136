/*
 * Probes every address in the default gateway's /24-style segment by queuing one DiscoveryHelper
 * per address on a fixed pool of 50 threads, all from a background thread. It skips hosts that
 * DeviceManager reports as connected. After the last address is queued, it shuts the pool down so
 * queued probes still finish. stop() can cut the loop short by shutting the pool down at once and
 * interrupting the loop thread. The gateway is read once, in the constructor, so a network change
 * after construction is not seen.
 */
package com.garvivo.isharelite.network;

import android.content.Context;

import com.garvivo.isharelite.listener.DeviceDiscoveryListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.util.NetworkUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class CustomNetworkDiscovery implements NetworkDiscovery {
    private final static int MAX_THREADS = 50;
    private ExecutorService executorService;
    private DeviceDiscoveryListener deviceDiscoveryListener;
    private int port;
    private String defaultGateway;
    private Thread thread;

    public CustomNetworkDiscovery(int port, DeviceDiscoveryListener deviceDiscoveryListener, Context context) {
        this.executorService = Executors.newFixedThreadPool(MAX_THREADS);
        this.port = port;
        // Read once here; the scan loop in start() uses this stored value.
        this.defaultGateway = NetworkUtils.getDefaultGateway(context);
        this.deviceDiscoveryListener = deviceDiscoveryListener;
    }

    public void start() {
        thread = new Thread(
                new Runnable() {
                    public void run() {
                        Timber.d("Port: %d", port);
                        Timber.d("Default gateway: %s", defaultGateway);
                        // Without a dotted gateway address, nothing is probed and the pool is not
                        // shut down here.
                        if (defaultGateway != null && defaultGateway.contains(".")) {
                            String addressSegment = defaultGateway.substring(0, defaultGateway.lastIndexOf("."));
                            Timber.d("Address segment: %s", addressSegment);
                            for (int i = 1; i <= 255; i++) {
                                String ipAddress = addressSegment + "." + i;
                                // Checked before each submission, so a stop() during the loop ends
                                // it early.
                                if (executorService.isShutdown()) {
                                    Timber.d("Executor service is in the shut down state, breaking the loop");
                                    break;
                                }
                                // Hosts that are already connected need no discovery
                                if (DeviceManager.isHostConnected(ipAddress))
                                    continue;
                                try {
                                    executorService.execute(new DiscoveryHelper(ipAddress, port, deviceDiscoveryListener));
                                } catch (RejectedExecutionException e) {
                                    // stop shut the pool down after the check above.
                                    break;
                                }
                            }
                            // Reached after a full loop or a break; on a break caused by stop(),
                            // the pool is already shut down and this is skipped.
                            if (!executorService.isShutdown()) {
                                Timber.d("Avoiding further task submission to the executor service");
                                executorService.shutdown();
                            }
                        }
                    }
                });
        thread.start();
    }

    public void stop() {
        Timber.d("Stopping custom discovery task");
        try {
            if (executorService != null && !executorService.isShutdown()) {
                Timber.d("Shutting down executor service");
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (thread != null && !thread.isInterrupted()) {
                thread.interrupt();
            }
        }
    }
}
