/*
 * Collects this device's network details and probes other hosts on the local network. Its own
 * addresses come from WifiManager and ConnectivityManager. The DHCP gateway integer is turned into
 * dotted text by intToIpv4, unless the hotspot check reports that the device is hosting. Other
 * hosts are probed with a shell ping that falls back to InetAddress.isReachable, and their MAC
 * addresses are looked up in the kernel ARP table. Every method is static and nothing is kept
 * between calls.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Common network operations.
 */
public class NetworkUtils {

    /**
     * String.format fills in the IP with its dots escaped. The pattern then matches a whole
     * /proc/net/arp row for exactly that address whose next two columns read 0x1 and 0x2, followed
     * by a MAC, a literal * and one device name; group 1 captures the MAC.
     */
    private static final String MAC_REGEX = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
    /**
     * An exit status of 0 from this ping counts as reachable; with -w 2 each call can block for up
     * to about two seconds per host.
     */
    private static final String CMD = "/system/bin/ping -w 2 -c 2 -W 0.2 -i 0.2 %s";
    private static final int TIMEOUT = 500;

    /**
     * Convert integer IPv4-address to string, reversing the byte order.
     */
    private static String intToIpv4(int addr) {
        String ip = ((addr >> 24 & 0xFF) + "." + ((addr >> 16) & 0xFF) + "."
                + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF));
        String[] arr = ip.split("\\.");
        ip = "";
        for (int i = arr.length - 1; i >= 0; i--) {
            ip += arr[i];
            if (i != 0) {
                ip += ".";
            }
        }

        return ip;
    }

    /**
     * Return device's default gateway IP address as a string.
     */
    public static String getDefaultGateway(final Context context) {
        String ipAddress = null;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // When the hotspot check succeeds, the DHCP data is ignored and this fixed address is
            // returned; without a WifiManager the result stays null.
            if (isHotspotEnabled(context)) {
                ipAddress = "192.168.43.1";
            } else {
                ipAddress = intToIpv4(dhcpInfo.gateway);
            }
        }

        return ipAddress;
    }

    /**
     * Return device's private IP address in the local network.
     */
    public static String getPrivateIp(Context context) {
        String ipAddress = null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns null unless an active network exists and it is Wi-Fi.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int networkId = wifiManager.getConnectionInfo().getIpAddress();
                ipAddress = Formatter.formatIpAddress(networkId);
            }
        }

        return ipAddress;
    }

    /**
     * Checks whether the device's hotspot is enabled.
     */
    private static boolean isHotspotEnabled(Context context) {
        boolean isEnabled = false;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only methods declared on the runtime class are searched; if none is named
        // isWifiApEnabled, or the call throws, the result stays false.
        Method[] methods = wifiManager.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    isEnabled = (Boolean) method.invoke(wifiManager);
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        }

        Timber.d("isHotspotEnabled: %b", isEnabled);

        return isEnabled;
    }

    /**
     * Fetches the MAC address of a device on the network using the IP address.
     */
    public static String getHardwareAddress(String ip) {
        String mac = "-";
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            // The result stays "-" when no row matches or the file cannot be read.
            String macRegex = String.format(MAC_REGEX, ip.replace(".", "\\."));
            Pattern pattern = Pattern.compile(macRegex);
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    mac = matcher.group(1);
                    break;
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return mac;
    }

    /**
     * Checks connectivity to a device in the local network.
     */
    public static boolean isReachable(InetAddress inetAddress) {
        boolean isReachable;
        try {
            Process ps = Runtime.getRuntime().exec(String.format(CMD, inetAddress.getHostAddress()));
            isReachable = ps.waitFor() == 0;
            // Ends the process and closes its pipes, which a scan would otherwise pile up.
            ps.destroy();
            if (!isReachable) {
                // Fallback with a 500 ms timeout, tried only when ping exits non-zero.
                isReachable = inetAddress.isReachable(TIMEOUT);
            }
        } catch (Exception e) {
            isReachable = false;
            Timber.i(e);
        }
        return isReachable;
    }

    /**
     * Checks whether a device is connected to a network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Trims a string and replaces its spaces with plus signs.
     */
    public static String getEncodedString(String url) {
        try {
            // Null strings, empty strings and strings without a space come back unchanged.
            // Trimming first keeps spaces at the ends from turning into pluses, so " a b " becomes
            // "a+b".
            if (url != null && !url.isEmpty() && url.contains(" ")) {
                url = url.trim().replaceAll(" ", "+");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return url;
    }
}
