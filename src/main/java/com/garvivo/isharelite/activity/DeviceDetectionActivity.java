/*
 * Lets the user pick a nearby device and sends it content that another app shared here: one file,
 * several files, or text. onCreate starts the foreground service if needed and reads the share
 * intent into `file`, `files` or `sharedText`, turning each content or file URI into a filesystem
 * path with getPath. If the intent already names a target device, handlePayloadIntent runs at
 * once. Otherwise a device grid is shown, filled from DeviceManager and kept current by local
 * broadcasts from the service while the activity is resumed. Tapping a device broadcasts a send
 * request back to the service and closes the activity.
 */
package com.garvivo.isharelite.activity;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.adapter.DeviceAdapter;
import com.garvivo.isharelite.layout.AutoFitGridLayoutManager;
import com.garvivo.isharelite.listener.RecyclerTouchListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Activity for detection of nearby devices and sending
 * selected files to the device.
 * Also handles multiple files sharing from external intent.
 */

public class DeviceDetectionActivity extends AppCompatActivity {

    private RelativeLayout progressBarLayout;
    private LinearLayout deviceLayout;
    private TextView statusText;
    private DeviceAdapter adapter;
    /**
     * Shared with the adapter by reference, so it is always cleared and refilled in place rather
     * than replaced, or the adapter would keep showing a stale list.
     */
    private List<DeviceInfo> deviceInfoList = new LinkedList<>();
    /**
     * Payload slots filled by onCreate; handlePayloadIntent checks them in the order file, files,
     * sharedText and sends only the first one set.
     */
    private File file;
    private ArrayList<File> files;
    private String sharedText;
    private InMobiBanner bannerTop;
    private InMobiBanner bannerBottom;
    /**
     * Target device, set either from the launching intent or from a tap on the grid.
     */
    private DeviceInfo deviceInfo;


