/*
 * Robolectric tests of sharing into the app. A share intent is delivered to
 * DeviceDetectionActivity, which shows the devices held in DeviceManager as a grid; tapping one
 * finishes the activity and sends a foreground_service_intent broadcast whose action and extras
 * say what to send. connectedPhone seeds DeviceManager, share runs the activity and any service it
 * starts, and tapDevice taps a grid cell and returns the first broadcast it caught. The tests
 * cover text, a single stream given as a file, content or Downloads document URI, several streams,
 * a busy device, discovery broadcasts and streams that cannot be resolved.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.service.QuickDropForegroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareInTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a connected device in DeviceManager and returns it; for endpoint "E9" the device
     * id is "id-E9". A test that registers one device relies on it filling the grid's first cell.
     */
    static DeviceInfo connectedPhone(String name, String endpointId) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setDeviceId("id-" + endpointId);
        device.setEndpointId(endpointId);
        device.setConnected(true);
        DeviceManager.addDevice(device);
        return device;
    }

    /** Shares the intent into DeviceDetectionActivity and, as Android would, starts the service it asks for; an activity that finishes in onCreate is not resumed. */
    private ActivityController<DeviceDetectionActivity> share(Intent intent) {
        // Makes the intent explicit for the activity while keeping its share action, type and
        // extras.
        intent.setClass(app, DeviceDetectionActivity.class);
        ActivityController<DeviceDetectionActivity> controller = Robolectric.buildActivity(DeviceDetectionActivity.class, intent).create();
        if (!controller.get().isFinishing()) {
            // postCreate gets no saved state, as on a first launch.
            controller.start().postCreate(null).resume().visible();
        }
        // getNextStartedService gives the intent the activity asked to start, or null if it asked
        // for none. The service is then created with that intent and given start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(QuickDropForegroundService.class, service).create().startCommand(0, 1);
        }
        // Runs what the activity and service posted to the main looper before the test inspects
        // them.
        idle();
        return controller;
    }

    /**
     * Writes a three-byte file at the top of external storage and returns it.
     */
    private static File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private Intent tapDevice(ActivityController<DeviceDetectionActivity> controller, int position) {
        // The listener is registered before the tap so the broadcast the tap causes is caught;
        // null is returned when nothing was sent, as for a busy device.
        List<Intent> sent = listen("foreground_service_intent");
        RecyclerView grid = controller.get().findViewById(R.id.devicesRecyclerView);
        touch(grid, position, false);
        // The activity finishes after every tap, whether or not anything was sent.
        assertTrue(controller.get().isFinishing());
        return sent.isEmpty() ? null : sent.get(0);
    }

    @Test
    public void sharedTextGoesToTheDevicePickedInTheGrid() {
        connectedPhone("Ann's phone", "E9");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/x");
        ActivityController<DeviceDetectionActivity> controller = share(intent);
        RecyclerView grid = controller.get().findViewById(R.id.devicesRecyclerView);
        // Lays out the grid so its cell views exist; before layout, getChildAt(0) has no view to
        // read the name from.
        layOut(grid);
        assertEquals("Ann's phone", ((TextView) grid.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());

        Intent sent = tapDevice(controller, 0);
        // Text goes out as send_text_payload, with the text in sharedText and the tapped device in
        // deviceInfo.
        assertEquals("send_text_payload", sent.getStringExtra("action"));
        assertEquals("https://example.org/x", sent.getStringExtra("sharedText"));
        assertEquals("E9", ((DeviceInfo) sent.getSerializableExtra("deviceInfo")).getEndpointId());
    }

    @Test
    public void oneFileStreamBySchemeFileOrContentIsSent() throws Exception {
        connectedPhone("Ann's phone", "E9");
        File photo = file("photo.png");
        // A file URI is sent under send_payload as the very File it names.
        Intent sent = tapDevice(share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))), 0);
        assertEquals("send_payload", sent.getStringExtra("action"));
        assertEquals(photo, sent.getSerializableExtra("singleFile"));

        Uri content = Uri.parse("content://com.example.gallery/media/42");
        // The content URI's bytes come from the resolver and are copied into the cache under the
        // URI's last segment with a .png extension matching the shared type. Here "42" gives
        // 42.png, two bytes long.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[]{7, 7}));
        sent = tapDevice(share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, content)), 0);
        File copy = (File) sent.getSerializableExtra("singleFile");
        assertEquals(new File(app.getCacheDir(), "42.png"), copy);
        assertEquals(2, copy.length());

        // A file picked in Downloads, whose document id is its path rather than a number.
        ProviderInfo downloads = new ProviderInfo();
        // The provider is registered with the documents-provider filter so the URI counts as a
        // Downloads document. Its id, "raw:" plus a path, resolves to that file itself rather than
        // a copy.
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        File report = file("report.pdf");
        sent = tapDevice(share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM,
                DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + report.getPath()))), 0);
        assertEquals(report, sent.getSerializableExtra("singleFile"));
    }

    @Test
    public void severalStreamsAreSentTogetherSkippingMissingFiles() throws Exception {
        connectedPhone("Ann's phone", "E9");
        // There are four URIs: two files that exist, one never written, and one in the app's
        // private data folder, also never written. Only the first two are sent.
        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.fromFile(file("a.mp3")), Uri.fromFile(file("b.mp3")),
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.mp3")),
                Uri.fromFile(new File(app.getApplicationInfo().dataDir, "private.mp3"))));
        // SEND_MULTIPLE goes out as send_multiple_payloads, with the files listed in
        // multipleFiles.
        Intent sent = tapDevice(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/mpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)), 0);
        assertEquals("send_multiple_payloads", sent.getStringExtra("action"));
        assertEquals(2, ((List<?>) sent.getSerializableExtra("multipleFiles")).size());
    }

    @Test
    public void aBusyDeviceGetsOnlyAWarning() {
        // The device is marked busy after it is registered; the tap then sends nothing and only
        // shows the busy warning.
        connectedPhone("Ann's phone", "E9").setBusy(true);
        Intent sent = tapDevice(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")), 0);
        assertEquals(null, sent);
        assertEquals(app.getString(R.string.device_busy_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridFillsFromDiscoveryAndSaysWhenNothingWasFound() {
        ActivityController<DeviceDetectionActivity> controller = share(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        // sendBroadcastSync delivers on this thread at once, so the views can be checked without
        // idling; scan_complete with no devices shows the no-devices text.
        Intent scanComplete = new Intent("device_activity_intent").putExtra("action", "scan_complete");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(scanComplete);
        TextView status = controller.get().findViewById(R.id.statusText);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.no_devices_found), status.getText().toString());

        // device_list_refreshed carries a newly registered device; the device layout becomes
        // visible and the grid holds that one device.
        Intent found = new Intent("device_activity_intent").putExtra("action", "device_list_refreshed")
                .putExtra("deviceInfo", connectedPhone("Bo's phone", "E7"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(found);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.deviceLayout).getVisibility());
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.devicesRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aStreamThatCannotBeResolvedFailsTheShare() {
        // A file URI inside the app's own data folder fails the share before any tap: the failure
        // toast shows and the activity finishes.
        File inside = new File(app.getApplicationInfo().dataDir, "private.png");
        ActivityController<DeviceDetectionActivity> controller = share(new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(inside)));
        assertEquals(app.getString(R.string.file_sharing_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        // A content stream that cannot be read is not sent as an empty copy.
        ShadowToast.reset();
        // A device is registered this time, so the failure comes from the stream alone, and the
        // toast reset above keeps the earlier toast from satisfying the check.
        connectedPhone("Ann's phone", "E9");
        // No input stream is registered for media/43, so reading it fails and nothing is copied.
        controller = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/media/43")));
        assertEquals(app.getString(R.string.file_sharing_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
