package com.garvivo.isharelite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidhost.AndroidKeyStoreProvider;

import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.PreferencesUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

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
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what the main thread has queued, waiting a little for background threads. */
    protected static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
