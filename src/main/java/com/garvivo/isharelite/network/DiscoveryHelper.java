/*
 * Probes one host for a peer running this app's discovery protocol and reports it to the listener
 * if it answers. The probe first checks reachability, then connects on the given port and writes
 * "connection_check". It then reads replies until one contains "ddp_packet", and builds a PC-type
 * DeviceInfo from the JSON in it. Any failure ends the probe quietly, with no callback.
 */
package com.garvivo.isharelite.network;

import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.listener.DeviceDiscoveryListener;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

import timber.log.Timber;

public class DiscoveryHelper implements Runnable {
    /**
     * Milliseconds a probed peer has to send its reply.
     */
    private static final int REPLY_TIMEOUT = 2000;
    private DeviceDiscoveryListener deviceDiscoveryListener;
    private String ipAddress;
    private int port;

    DiscoveryHelper(String ipAddress, int port, DeviceDiscoveryListener deviceDiscoveryListener) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.deviceDiscoveryListener = deviceDiscoveryListener;
    }

    @Override
    public void run() {
        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            // The TCP connection is tried only for hosts that pass the reachability check.
            if (NetworkUtils.isReachable(inetAddress)) {
                Timber.d("Found ip: %s", ipAddress);
                // Try-with-resources closes the socket on every path, including a timeout or bad
                // JSON.
                try (Socket socket = new Socket(ipAddress, port)) {
                    if (socket.isConnected()) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        // The resolved host name is only a placeholder; it is replaced by the name
                        // the peer reports.
                        deviceInfo.setDeviceName(inetAddress.getHostName());
                        deviceInfo.setDeviceIp(inetAddress.getHostAddress());
                        // A local MAC lookup result of "-" is replaced by the peer's own MAC
                        // further down.
                        deviceInfo.setDeviceMac(NetworkUtils.getHardwareAddress(inetAddress.getHostAddress()));
                        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                        // writeUTF sends a two-byte length followed by modified UTF-8, so the peer
                        // must read it with readUTF.
                        dataOutputStream.writeUTF("connection_check");
                        dataOutputStream.flush();
                        // Each read waits at most this long, so a peer that stays silent cannot
                        // hold the thread.
                        socket.setSoTimeout(REPLY_TIMEOUT);
                        // Other messages are read and ignored; the loop ends only on a
                        // "ddp_packet" reply or an exception, such as the peer closing the socket
                        // or the read timing out.
                        while (true) {
                            String json = dataInputStream.readUTF();
                            // A substring test, so any message mentioning "ddp_packet" is treated
                            // as the reply and parsed.
                            if (json.contains("ddp_packet")) {
                                Timber.d("DDP packet received: %s", json);
                                JSONObject jsonObject = new JSONObject(json);
                                Type type = new TypeToken<DeviceInfo>() {
                                }.getType();
                                // The "ddp_packet" field holds a JSON string of its own, which
                                // Gson maps onto DeviceInfo.
                                DeviceInfo peerDeviceInfo = new Gson().fromJson(jsonObject.getString("ddp_packet"), type);
                                deviceInfo.setDeviceName(peerDeviceInfo.getDeviceName());
                                deviceInfo.setEndpointId(peerDeviceInfo.getEndpointId());
                                deviceInfo.setDeviceId(peerDeviceInfo.getDeviceId());
                                if (deviceInfo.getDeviceMac().equals("-"))
                                    deviceInfo.setDeviceMac(peerDeviceInfo.getDeviceMac());
                                // Every peer found by this probe is labelled a PC.
                                deviceInfo.setDeviceType(DeviceType.PC);
                                deviceDiscoveryListener.onDeviceDiscovered(deviceInfo);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unknown hosts, refused connections, read timeouts and JSON errors all land here and
            // are logged at info level.
            Timber.i(e);
        }
    }
}
