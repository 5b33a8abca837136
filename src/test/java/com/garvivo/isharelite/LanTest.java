/*
 * Robolectric tests that run the app's LAN path against a DesktopPeer listening on a loopback
 * port. Before each test a peer is started with its own temp folder and its port is stored as the
 * app's default port; after the test the peer is closed. connect asks the app's service to connect
 * and waits until the peer has received a message. scanGateway points the Wi-Fi gateway at
 * loopback and runs CustomNetworkDiscovery against a given port. The tests drive discovery,
 * connect and disconnect, file and text sends, cancel and rejection, and offers made by the peer.
 * They check the results through the peer's received messages and folder, DeviceManager,
 * notifications and the saved files, and they poll with waitFor because the service and sockets
 * work on other threads.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.constant.Fields;
import com.garvivo.isharelite.fragment.DeviceManagerFragment;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.network.CustomNetworkDiscovery;
import com.garvivo.isharelite.receiver.NotificationBroadcastReceiver;
import com.garvivo.isharelite.sqlite.model.SqlTransferLog;
import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.NetworkUtils;
import com.garvivo.isharelite.util.PreferencesUtils;

import desktop.DesktopPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LanTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private DesktopPeer desktop;
    private File desktopFolder;

    @Before
    public void startDesktop() throws Exception {
        desktopFolder = Files.createTempDirectory("desktop").toFile();
        desktop = new DesktopPeer("Study PC", 0, desktopFolder);
        PreferencesUtils.getInstance(false, app).putString(app.getString(R.string.default_port_key),
                String.valueOf(desktop.getPort())).commit();
        PreferencesUtils.getInstance(false, app).putBoolean(Fields.IS_FIRST_LAUNCH, false).commit();
    }

    @After
    public void stopDesktop() throws Exception {
        // Runs after every test, including one that has already closed the peer itself, so close
        // must tolerate a second call.
        desktop.close();
    }

    /**
     * The ids are built from the port, so each test's peer gets its own endpoint. Type 2 matches
     * what the gateway scan reports for the peer.
     */
    private DeviceInfo desktopDevice() {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName("Study PC");
        device.setDeviceIp("127.0.0.1");
        device.setEndpointId("desktop-" + desktop.getPort());
        device.setDeviceId("desktop-id-" + desktop.getPort());
        device.setDeviceType(2);
        return device;
    }

    /**
     * Returns DeviceManager's entry for the endpoint, which is null if the connection never
     * registered; the wait only proves that the peer received a first message.
     */
    private DeviceInfo connect() {
        DeviceInfo device = desktopDevice();
        sendToService("establish_connection_without_payload", device, null, null);
        assertTrue(waitFor(() -> !desktop.received.isEmpty(), 10));
        return DeviceManager.getConnectedDevice(device.getEndpointId());
    }

    /** The scan that CustomNetworkDiscovery runs when the Wi-Fi's DHCP gateway is this machine. */
    private List<DeviceInfo> scanGateway(int port) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("127.0.0.1", NetworkUtils.getDefaultGateway(app));
        List<DeviceInfo> found = new ArrayList<>();
        // Discovery reports on other threads, so the returned list fills in later and callers must
        // poll it.
        new CustomNetworkDiscovery(port, found::add, app).start();
        return found;
    }

    /**
     * True while any thread has a DiscoveryHelper frame on its stack, which lets a test wait until
     * the probe threads have finished.
     */
    private static boolean probing() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("com.garvivo.isharelite.network.DiscoveryHelper")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void swipeFindsTheDesktopAndTheGatewayScanDoesToo() throws Exception {
        MainActivity activity = openTab(R.id.navigation_devices);
        startService();
        // Discovery stopped before Nearby reports that it started stops the LAN scan as well.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("foreground_service_intent").putExtra("action", "start_discovery"));
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("foreground_service_intent").putExtra("action", "stop_discovery"));
        // Nothing may be found within the 4-unit wait, which shows the early stop also halted the
        // LAN scan. Here a false result is the expected outcome.
        assertFalse(waitFor(() -> !DeviceManager.getAllDevices().isEmpty(), 4));
        ((DeviceManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        RecyclerView list = activity.findViewById(R.id.devicesRecyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0, 30));
        layOut(list);
        assertEquals("Study PC", ((TextView) list.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());
        // The list is built again from the devices known, as when a phone connects.
        BroadcastUtils.sendLocalBroadcast("device_activity_intent", "device_status_changed", app);
        idle();
        // Rebuilding the list must not show the desktop twice.
        assertEquals(1, list.getAdapter().getItemCount());

        // A text share opens the device picker, whose own scan must find the desktop as well.
        DeviceDetectionActivity share = Robolectric.buildActivity(DeviceDetectionActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup().get();
        RecyclerView grid = share.findViewById(R.id.devicesRecyclerView);
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() > 0, 30));

        List<DeviceInfo> found = scanGateway(desktop.getPort());
        assertTrue(waitFor(() -> !found.isEmpty(), 30));
        // The found device carries the same endpoint id form that desktopDevice builds, so both
        // paths name the peer alike.
        assertEquals("desktop-" + desktop.getPort(), found.get(0).getEndpointId());
        assertEquals(2, found.get(0).getDeviceType());

        // A host that takes the probe's connection and closes it without a reply frees the probe.
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AtomicInteger accepted = new AtomicInteger();
            // Accepts and closes every connection until the try block's end closes the socket,
            // which makes accept throw and ends the thread.
            new Thread(() -> {
                try {
                    while (true) {
                        mute.accept().close();
                        accepted.incrementAndGet();
                    }
                } catch (Exception e) {
                    // The test is over.
                }
            }).start();
            // The mute host yields no device. accepted > 0 shows it really was probed, and the
            // probing wait shows the probe thread ended rather than hanging on the silent socket.
            assertTrue(scanGateway(mute.getLocalPort()).isEmpty());
            assertTrue(waitFor(() -> accepted.get() > 0, 30));
            assertTrue(waitFor(() -> !probing(), 20));
        }
    }

    @Test
    public void connectsDisconnectsAndForgetsADesktopThatRefuses() throws Exception {
        MainActivity activity = openTab(R.id.navigation_devices);
        startService();
        DeviceInfo device = connect();
        assertNotNull(device);
        assertTrue(DeviceManager.isHostConnected("127.0.0.1"));
        // The first message the peer received is the connection packet.
        assertTrue(desktop.received.get(0).contains("ddp_packet"));

        List<DeviceInfo> found = scanGateway(desktop.getPort());
        // This wait is expected to time out, so its result is ignored and the list is checked
        // afterwards.
        waitFor(() -> !found.isEmpty(), 4);
        assertTrue("a connected host is not probed again", found.isEmpty());

        RecyclerView list = activity.findViewById(R.id.devicesRecyclerView);
        layOut(list);
        // Disconnecting also needs the positive button of the confirm dialog.
        list.getChildAt(0).findViewById(R.id.disconnectButtonLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> DeviceManager.getAllConnectedDevices().isEmpty(), 10));
        assertFalse(DeviceManager.isHostConnected("127.0.0.1"));
        assertEquals("the disconnected desktop stays listed", 1, DeviceManager.getAllDevices().size());
        // The desktop is found again, connected, at another address, and is then disconnected.
        DeviceInfo moved = desktopDevice();
        moved.setDeviceIp("127.0.0.2");
        moved.setConnected(true);
        DeviceManager.addDevice(moved);
        // Disconnecting must clear the host's connected state at the new address as well.
        DeviceManager.disconnectDevice(moved.getEndpointId());
        assertFalse(DeviceManager.isHostConnected("127.0.0.2"));

        // With the peer closed the connection is refused, and the app must drop the device from
        // its list.
        desktop.close();
        sendToService("establish_connection_without_payload", desktopDevice(), null, null);
        assertTrue("a refused connection forgets the device", waitFor(() -> DeviceManager.getAllDevices().isEmpty(), 10));
    }

    @Test
    public void filesAndAFolderReachTheDesktopResumingSkippingAndCountingMissingOnes() throws Exception {
        startService();
        // Sizes are in bytes. folder and twin are the parent folders of the files created in them,
        // so both folders are sent whole.
        File notes = file("notes.txt", 50_000);
        File folder = file("Album/x.jpg", 20_000).getParentFile();
        file("Album/sub/y.jpg", 30_000);
        // A folder with the same name as one of its ancestors.
        String twinName = Environment.getExternalStorageDirectory().getName();
        File twin = file(twinName + "/z.jpg", 3000).getParentFile();
        File partial = file("partial.bin", 40_000);
        File same = file("same.bin", 1000);
        File changed = file("changed.bin", 500);
        // The desktop already holds the first 15,000 of partial.bin's 40,000 bytes, so that file
        // should resume. It also holds an exact copy of same.bin, so that file should be skipped.
        Files.write(new File(desktopFolder, "partial.bin").toPath(), java.util.Arrays.copyOf(Files.readAllBytes(partial.toPath()), 15_000));
        Files.copy(same.toPath(), new File(desktopFolder, "same.bin").toPath());
        DeviceInfo device = connect();
        // The file changes after it was shared, while the desktop's user decides.
        desktop.setAnswer(() -> changed.setLastModified(changed.lastModified() - 60_000));

        sendToService("send_multiple_payloads", device, "multipleFiles",
                new ArrayList<>(List.of(notes, folder, twin, partial, same, changed)));
        // Seven files go out: notes, x.jpg, y.jpg, z.jpg, partial, same and changed. Taking away
        // one skipped duplicate and one file not found leaves 5 counted as transferred.
        assertTrue(waitFor(() -> "5 file(s) transferred successfully".equals(title(device.getFileProgressNotificationId())), 20));

        // Every file except changed.bin must match byte for byte, resumed and skipped ones
        // included, with the folder structure kept.
        for (String path : new String[]{"notes.txt", "Album/x.jpg", "Album/sub/y.jpg", twinName + "/z.jpg", "partial.bin", "same.bin"}) {
            assertArrayEquals(path, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()),
                    Files.readAllBytes(new File(desktopFolder, path).toPath()));
        }
        assertFalse(new File(desktopFolder, "changed.bin").exists());
        String text = notifications(app).getNotification(device.getFileProgressNotificationId()).extras.getString(Notification.EXTRA_TEXT);
        // 15,000 resumed bytes plus 1,000 skipped bytes make 16,000 bytes, and 16,000 / 1024 =
        // 15.625, shown as 15.63 KB.
        assertTrue(text, text.startsWith("Smart transfer helped you save 15.63 KB by resuming 1 file(s) and skipping 1 duplicate file(s). "
                + "1 file(s) not found on source device."));

        List<TransferLog> logs = new ArrayList<>();
        // The logs arrive through a callback, so the test waits until the list holds two.
        new SqlTransferLog(app).getRecyclableLogs(logs::addAll);
        assertTrue(waitFor(() -> logs.size() == 2, 5));
        // Status 1 is the value HistoryTest shows as Completed.
        assertEquals(1, logs.get(1).getStatus());
    }

    @Test
    public void textCancelAndRejectionBetweenPhoneAndDesktop() throws Exception {
        startService();
        DeviceInfo device = connect();
        sendToService("send_text_payload", device, "sharedText", "https://example.org/c");
        // The connection packet is the first message, so the text is the second.
        assertTrue(waitFor(() -> desktop.received.size() == 2, 10));
        assertEquals("https://example.org/c",
                new org.json.JSONObject(desktop.received.get(1)).getJSONObject("text_payload").getString("sharedText"));
        assertTrue(new File(desktopFolder, "texts.txt").exists());

        // The desktop takes the bytes in slowly, and the file is larger than the socket buffers
        // can hold, so the transfer is still under way when it is cancelled.
        desktop.setBytesPerSecond(2_000_000);
        File big = file("big.bin", 24_000_000);
        sendToService("send_payload", device, "singleFile", big);
        assertTrue(waitFor(() -> new File(desktopFolder, "big.bin").length() > 1_000_000, 30));
        // Calls the notification receiver directly, in place of a tap on the cancel action.
        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", "cancel_transfer")
                .putExtra("endpointId", device.getEndpointId()));
        assertTrue(waitFor(() -> app.getString(R.string.transfer_cancelled).equals(title(device.getFileProgressNotificationId())), 20));
        // The cut-off copy stays smaller than the source.
        assertTrue(new File(desktopFolder, "big.bin").length() < big.length());

        // From here on the peer declines every offer.
        desktop.setAnswer(() -> false);
        sendToService("send_payload", device, "singleFile", file("small.txt", 10));
        assertTrue(waitFor(() -> "File transfer rejected".equals(title(device.getGeneralNotificationId())), 10));
    }

    @Test
    public void filesFromTheDesktopLandInTheAppFolderOnceAccepted() throws Exception {
        startService();
        DeviceInfo device = connect();
        File offered = Files.createTempDirectory("offered").toFile();
        File report = new File(offered, "report.pdf");
        Files.write(report.toPath(), new byte[7000]);
        // A fixed modification time that must survive the transfer.
        report.setLastModified(1_600_000_000_000L);
        File trip = new File(offered, "Trip/day1.txt");
        trip.getParentFile().mkdirs();
        Files.write(trip.toPath(), "day one".getBytes());
        // Another phone on the LAN checks the desktop and goes; this phone stays connected.
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", desktop.getPort())) {
            // The probe sends the check message and reads one reply before closing. The phone's
            // own connection must stay up for the offers below.
            new java.io.DataOutputStream(probe.getOutputStream()).writeUTF("connection_check");
            new java.io.DataInputStream(probe.getInputStream()).readUTF();
        }
        idle();
        // A file and a folder are offered together, and the folder's file keeps its relative path
        // under the receive folder.
        desktop.offer(List.of(report, trip.getParentFile()));
        assertTrue(waitFor(() -> "File transfer request".equals(title(device.getGeneralNotificationId())), 10));

        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", "accept_file_transfer")
                .putExtra("endpointId", device.getEndpointId()).putExtra("notificationId", device.getGeneralNotificationId()));
        File base = new File(Configuration.DOWNLOADS_DIR, "Nearby/iShare-Lite");
        assertTrue(waitFor(() -> new File(base, "Trip/day1.txt").exists() && new File(base, "report.pdf").exists(), 20));
        assertEquals(7000, new File(base, "report.pdf").length());
        assertEquals(1_600_000_000_000L, new File(base, "report.pdf").lastModified());
        assertEquals("day one", Files.readString(new File(base, "Trip/day1.txt").toPath()));

        // The same file is offered again, this time to be rejected, and the peer must be told.
        desktop.offer(List.of(report));
        assertTrue(waitFor(() -> "File transfer request".equals(title(device.getGeneralNotificationId())), 10));
        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", "reject_file_transfer")
                .putExtra("endpointId", device.getEndpointId()).putExtra("notificationId", device.getGeneralNotificationId()));
        assertTrue(waitFor(() -> desktop.received.contains("file_transfer_rejected"), 10));

        // A sparse file larger than this machine's free space.
        File huge = new File(offered, "huge.img");
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            // 8L << 40 = 8,796,093,022,208 bytes, set as a length without writing any data.
            sparse.setLength(8L << 40);
        }
        desktop.offer(List.of(huge));
        assertTrue(waitFor(() -> desktop.received.contains("insufficient_storage"), 10));
        // Removes the sparse file from the offered folder once the check is done.
        assertTrue(huge.delete());
    }

    @Test
    public void withoutThePermissionSettingDesktopFilesComeAtOnceAndEscapingPathsAreRefused() throws Exception {
        // With this setting off, offers are saved with no accept step.
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.file_transfer_permission_key), false).commit();
        startService();
        DeviceInfo device = connect();
        File offered = Files.createTempDirectory("offered").toFile();
        File note = new File(offered, "note.txt");
        Files.writeString(note.toPath(), "hello");
        desktop.offer(List.of(note));
        File base = new File(Configuration.DOWNLOADS_DIR, "Nearby/iShare-Lite");
        assertTrue(waitFor(() -> new File(base, "note.txt").exists(), 20));
        // No request notification is posted for the offer.
        assertNull(notifications(app).getNotification(device.getGeneralNotificationId()));

        // A folder named ".." gives its files the relative path "../inner/".
        File inner = new File(offered, "box/inner");
        inner.mkdirs();
        Files.writeString(new File(inner, "evil.txt").toPath(), "evil");
        // Offering inner/.. would place evil.txt one level above the receive folder, at
        // Nearby/inner.
        desktop.offer(List.of(new File(inner, "..")));
        File outside = new File(Configuration.DOWNLOADS_DIR, "Nearby/inner/evil.txt");
        // This wait is expected to time out; it gives a wrong write time to show before the file
        // is checked as absent.
        waitFor(outside::exists, 5);
        assertFalse(outside.exists());
    }
}
