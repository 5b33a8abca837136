package com.garvivo.isharelite.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.util.NetworkUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Offers one direct-share target per connected device. Every target opens DeviceDetectionActivity
 * with that device's endpoint id in its extras. All share the same score of 0.5, so none is ranked
 * above another.
 */
public class QuickDropChooserTargetService extends ChooserTargetService {
    /**
     * Called when the system wants to query this service for targets for the user. This method must
     * not block the UI thread and should return a list of {@link ChooserTarget} objects as quickly
     * as possible.
     */
    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {

        // Stays empty, and is returned empty, when no device is connected.
        List<ChooserTarget> chooserTargets = new ArrayList<>();

        // Fetch all the connected devices.
        List<DeviceInfo> connectedDevices = new LinkedList<>(DeviceManager.getAllConnectedDevices());

        // Only if any devices are connected.
        if (!connectedDevices.isEmpty()) {

            // This activity name will be used for specific service selection.
            ComponentName targetActivity = new ComponentName(getPackageName(), DeviceDetectionActivity.class.getCanonicalName());

            // Iterate through all the devices one by one.
            for (DeviceInfo deviceInfo : connectedDevices) {

                // Build the avatar url from the device name and avatar color.
                String avatarUrl = "https://ui-avatars.com/api?" +
                        "name=" + NetworkUtils.getEncodedString(deviceInfo.getDeviceName()) + "&" +
                        "background=" + deviceInfo.getAvatarColor() + "&color=fff&size=512&font-size=0.5";

                Timber.d("Avatar url: %s", avatarUrl);

                // Always ends up holding a bitmap: either the loaded avatar or the bundled user
                // drawable.
                Bitmap avatarImage = null;
                // The get() call blocks this method until Glide finishes or fails. Any failure,
                // including a network error or interruption, falls through to the local drawable.
                try {
                    // Fetch image from server and convert to bitmap.
                    avatarImage = Glide.with(this).asBitmap().load(avatarUrl).circleCrop().fallback(R.drawable.user).submit().get();
                } catch (Exception ex) {
                    Timber.e(ex);
                    // Try to set the default image from the app resources.
                    avatarImage = BitmapFactory.decodeResource(getResources(), R.drawable.user);
                }

                // Create an extras bundle to carry technical info for transferring data.
                Bundle extras = new Bundle();

                // The key detail is endpoint Id to connect with the correct device.
                extras.putString("endpointId", deviceInfo.getEndpointId());
                // The endpoint id is the only value in the extras that identifies the device.
                // Without it the activity cannot tell which connected device was picked.
                extras.putString("serviceType", "chooser_target_service");

                // Added class loader to transfer bundle.
                extras.setClassLoader(getClassLoader());

                // Add the device info to the targets list.
                chooserTargets.add(new ChooserTarget(
                        deviceInfo.getDeviceName(),
                        Icon.createWithBitmap(avatarImage),
                        0.5f,
                        targetActivity,
                        extras)
                );
            }
        }
        // Return the list to the system.
        return chooserTargets;
    }
}