    /**
     * Handles broadcast received from background service and updates
     * UI elements based on the type of messages received.
     */
    private BroadcastReceiver DeviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from the service arrive on the "device_activity_intent" filter with the
            // event kind in the "action" extra; an intent without that extra is ignored.
            String action = intent.getStringExtra("action");
            if (action != null) {
                switch (action) {
                    case "device_list_refreshed":
                        // A newly found device is appended only if DeviceManager does not already
                        // list it, so repeated discovery events do not duplicate grid cells.
                        DeviceInfo deviceInfo =
                                (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                        if (deviceInfo != null) {
                            if (!DeviceManager.isDeviceAlreadyListed(deviceInfo, deviceInfoList)) {
                                deviceInfoList.add(deviceInfo);
                            }
                        }
                        // The adapter is refreshed even when the extra was missing and nothing was
                        // added.
                        adapter.notifyDataSetChanged();
                        break;
                    case "foreground_service_started":
                        // The service is now up, so discovery can be requested;
                        // refreshNearbyDeviceList manages the status views itself.
                        refreshNearbyDeviceList();
                        break;
                    case "device_status_changed":
                        // A status change rebuilds the whole list from DeviceManager, picking up
                        // busy and connected states as well as added or removed devices.
                        deviceInfoList.clear();
                        deviceInfoList.addAll(DeviceManager.getAllDevices());
                        adapter.notifyDataSetChanged();
                        break;
                }
                // For every other event the progress spinner is hidden and the grid or the "no
                // devices" text is chosen by list size.
                if (!action.equals("foreground_service_started")) {
                    handleStatusLayouts();
                }
            }
        }
    };


    /**
     * Banner callbacks only defer to the default behaviour, and log successful loads, failed loads
     * with the status message, and clicks.
     */
    BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdFetchFailed(InMobiBanner inMobiBanner,
                                    InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
        }

        @Override
        public void onAdDisplayed(InMobiBanner bannerAd) {
            super.onAdDisplayed(bannerAd);
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
        }

        @Override
        public void onAdFetchSuccessful(InMobiBanner bannerAd, AdMetaInfo adMetaInfo) {
            super.onAdFetchSuccessful(bannerAd, adMetaInfo);
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner bannerAd, AdMetaInfo info) {
            super.onAdLoadSucceeded(bannerAd, info);
            Timber.d("Banner loaded, %s", bannerAd.getId());
        }

        @Override
        public void onAdLoadFailed(InMobiBanner bannerAd, InMobiAdRequestStatus status) {
            super.onAdLoadFailed(bannerAd, status);
            Timber.e("Failed to load banner, %s: Error message %s", bannerAd.getId(), status.getMessage());
        }

        @Override
        public void onAdClicked(InMobiBanner bannerAd,
                                Map<Object, Object> rewards) {
            super.onAdClicked(bannerAd, rewards);
            Timber.d("Banner clicked, %s", bannerAd.getId());
        }
    };

    /**
     * Executes on activity creation and initializes UI elements
     * and variables. Also, shared text or shared files/images
     * are handled based on the intent received.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The static flag is read once and reused below: if the service was not yet running,
            // the device refresh is left to its "foreground_service_started" broadcast instead of
            // running now.
            boolean isForegroundServiceRunning = QuickDropForegroundService.isRunning;
            if (!isForegroundServiceRunning) {
                Intent serviceIntent = new Intent(this, QuickDropForegroundService.class);
                // From Android 8.0 (API 26) a background start of a foreground service must go
                // through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            Timber.d("Action: %s", action);
            Timber.d("Type: %s", type);

            if (type != null) {
                boolean isExtraStream = type.startsWith("image/") || type.startsWith("video/")
                        || type.startsWith("audio/") || type.startsWith("application/") || type.equals("*/*");
                Timber.d("isExtraStream: %b", isExtraStream);


                if (Intent.ACTION_SEND.equals(action)) {
                    Timber.d("ACTION_SEND");
                    // A text share carries text in EXTRA_TEXT; when that is empty it is treated as
                    // a file URI in EXTRA_STREAM.
                    if (type.startsWith("text/")) {
                        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        Timber.d("Shared text: %s", sharedText);
                        if (sharedText == null || sharedText.isEmpty()) {
                            //Uri is returned instead of text
                            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            Timber.d("Uri: %s", uri);
                            if (uri != null) {
                                String path = getPath(uri, type);
                                file = new File(path);
                                Timber.d("File absolute path: %s", file.getAbsolutePath());
                            }
                        }
                    } else if (isExtraStream) {
                        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        Timber.d("Uri: %s", uri);
                        if (uri != null) {
                            String path = getPath(uri, type);
                            file = new File(path);
                            Timber.d("File absolute path: %s", file.getAbsolutePath());
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    Timber.d("ACTION_SEND_MULTIPLE");
                    if (isExtraStream) {
                        // Every URI is resolved with the one MIME type of the whole intent, which
                        // is also what the content-copy fallback uses for the file extension.
                        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (imageUris != null) {
                            files = new ArrayList<>();
                            for (Uri uri : imageUris) {
                                String path = getPath(uri, type);
                                File f = path != null ? new File(path) : null;
                                Timber.d("Uri: %s", f);
                                // URIs that resolve to no path or whose files do not exist are
                                // dropped. If none remain, the list stays empty and no
                                // multiple-file payload is sent.
                                if (f != null && f.exists()) {
                                    files.add(f);
                                    Timber.d("File absolute path: %s", uri.toString());
                                }
                            }
                        }
                    }
                }
            }

            // A share through a direct-share chooser target identifies the device by endpoint id,
            // looked up among connected devices; any other launch may carry the DeviceInfo itself
            // as a serializable extra.
            String serviceType = intent.getStringExtra("serviceType");
            if (serviceType != null && !serviceType.isEmpty()
                    && serviceType.equals("chooser_target_service")) {
                Timber.d("Getting endpoint from chooser target service");
                String endpointId = intent.getStringExtra("endpointId");
                if (endpointId != null && !endpointId.isEmpty()) {
                    deviceInfo = DeviceManager.getConnectedDevice(endpointId);
                }
            } else {
                deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
            }

            // With a known target the transfer starts immediately and the activity finishes
            // without ever inflating its layout.
            if (deviceInfo != null) {
                Timber.d("Chooser target not null, endpoint id is: %s", deviceInfo.getEndpointId());
                handlePayloadIntent(deviceInfo);
            } else {
                Timber.d("Chooser target null, starting device discovery");
                setContentView(R.layout.activity_device_detection);
                progressBarLayout = findViewById(R.id.progressBarLayout);
                statusText = findViewById(R.id.statusText);
                deviceLayout = findViewById(R.id.deviceLayout);
                bannerTop = findViewById(R.id.inMobiBanner1);
                bannerBottom = findViewById(R.id.inMobiBanner2);

                bannerTop.setListener(bannerAdEventListener);
                bannerBottom.setListener(bannerAdEventListener);

                //Load the ads
                bannerTop.load();
                bannerBottom.load();

                RecyclerView deviceRecyclerView = findViewById(R.id.devicesRecyclerView);
                RecyclerView.LayoutManager layoutManager;
                // A tap position indexes deviceInfoList directly, relying on the adapter showing
                // that same list in the same order.
                deviceRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                        deviceRecyclerView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        deviceInfo = deviceInfoList.get(position);
                        handlePayloadIntent(deviceInfo);
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
                layoutManager = new AutoFitGridLayoutManager(this, 150);
                deviceRecyclerView.setLayoutManager(layoutManager);
                adapter = new DeviceAdapter(deviceInfoList, this);
                deviceRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // If the service was already running no start broadcast will come, so the current
                // list is shown and discovery is requested now.
                if (isForegroundServiceRunning) {
                    refreshNearbyDeviceList();
                }
            }
        } catch (Exception e) {
            // Any failure during setup, such as a path that cannot be resolved or a malformed
            // download id, ends with the failure toast and closes the activity.
            Timber.e(e);
            Toast.makeText(this, getResources().getString(R.string.file_sharing_failed),
                    Toast.LENGTH_LONG).show();
            finish();
        }

    }


    /**
     * Registers a broadcast receiver from background service.
     * Handles status changes for nearby and connected devices.
     */
    @Override
    public void onResume() {
        // The receiver is live only between onResume and onPause; events sent while the activity
        // is paused are not delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device_activity_intent");
        LocalBroadcastManager.getInstance(this).registerReceiver(DeviceStatusReceiver, intentFilter);
        super.onResume();
    }

    /**
     * Unregisters broadcast receiver.
     */
    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering here keeps the two calls balanced
        // across each pause and resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DeviceStatusReceiver);
        super.onPause();
    }

    /**
     * Gets the nearby device list in real-time and displays
     * it on the screen.
     */
    private void refreshNearbyDeviceList() {
        //Get the list of discovered devices from device manager once again
        deviceInfoList.clear();
        deviceInfoList.addAll(DeviceManager.getAllDevices());
        adapter.notifyDataSetChanged();
        // With an empty list the spinner is left visible; it is replaced later when a discovery
        // broadcast calls handleStatusLayouts.
        if (!deviceInfoList.isEmpty()) {
            progressBarLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        }
        // Discovery results come back as "device_list_refreshed" broadcasts handled by the
        // receiver.
        Intent intent = new Intent("foreground_service_intent");
        intent.putExtra("action", "start_discovery");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Gets absolute path from a content URI. This function is called for shared files.
     */
    private String getPath(Uri uri, String mimeType) {
        // Resolution order: document URIs by provider (external storage, downloads, media), then a
        // plain content URI by its DATA column, falling back to copying the stream into the cache,
        // then a file URI by its own path; other schemes give null.
        String path = null;

        if (DocumentsContract.isDocumentUri(this, uri)) {
            Timber.d("isDocumentUri");
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                Timber.d("isExternalStorageDocument");
                final String docId = DocumentsContract.getDocumentId(uri);
                Timber.d("docId: %s", docId);
                // For example docId "primary:Download/a.pdf" gives external storage root +
                // "/Download/a.pdf"; any volume other than "primary" leaves the path null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                Timber.d("isDownloadsDocument");
                final String id = DocumentsContract.getDocumentId(uri);
                Timber.d("id: %s", id);
                // Newer versions give "raw:<path>" or "msf:<MediaStore id>" instead of a
                // downloads row id.
                if (id.startsWith("raw:")) {
                    // "raw:/storage/x.pdf" becomes "/storage/x.pdf" by dropping the four-character
                    // prefix.
                    path = id.substring(4);
                } else if (id.startsWith("msf:")) {
                    // The part after "msf:" is a MediaStore row id, looked up in the external
                    // files table.
                    path = getDataColumn(this, MediaStore.Files.getContentUri("external"), "_id=?",
                            new String[]{id.substring(4)});
                } else {
                    // A plain downloads id must be numeric; Long.valueOf throws on anything else
                    // and the share ends in onCreate's catch block.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    path = getDataColumn(this, contentUri, null, null);
                }
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                Timber.d("isMediaDocument");
                final String docId = DocumentsContract.getDocumentId(uri);
                Timber.d("docId: %s", docId);

                // For example "image:42" selects the Images table and queries _id=42; a type other
                // than image, video or audio leaves contentUri null.
                final String[] split = docId.split(":");
                if (split.length > 0) {
                    final String type = split[0];
                    Timber.d("type: %s", type);

                    if (type != null && !type.isEmpty()) {
                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        final String selection = "_id=?";
                        Timber.d("id: %s", split[1]);
                        final String[] selectionArgs = new String[]{
                                split[1]
                        };

                        path = getDataColumn(this, contentUri, selection, selectionArgs);
                    }
                }
            }
            // A path inside this app's own data directory is discarded. For a single stream a null
            // path then makes new File(path) in onCreate throw, and the share ends with the failure
            // toast; a multiple share drops that item.
            if (path != null && isInAppDataDir(path)) {
                path = null;
            }
        } else {
            Timber.d("NotDocumentUri");
            Timber.d("Uri scheme: %s", uri.getScheme());
            // A URI without a scheme falls through both branches and resolves to null.
            if (uri.getScheme() != null) {
                if (uri.getScheme().equalsIgnoreCase("content")) {
                    path = getDataColumn(this, uri, null, null);
                    if (path != null && isInAppDataDir(path)) {
                        path = null;
                    }
                    //Try to resolve the path from a different method
                    if (path == null) {
                        Timber.d("Trying to get path from content stream");
                        path = getPathFromContentStream(uri, mimeType);
                    }
                } else if (uri.getScheme().equalsIgnoreCase("file")) {
                    // A file URI's own path is taken as is, subject only to the app-data check.
                    path = uri.getPath();
                    if (path != null && isInAppDataDir(path)) {
                        path = null;
                    }
                }
            }
        }
        Timber.d("Path: %s", path);
        return path;
    }

    /**
     * Shows either the device list or the "no devices found" status text,
     * based on whether nearby devices were found.
     */
    private void handleStatusLayouts() {
        // The spinner is hidden unconditionally once any device event has been handled.
        progressBarLayout.setVisibility(View.GONE);
        if (deviceInfoList.isEmpty()) {
            deviceLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.no_devices_found));
        } else {
            statusText.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the selected device on UI and sends a broadcast to
     * background service for initiating the file transfer.
     */
    private void handlePayloadIntent(DeviceInfo deviceInfo) {
        // A busy device gets a warning toast and nothing is sent; in every case, including when no
        // payload slot is set, the activity finishes.
        if (!deviceInfo.isBusy()) {
            Intent intent = new Intent("foreground_service_intent");
            if (file != null) {
                intent.putExtra("action", "send_payload");
                intent.putExtra("singleFile", file);
                intent.putExtra("deviceInfo", deviceInfo);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Toast.makeText(this, getResources().getString(R.string.initiating_file_transfer),
                        Toast.LENGTH_LONG).show();
            } else if (files != null && !files.isEmpty()) {
                intent.putExtra("action", "send_multiple_payloads");
                intent.putExtra("multipleFiles", files);
                intent.putExtra("deviceInfo", deviceInfo);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Toast.makeText(this, getResources().getString(R.string.initiating_file_transfer),
                        Toast.LENGTH_LONG).show();
            } else if (sharedText != null && !sharedText.isEmpty()) {
                intent.putExtra("action", "send_text_payload");
                intent.putExtra("sharedText", sharedText);
                intent.putExtra("deviceInfo", deviceInfo);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Toast.makeText(this, getResources().getString(R.string.sending_text),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.device_busy_warning),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }


    //Utility methods

    private boolean isExternalStorageDocument(Uri uri) {
        // Document authorities of the platform's external storage, downloads and media providers,
        // compared exactly against the URI authority.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Comparing canonical paths resolves ".." and symlinks first; with dataDir "/d/app",
     * "/d/app/files/x" matches, while "/d/app2/x" does not, because of the separator check.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Timber.e(e);
            // A path that cannot be canonicalized is reported as inside the data directory, so
            // getPath discards it.
            return true;
        }
    }

    /**
     * Queries only the DATA column and returns its value from the first row, or null when there is
     * no cursor, no row, or any exception, which is logged.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;

        String[] projection = {
                MediaStore.Files.FileColumns.DATA,
        };
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // A provider without the DATA column throws here; the outer catch turns
                        // that into a null result.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                        path = cursor.getString(columnIndex);
                    }
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return path;
    }

    /**
     * Copies the content stream into the cache directory and returns the copy's absolute path, or
     * null when the MIME type has no "/", maps to no extension, or the copy fails; mimeType must
     * be non-null.
     */
    private String getPathFromContentStream(Uri contentUri, String mimeType) {
        File file = null;
        if (contentUri.getScheme() != null && contentUri.getScheme().equalsIgnoreCase("content") && mimeType.contains("/")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            Timber.d("Extension: %s", extension);
            if (extension != null && !extension.isEmpty()) {
                // Keep only the last name component so the copy stays inside the cache directory
                String fileName = new File(contentUri.getLastPathSegment() + "." + extension).getName();
                Timber.d("File name: %s", fileName);
                file = new File(getCacheDir(), fileName);
                try (InputStream inputStream = getContentResolver().openInputStream(contentUri);
                     OutputStream outputStream = new FileOutputStream(file)) {

                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    // A copy that failed, or a stream that could not be opened, is not shared.
                    file = null;
                }
            }
        }

        // The path exists only when the copy completed, since a failure resets file to null.
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

}
