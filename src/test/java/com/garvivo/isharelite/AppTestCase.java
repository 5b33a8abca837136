package com.garvivo.isharelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import androidhost.AndroidKeyStoreProvider;

import com.garvivo.isharelite.constant.Fields;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.gms.nearby.Nearby;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.nearby.connection.ConnectionsClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Does the host's part before each test: installs the device key store, and clears the app's
 * static state, which the JVM keeps from one test to the next where a phone would start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startAfresh() throws Exception {
        AndroidKeyStoreProvider.install();
        setStatic(PreferencesUtils.class, "defaultPreferences", null);
        setStatic(PreferencesUtils.class, "encryptedPreferences", null);
        setStatic(DeviceUtils.class, "uuid", null);
        QuickDropForegroundService.isRunning = false;
        QuickDropForegroundService.isAdvertising = false;
        DeviceManager.clearAllDiscoveredDevices();
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ((java.util.Map<?, ?>) getStatic(Nearby.class, "CLIENTS")).clear();
        ((java.util.List<?>) getStatic(ConnectionsClient.class, "PARTIES")).clear();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs what the main thread has queued until it has stayed empty for a while, so results that
     * background threads post back are run too.
     */
    protected static void idle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 12; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a phone-sized screen so its rows exist. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A finger on the row at position: a tap, or held past the long-press timeout. */
    protected static void touch(RecyclerView recyclerView, int position, boolean longPress) {
        // Time passes between touches, as for a person, so two taps are not one double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        layOut(recyclerView);
        View row = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long up = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Collects the "action" extras of the local broadcasts sent with the given intent type. */
    protected static List<Intent> listen(String intentType) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(intentType));
        return received;
    }

    /** A second phone in the same process: a context that is its own application context. */
    protected static Context peerContext() {
        return new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Runs the main thread until the condition holds, for at most the given seconds. */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
        return condition.getAsBoolean();
    }

    /** A file of the given size with random bytes, under the phone's storage. */
    protected static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** What a screen sends the service: an action for a device, with one payload extra. */
    protected static void sendToService(String action, DeviceInfo device, String extra, Serializable value) {
        Intent intent = new Intent("foreground_service_intent").putExtra("action", action).putExtra("deviceInfo", device);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    protected static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The title of the notification with that id, or null when none is shown. */
    protected static String title(int id) {
        Notification notification = notifications(RuntimeEnvironment.getApplication()).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Starts the app past its first-launch tour and shows the tab with the given item id. */
    protected static MainActivity openTab(int itemId) {
        PreferencesUtils.getInstance(false, RuntimeEnvironment.getApplication()).putBoolean(Fields.IS_FIRST_LAUNCH, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        idle();
        return activity;
    }

    /** What Android does on startForegroundService: creates the service and starts it. */
    protected static void startService() {
        Robolectric.buildService(QuickDropForegroundService.class).create().startCommand(0, 1);
        idle();
    }
}
