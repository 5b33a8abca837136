/*
 * Drives the app's Nearby features end to end under Robolectric against PeerPhone, a second
 * in-process phone that uses the same connections client. The tests cover discovery with contact
 * filtering on the devices tab, connecting and disconnecting, sending files and folders,
 * accepting, refusing and cancelling incoming transfers, links, renames and busy states. Most
 * tests start the app's service, let a PeerPhone find and connect to it through peerConnectsToApp,
 * then exchange JSON byte messages and file payloads and check what each side recorded. Work runs
 * on loopers and other threads, so each step is followed by idle() or a waitFor poll before
 * anything is asserted.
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
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.fragment.DeviceManagerFragment;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.receiver.NotificationBroadcastReceiver;
import com.garvivo.isharelite.sqlite.model.SqlTransferLog;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NearbyTest extends AppTestCase {

    /**
     * Application context shared by preferences, broadcasts, notifications and the transfer log in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's address book: one number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets this same one-row cursor whatever its uri, projection, selection or
            // sort, so the app's contact lookup finds 555-0199 and nothing else.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"555-0199"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns no uri, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Opens the tab before starting the service, so the service is running before a test
     * advertises a peer or swipes.
     */
    private MainActivity devicesTab() {
        MainActivity activity = openTab(R.id.navigation_devices);
        startService();
        return activity;
    }

    /**
     * Calls onRefresh on the fragment in the main container directly, as a pull-down would, then
     * drains the looper so the discovery it starts has been issued before the test waits for rows.
     * The cast fails unless the devices tab is the one showing.
     */
    private static void swipe(MainActivity activity) {
        ((DeviceManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        idle();
    }

    private static List<String> deviceRows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.devicesRecyclerView);
        // RecyclerView only creates child views during layout, so without this pass rows for newly
        // added peers would not be counted.
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString());
        }
        return names;
    }

    /** The peer finds this phone and connects to it; returns the peer as the app knows it. */
    private DeviceInfo peerConnectsToApp(PeerPhone peer) {
        // Discovery can only find the app if its service is already advertising; if nothing is
        // found, iterator().next() throws NoSuchElementException. No PeerPhone advertises in the
        // tests that call this, so the first endpoint found is the app.
        peer.discover();
        idle();
        peer.connect(peer.found.keySet().iterator().next());
        idle();
        assertNotNull(peer.connectedTo);
        // Index 0 is the peer only because it is the sole connected device at this point in each
        // caller.
        return DeviceManager.getAllConnectedDevices().get(0);
    }

    private static File received(String path) {
        // Accepted files land under Downloads/Nearby/iShare-Lite with the sender's relative path
        // appended, so received("Trip/day1.txt") names the nested file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nearby/iShare-Lite/" + path);
    }

    /**
     * Four peers advertise with different fields after their names, and the address book holds
     * 555-0199. The test expects only Ann and Cat to be listed. Cat's 5550199 is the book's number
     * without its dashes, while Dan's 5550777 is not in the book, and NoVisibility, which has one
     * field fewer, is not shown either. Rows are sorted because discovery order is not fixed.
     */
    @Test
    public void swipeListsAdvertisingPeersAndContactsOnlyOnesFromTheAddressBook() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        MainActivity activity = devicesTab();
        PeerPhone ann = new PeerPhone();
        ann.advertise("Ann;a-id;1;5550101;1");
        new PeerPhone().advertise("NoVisibility;b-id;1;5550102");
        new PeerPhone().advertise("Cat;c-id;1;5550199;2");
        new PeerPhone().advertise("Dan;d-id;1;5550777;2");
        swipe(activity);
        waitFor(() -> deviceRows(activity).size() == 2, 10);

        List<String> rows = deviceRows(activity);
        Collections.sort(rows);
        assertEquals(List.of("Ann", "Cat"), rows);

        // Once Ann stops advertising, discovery must report her lost, leaving Cat as the only row.
        ann.client.stopAdvertising();
        assertTrue("a phone that stops advertising is lost", waitFor(() -> deviceRows(activity).equals(List.of("Cat")), 10));
    }

    /**
     * Connects by tapping the row, then disconnects once from this side through a confirmation
     * dialog and once from the peer's side. After each step the test checks the row's status views
     * and DeviceManager's connected list.
     */
    @Test
    public void tapConnectsAndEitherSideDisconnects() {
        MainActivity activity = devicesTab();
        PeerPhone peer = new PeerPhone();
        peer.advertise("Ann;a-id;1;5550101;1");
        swipe(activity);
        RecyclerView list = activity.findViewById(R.id.devicesRecyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1, 10));
        touch(list, 0, false);
        // The dialog is captured right after the tap and before idle(), so the later check is on
        // the connecting dialog and not on one opened afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        idle();
        assertFalse("the dialog closes once connected", progress.isShowing());
        assertNotNull(peer.connectedTo);
        layOut(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.connectionStatus).getVisibility());

        // The disconnect control only asks for confirmation; the positive button is what ends the
        // link, and the peer then records the endpoint in disconnected.
        list.getChildAt(0).findViewById(R.id.disconnectButtonLayout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, peer.disconnected.size());
        assertTrue(DeviceManager.getAllConnectedDevices().isEmpty());
        layOut(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.connectionHint).getVisibility());

        // Reconnects so the peer can drop the link itself; the app must notice the remote
        // disconnect and empty its connected list with no local action.
        touch(list, 0, false);
        assertEquals(1, DeviceManager.getAllConnectedDevices().size());
        peer.client.disconnectFromEndpoint(peer.connectedTo);
        idle();
        assertTrue(DeviceManager.getAllConnectedDevices().isEmpty());
    }

    /**
     * Sends a single file and a folder holding x.jpg and sub/y.jpg, so the request counts 3 files
     * and 70,000 + 1,000 + 200,000 = 271,000 bytes. After the peer accepts, the app announces
     * device_busy, sends one application_file description per file along with its bytes, and
     * finishes with device_available.
     */
    @Test
    public void filesAndAFolderReachThePeerWithTheirPaths() throws Exception {
        startService();
        PeerPhone peer = new PeerPhone();
        peer.advertise("Ann;a-id;1;5550101;1");
        // Discovery is started through the service's local broadcast instead of the tab, so the
        // advertising peer reaches DeviceManager.getAllDevices without any UI.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("foreground_service_intent").putExtra("action", "start_discovery"));
        idle();
        assertTrue(waitFor(() -> !DeviceManager.getAllDevices().isEmpty(), 10));
        DeviceInfo ann = DeviceManager.getAllDevices().peek();
        File single = file("notes.txt", 70_000);
        // The parent of Album/x.jpg is the Album folder itself, which is sent as the second item;
        // y.jpg sits one level deeper.
        File folder = file("Album/x.jpg", 1000).getParentFile();
        file("Album/sub/y.jpg", 200_000);
        sendToService("send_multiple_payloads", ann, "multipleFiles", new ArrayList<>(List.of(single, folder)));

        assertTrue(waitFor(() -> !peer.messages.isEmpty(), 10));
        // The transfer request is the first message the peer receives.
        JSONObject request = new JSONObject(peer.messages.get(0)).getJSONObject("file_transfer_request");
        assertEquals(3, request.getLong("totalFiles"));
        assertEquals(271_000, request.getLong("totalBytes"));
        peer.send("file_transfer_accepted");
        idle();

        assertTrue(peer.messages.contains("device_busy"));
        List<String> paths = new ArrayList<>();
        for (String message : peer.messages) {
            if (message.contains("application_file")) {
                JSONObject info = new JSONObject(message).getJSONObject("application_file");
                String path = info.getString("filePath") + info.getString("fileName");
                paths.add(path);
                // A filePath of NA marks a file sent on its own, giving the path NAnotes.txt,
                // which is compared with notes.txt. Other paths are relative to the folder's
                // parent, so Album/sub/y.jpg resolves next to Album. Each received payload, looked
                // up by its payloadId, must match its source byte for byte.
                File original = path.startsWith("NA") ? single : new File(folder.getParentFile(), path);
                assertArrayEquals(Files.readAllBytes(original.toPath()),
                        Files.readAllBytes(peer.files.get(info.getLong("payloadId")).toPath()));
            }
        }
        Collections.sort(paths);
        assertEquals(List.of("Album/sub/y.jpg", "Album/x.jpg", "NAnotes.txt"), paths);
        assertEquals("3 file(s) transferred successfully", title(191920));
        assertTrue(peer.messages.contains("device_available"));

        List<TransferLog> logs = new ArrayList<>();
        // The logs arrive through a callback, hence idle() before the second entry's status and
        // type are read.
        new SqlTransferLog(app).getRecyclableLogs(logs::addAll);
        idle();
        assertEquals(1, logs.get(1).getStatus());
        assertEquals(2, logs.get(1).getTransferType());

        // Clearing the messages lets the next request be read at index 0; a file sent alone is
        // counted as one file.
        peer.messages.clear();
        sendToService("send_payload", ann, "singleFile", single);
        assertTrue(waitFor(() -> !peer.messages.isEmpty(), 10));
        assertEquals(1, new JSONObject(peer.messages.get(0)).getJSONObject("file_transfer_request").getLong("totalFiles"));
    }

    /**
     * A transfer queued for endpoint E999, which is not connected, must not turn into a request to
     * whichever peer connects next. The peer then sends two refusal messages, and each must raise
     * its own notification.
     */
    @Test
    public void peerRefusalsShowTheirNotifications() throws Exception {
        startService();
        // A file for a phone that can no longer be reached is not sent to the next phone to connect.
        DeviceInfo gone = new DeviceInfo();
        gone.setDeviceName("Gone");
        gone.setDeviceId("gone-id");
        gone.setEndpointId("E999");
        sendToService("send_payload", gone, "singleFile", file("for-gone.txt", 10));
        PeerPhone peer = new PeerPhone();
        peerConnectsToApp(peer);
        idle();
        // The received messages serve as the failure text, so a failing run shows what the peer
        // did get.
        assertFalse(peer.messages.toString(), peer.messages.toString().contains("file_transfer_request"));
        peer.send("file_transfer_rejected");
        idle();
        assertEquals("File transfer rejected", title(191925));
        peer.send("insufficient_storage");
        idle();
        assertNotNull(notifications(app).getNotification(191924));
    }

    /**
     * The peer asks to send 3 files of 5000 + 300 + 10 = 5310 bytes. The app posts a request
     * notification and replies nothing until the accept action arrives through the notification
     * receiver, which clears the notification and answers file_transfer_accepted.
     */
    @Test
    public void acceptedFilesLandInTheAppFolderAndEscapingPathsAreRefused() throws Exception {
        startService();
        PeerPhone peer = new PeerPhone();
        DeviceInfo peerAsKnown = peerConnectsToApp(peer);
        File top = file("peer/report.pdf", 5000);
        File nested = file("peer/Trip/day1.txt", 300);
        File evil = file("peer/evil.txt", 10);
        peer.requestTransfer(3, 5310);
        idle();
        assertEquals("File transfer request", title(191921));
        assertTrue(peer.messages.isEmpty());

        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", "accept_file_transfer")
                .putExtra("endpointId", peerAsKnown.getEndpointId()).putExtra("notificationId", 191921));
        idle();
        assertNull(notifications(app).getNotification(191921));
        assertEquals("file_transfer_accepted", peer.messages.get(0));

        // NA puts report.pdf directly in the app folder, Trip/ recreates a subfolder, and ../../
        // would climb out of it. The escaping file must not appear next to Downloads, and the
        // transfer still ends with device_available.
        peer.sendFile(top, "NA");
        peer.sendFile(nested, "Trip/");
        peer.sendFile(evil, "../../");
        idle();
        assertArrayEquals(Files.readAllBytes(top.toPath()), Files.readAllBytes(received("report.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(nested.toPath()), Files.readAllBytes(received("Trip/day1.txt").toPath()));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "../evil.txt").exists());
        assertTrue(peer.messages.contains("device_available"));
    }

    /**
     * With the file transfer permission off, the request is accepted without any notification.
     * With the media link permission on, a single received photo is opened with ACTION_VIEW on its
     * saved path. A later request for Long.MAX_VALUE / 2 bytes is more than any free space, so the
     * app answers insufficient_storage.
     */
    @Test
    public void withoutThePermissionSettingTransfersAreAcceptedAtOnceAndOneMediaFileOpens() throws Exception {
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.file_transfer_permission_key), false).commit();
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.media_link_permission_key), true).commit();
        startService();
        PeerPhone peer = new PeerPhone();
        peerConnectsToApp(peer);
        File photo = file("peer/photo.jpg", 800);
        peer.requestTransfer(1, 800);
        idle();
        assertNull(notifications(app).getNotification(191921));
        assertEquals("file_transfer_accepted", peer.messages.get(0));

        peer.sendFile(photo, "NA");
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(received("photo.jpg").getPath(), open.getData().getPath());
        List<TransferLog> logs = new ArrayList<>();
        new SqlTransferLog(app).getRecyclableLogs(logs::addAll);
        // Logs are delivered asynchronously, so the test polls until both entries are present
        // before reading the second.
        assertTrue(waitFor(() -> logs.size() == 2, 5));
        assertEquals(1, logs.get(1).getStatus());
        assertEquals(1, logs.get(1).getTransferType());

        peer.requestTransfer(1, Long.MAX_VALUE / 2);
        idle();
        assertEquals("insufficient_storage", peer.messages.get(peer.messages.size() - 1));
    }

    /**
     * Outgoing text travels unchanged as a text_payload message. An incoming link only posts a
     * Link Received notification until the browser link permission is on; after that, just the URL
     * from the text is opened, without the words around it.
     */
    @Test
    public void linksGoBothWays() throws Exception {
        startService();
        PeerPhone peer = new PeerPhone();
        DeviceInfo peerAsKnown = peerConnectsToApp(peer);
        sendToService("send_text_payload", peerAsKnown, "sharedText", "look at https://example.org/a");
        assertEquals("look at https://example.org/a",
                new JSONObject(peer.messages.get(0)).getJSONObject("text_payload").getString("sharedText"));

        String link = new JSONObject().put("text_payload", new JSONObject().put("sharedText", "see https://example.org/b")).toString();
        peer.send(link);
        idle();
        assertTrue(notifications(app).getAllNotifications().stream()
                .anyMatch(n -> "Link Received".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.browser_link_permission_key), true).commit();
        peer.send(link);
        idle();
        assertEquals("https://example.org/b", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * After a rename, re-advertising with deviceInfoUpdated pushes a ddp_packet with the new name
     * to the connected peer. In the other direction, a ddp_packet from the peer renames it in
     * DeviceManager, and device_busy and device_available switch its busy flag.
     * disconnect_all_devices ends the one link, so the peer records one disconnect.
     */
    @Test
    public void nameChangesAndBusyStatesTravelBetweenConnectedPhones() throws Exception {
        startService();
        PeerPhone peer = new PeerPhone();
        DeviceInfo peerAsKnown = peerConnectsToApp(peer);
        PreferencesUtils.getInstance(false, app).putString(app.getString(R.string.device_name_key), "New name").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("foreground_service_intent")
                .putExtra("action", "start_advertise").putExtra("deviceInfoUpdated", true));
        idle();
        assertEquals("New name", new JSONObject(peer.messages.get(0)).getJSONObject("ddp_packet").getString("deviceName"));

        peer.send(new JSONObject().put("ddp_packet", new JSONObject().put("deviceName", "Peer renamed")
                .put("deviceId", "peer-id").put("avatarSignature", "43")).toString());
        peer.send("device_busy");
        idle();
        assertEquals("Peer renamed", DeviceManager.getDeviceName(peerAsKnown.getEndpointId()));
        assertTrue(DeviceManager.getConnectedDevice(peerAsKnown.getEndpointId()).isBusy());
        peer.send("device_available");
        idle();
        assertFalse(DeviceManager.getConnectedDevice(peerAsKnown.getEndpointId()).isBusy());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("foreground_service_intent")
                .putExtra("action", "disconnect_all_devices"));
        idle();
        assertEquals(1, peer.disconnected.size());
    }

    @Test
    public void cancelStopsAFileInFlight() throws Exception {
        startService();
        PeerPhone peer = new PeerPhone();
        DeviceInfo peerAsKnown = peerConnectsToApp(peer);
        // The permission is switched off after connecting but before the request, so this request
        // is accepted at once.
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.file_transfer_permission_key), false).commit();
        peer.requestTransfer(1, 5000);
        idle();

        // The peer's file is a pipe that it fills slowly, so the copy is still running when the
        // person taps Cancel.
        File pipe = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        pipe.getParentFile().mkdirs();
        // A named pipe makes the app's reads block until the writer supplies data, which keeps the
        // copy unfinished; exit code 0 means mkfifo created it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
        // Writes 1000 bytes, then waits on the latch, so the remaining 4000 bytes are only written
        // after the cancel has been sent; any failure on the closed pipe is swallowed.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(new byte[1000]);
                out.flush();
                cancelled.await();
                out.write(new byte[4000]);
            } catch (Exception ignored) {
                // The reader is gone once the transfer is cancelled.
            }
        });
        writer.start();
        long movie = peer.sendFile(pipe, "NA");
        idle();
        // statuses ignores IN_PROGRESS updates, so null means the payload has neither finished nor
        // failed yet.
        assertNull("still copying", peer.statuses.get(movie));

        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", "cancel_transfer")
                .putExtra("endpointId", peerAsKnown.getEndpointId()).putExtra("notificationId", 191920));
        idle();
        // Releasing the writer after the cancel lets its thread end; join waits at most five
        // seconds, and the final idle() lets the app finish its cancellation before the
        // notification and the peer's status are checked.
        cancelled.countDown();
        writer.join(5000);
        idle();
        assertEquals(app.getString(R.string.transfer_cancelled), title(191920));
        assertEquals(PayloadTransferUpdate.Status.CANCELED, (int) peer.statuses.get(movie));
        assertFalse(received("movie.mp4").exists());
    }
}
