/*
 * Robolectric tests that drive the app's settings through the same entry points the UI uses. A
 * preference's change listener is called with a candidate value, and the test checks its boolean
 * answer, the summary and the side effects. Those side effects are local broadcasts gathered by
 * listen, stored preferences, permission requests, dialogs, the night mode and started activities.
 * One SettingsActivity is built lazily per test and shared by every preference lookup, so the
 * permission request and lifecycle steps in a test all happen on that one activity. Device
 * identity is checked end to end: a peer discovers the service's advertisement through the
 * in-process Nearby client.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.activity.MainPreferenceActivity;
import com.garvivo.isharelite.activity.SettingsActivity;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Strategy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<SettingsActivity> controller;

    /**
     * Builds and sets up SettingsActivity on first use and keeps it in controller. Every later
     * lookup in the same test, and the checks that use controller directly (the permission
     * request, pause and resume), therefore see one activity. The fragment is looked up in
     * android.R.id.content, and the key is the string resource's text; a key with no preference
     * gives null.
     */
    private Preference preference(int keyId) {
        if (controller == null) {
            controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        }
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(app.getString(keyId));
    }

    @Test
    public void newDeviceKeepsOneIdAndAdvertisesIt() throws Exception {
        // The first call makes the id. Both cached statics are then cleared, so the second call
        // has to read the id back from storage, which shows it is kept rather than made again.
        String id = DeviceUtils.getUUID(app);
        assertNotNull(id);
        setStatic(DeviceUtils.class, "uuid", null);
        setStatic(PreferencesUtils.class, "encryptedPreferences", null);
        assertEquals(id, DeviceUtils.getUUID(app));

        // Starts the service with flags 0 and start id 1; discovery below must then find it
        // advertising.
        Robolectric.buildService(QuickDropForegroundService.class).create().startCommand(0, 1);
        List<String> names = new ArrayList<>();
        // A party with its own application context gets its own Nearby client, so it finds the
        // service's advertisement as a peer phone would.
        Nearby.getConnectionsClient(peerContext()).startDiscovery("com.garvivo.quickdrop", new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                names.add(info.getEndpointName());
            }

            @Override
            public void onEndpointLost(String endpointId) {
            }
        }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build());
        // Discovery start and the found callback are posted to the main looper, so names stays
        // empty until it is idled.
        idle();
        // The advertised name is split on semicolons, and its second field must be the id; a name
        // "X;abc" would give "abc".
        assertEquals(id, names.get(0).split(";")[1]);
    }

    @Test
    public void mobileNumberMustLookLikeAPhoneNumber() {
        Preference mobile = preference(R.string.mobile_number_key);
        // callChangeListener only runs the listener and returns its verdict, without storing the
        // value, so the summary checked below was set by the listener itself.
        assertFalse(mobile.callChangeListener("call me"));
        assertTrue(mobile.callChangeListener("+1 555 0100 22"));
        assertEquals("+1 555 0100 22", mobile.getSummary().toString());
    }

    @Test
    public void deviceNameOfFiveToSixteenCharactersReadvertisesWithANewAvatar() {
        Robolectric.buildService(QuickDropForegroundService.class).create();
        String signature = DeviceUtils.getOwnDeviceInfo(app).getAvatarSignature();
        List<Intent> sent = listen("foreground_service_intent");
        Preference name = preference(R.string.device_name_key);

        // "Abc" has 3 characters and the second name has 27, so both fall outside five to sixteen,
        // and neither sends anything to the service.
        assertFalse(name.callChangeListener("Abc"));
        assertFalse(name.callChangeListener("A name that is far too long"));
        assertTrue(sent.isEmpty());

        // Moves the main looper's clock on two seconds, so anything posted with a delay of up to
        // that long has run before the valid name is tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // "Kitchen phone" has 13 characters, inside the range. The service is then asked to
        // advertise again with deviceInfoUpdated set, and the avatar signature changes.
        assertTrue(name.callChangeListener("Kitchen phone"));
        idle();
        assertEquals("start_advertise", sent.get(0).getStringExtra("action"));
        assertTrue(sent.get(0).getBooleanExtra("deviceInfoUpdated", false));
        assertNotEquals(signature, DeviceUtils.getOwnDeviceInfo(app).getAvatarSignature());
    }

    @Test
    public void portMustLieBetween10000And65535() {
        Preference port = preference(R.string.default_port_key);
        // 9999 is one below the range and 65536 one above it, and text that is not a number is
        // refused too; 10000 shows that the lower bound is included.
        assertFalse(port.callChangeListener("9999"));
        assertFalse(port.callChangeListener("65536"));
        assertFalse(port.callChangeListener("port"));
        assertTrue(port.callChangeListener("10000"));
    }

    @Test
    public void contactsOnlyNeedsANumberAndTheContactsPermission() {
        List<Intent> sent = listen("foreground_service_intent");
        Preference visibility = preference(R.string.device_visibility_key);
        // "2" is the contacts-only choice, and it is refused while no mobile number is stored.
        assertFalse(visibility.callChangeListener("2"));

        // With a number stored it is still refused, but now READ_CONTACTS is requested from the
        // activity, and nothing goes to the service yet.
        PreferencesUtils.getInstance(false, app).putString("mobileNumber", "5550100").commit();
        assertFalse(visibility.callChangeListener("2"));
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(sent.isEmpty());
        // The request is denied and everyone is chosen instead.
        assertTrue(visibility.callChangeListener("1"));
        assertEquals(app.getString(R.string.visible_to_everyone), visibility.getSummary().toString());
        // After the denial, a later try at contacts-only is refused again.
        assertFalse(visibility.callChangeListener("2"));
        sent.clear();

        // Granting the permission and then pausing and resuming the activity completes the pending
        // choice: "2" is stored, and the service is told to disconnect its endpoints.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        idle();
        // The stored value is read with "1", visible to everyone, as the default for a missing
        // key.
        assertEquals("2", PreferencesUtils.getInstance(false, app).getString(app.getString(R.string.device_visibility_key), "1"));
        assertTrue(sent.get(0).getBooleanExtra("disconnectEndpoints", false));

        assertTrue(visibility.callChangeListener("1"));
        assertEquals(app.getString(R.string.visible_to_everyone), visibility.getSummary().toString());
    }

    @Test
    public void themeSetsTheNightMode() {
        // AppCompatDelegate.MODE_NIGHT_YES is 2, so the value passed here is the string "2".
        assertTrue(preference(R.string.theme_key).callChangeListener(String.valueOf(AppCompatDelegate.MODE_NIGHT_YES)));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The app starts again in a new process, with the choice stored.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The stored "2" is MODE_NIGHT_YES. app.onCreate must apply it even though the mode was
        // just reset to follow the system.
        PreferencesUtils.getInstance(false, app).putString(app.getString(R.string.theme_key), "2").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void clearCacheShowsTheSizeAndEmptiesTheCache() throws Exception {
        // Writes 3072 bytes in a subfolder of the cache. 3072 / 1024 gives the "3.0 KB" summary,
        // so the size counts subfolders and is shown in units of 1024 bytes with one decimal.
        File cached = new File(app.getCacheDir(), "thumbs/a.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3072]);
        }
        Preference clearCache = preference(R.string.clear_cache_key);
        assertEquals("3.0 KB", clearCache.getSummary().toString());

        // A click deletes the cache's contents but keeps the cache folder itself, and the summary
        // is recomputed as "0.0 KB".
        clearCache.performClick();
        assertFalse(cached.exists());
        assertTrue(app.getCacheDir().exists());
        assertEquals("0.0 KB", clearCache.getSummary().toString());
    }

    @Test
    public void autoOpenSettingsNeedTheOverlayPermission() {
        Preference browser = preference(R.string.browser_link_permission_key);
        // Without the overlay permission, turning on the browser link setting is refused and a
        // dialog is shown.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(browser.callChangeListener(true));
        assertNotNull(ShadowDialog.getLatestDialog());

        // With the permission granted, the media link setting can be turned on and the browser one
        // turned off.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(preference(R.string.media_link_permission_key).callChangeListener(true));
        assertTrue(browser.callChangeListener(false));
    }

    @Test
    public void mainPreferenceScreenShowsOwnNameAndOpensItsRows() {
        // The name is stored before the activity is built, and the header shows it once the screen
        // is set up.
        PreferencesUtils.getInstance(false, app).putString(app.getString(R.string.device_name_key), "Hall tablet").commit();
        MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        assertEquals("Hall tablet", ((TextView) activity.findViewById(R.id.userName)).getText().toString());

        RecyclerView rows = activity.findViewById(R.id.preferenceListRecyclerView);
        // Row 0 opens SettingsActivity.
        touch(rows, 0, false);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 1 starts a chooser whose EXTRA_INTENT is an ACTION_SEND, and that intent's text
        // contains the app's package name.
        touch(rows, 1, false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }
}
