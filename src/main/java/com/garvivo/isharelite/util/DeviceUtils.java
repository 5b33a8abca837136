/*
 * Builds and shares this device's identity and handles devices found nearby. The local identity
 * combines a stored name, a persistent UUID, a one-time avatar signature, a saved mobile number
 * and the theme color, and getDdpPacket serializes part of it to JSON. Nearby endpoint names are
 * parsed on a shared pool of ten threads and routed either to a contact check or straight to
 * DeviceManager and the discovery listener. Avatars load through Glide from the ui-avatars web
 * service, with a bundled drawable as fallback.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceVisibility;
import com.garvivo.isharelite.listener.ContactSearchListener;
import com.garvivo.isharelite.listener.DeviceDiscoveryListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import timber.log.Timber;

public class DeviceUtils {

    /**
     * Cached id, read and written only inside the synchronized getUUID.
     */
    private static String uuid;

    private static final int MAX_THREADS = 10;
    /**
     * Shared by every processNearbyEndpoint call: at most ten endpoints parse at once and later
     * ones queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);

    /**
     * Starts at 1 and lives only in memory, so ids restart from 1 in each process.
     */
    private static AtomicInteger notificationIdCounter = new AtomicInteger(1);

    /**
     * The inner object is stored as a string, so the result is JSON inside JSON, like
     * {"ddp_packet":"{\"deviceName\":...}"}, and a reader must parse twice. Any exception leaves
     * the outer object empty, giving "{}".
     */
    public static String getDdpPacket(Context context) {

        JSONObject localDeviceJson = new JSONObject();

        try {

            DeviceInfo localDeviceInfo = getOwnDeviceInfo(context);

            JSONObject deviceJson = new JSONObject();
            deviceJson.put("deviceName", localDeviceInfo.getDeviceName());
            deviceJson.put("deviceId", localDeviceInfo.getDeviceId());
            deviceJson.put("avatarSignature", localDeviceInfo.getAvatarSignature());
            deviceJson.put("appPackage", context.getPackageName());

            localDeviceJson.put("ddp_packet", deviceJson.toString());

        } catch (Exception e) {
            Timber.e(e);
        }

        return localDeviceJson.toString();

    }

    /**
     * Cached in a static field after the first read. The first time a device needs its id, one
     * random id is stored, so every later call and every start path returns the same id.
     */
    public static synchronized String getUUID(Context context) {

        if (uuid == null) {
            CustomPreferences preferences = PreferencesUtils.getInstance(true, context);
            uuid = preferences.getString("deviceUuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                preferences.putString("deviceUuid", uuid).commit();
            }
        }

        return uuid;

    }

    /**
     * Null when no number has been saved.
     */
    public static String getMobileNumber(Context context) {
        return PreferencesUtils.getInstance(false, context)
                .getString("mobileNumber", null);
    }


    public static DeviceInfo getOwnDeviceInfo(Context context) {

        DeviceInfo ownDeviceInfo = new DeviceInfo();
        String avatarSignature;

        CustomPreferences customPreferences = PreferencesUtils.getInstance(false, context);

        // Falls back to Build.MODEL when no name is stored.
        String deviceName = customPreferences.getString(context.getResources().getString(R.string.device_name_key), Build.MODEL);

        avatarSignature = customPreferences.getString("avatarSignature", null);
        if (avatarSignature == null) {
            // The first call stores the current millisecond time as the signature; later calls
            // reuse it, so it stays fixed across restarts.
            avatarSignature = String.valueOf(System.currentTimeMillis());
            customPreferences.putString("avatarSignature", avatarSignature).commit();
        }

        Timber.d("Avatar signature: %s", avatarSignature);

        ownDeviceInfo.setDeviceName(deviceName);
        ownDeviceInfo.setAvatarSignature(avatarSignature);
        ownDeviceInfo.setDeviceId(getUUID(context));
        ownDeviceInfo.setContact(getMobileNumber(context));
        // The own avatar always uses the theme's primary color, not a random one.
        ownDeviceInfo.setAvatarColor(ColorUtils.getRandomColor(context, true));
        ownDeviceInfo.setOwner(true);

        return ownDeviceInfo;

    }

    /**
     * getAndIncrement returns the value and then bumps it, so calls yield 1, 2, 3 and so on.
     */
    public static int getUniqueNotificationId() {
        Timber.d("uniqueNotificationId: %d", notificationIdCounter.get());
        return notificationIdCounter.getAndIncrement();
    }

    /**
     * A null device shows the bundled user drawable; any exception from Glide is logged at info
     * level.
     */
    public static void loadAvatar(DeviceInfo deviceInfo, ImageView imageView, Context context) {

        try {

            if (deviceInfo != null) {

                loadAvatar(deviceInfo.getDeviceName(), deviceInfo.getAvatarColor(), imageView, context);

            } else {

                Glide.with(context).load(R.drawable.user).circleCrop().into(imageView);

            }

        } catch (Exception e) {
            Timber.i(e);
        }

    }

    public static void loadAvatar(String text, String avatarColor, ImageView imageView, Context context) {

        if (text != null && !text.isEmpty()) {

            // avatarColor is appended unencoded, so it must be hex without '#', as ColorUtils
            // returns; only the name is encoded.
            String avatarUrl = "https://ui-avatars.com/api?name="
                    + NetworkUtils.getEncodedString(text)
                    + "&background="
                    + avatarColor
                    + "&color=fff&size=512&font-size=0.5";

            Timber.d("Avatar url: %s", avatarUrl);

            Glide.with(context).load(avatarUrl).circleCrop()
                    .placeholder(R.drawable.user)
                    .into(imageView);

        } else {

            Glide.with(context).load(R.drawable.user).circleCrop()
                    .into(imageView);

        }

    }


    /**
     * Names of up to 16 characters come back unchanged, spaces included, and null stays null.
     * Longer names are cut to 16, trimmed, then cut at the first space: "Kitchen Tablet Upstairs"
     * becomes "Kitchen Tablet U" and then "Kitchen".
     */
    public static String getShortName(String fullName) {

        Timber.d("getShortName input: %s", fullName);

        if (fullName != null) {

            if (fullName.length() > 16) {

                fullName = fullName.substring(0,16).trim();

                if (fullName.contains(" ")) {
                    fullName = fullName.substring(0, fullName.indexOf(" ")).trim();
                }

            }

        }

        Timber.d("getShortName return value: %s", fullName);

        return fullName;

    }

    public static void processNearbyEndpoint(String endpointId, String endpointName, ContactUtils contactUtils,
                                             DeviceDiscoveryListener deviceDiscoveryListener, ContactSearchListener contactSearchListener) {

        // After shutdown the endpoint is dropped without a callback.
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Endpoint name format: name;deviceId;avatarSignature;contact;visibility
                    if (endpointName != null && endpointName.contains(";")) {

                        // split drops trailing empty tokens, so a name passes only with a
                        // non-empty fifth token; "Phone;id;sig;;1" gives five tokens with an empty
                        // contact, and tokens past the fifth are ignored.
                        String[] endpointNameTokens = endpointName.split(";");

                        if (endpointNameTokens.length > 4 && endpointNameTokens[4] != null
                                && !endpointNameTokens[4].isEmpty()) {

                            DeviceInfo remoteDeviceInfo = new DeviceInfo();

                            remoteDeviceInfo.setDeviceName(endpointNameTokens[0]);
                            remoteDeviceInfo.setDeviceId(endpointNameTokens[1]);
                            remoteDeviceInfo.setAvatarSignature(endpointNameTokens[2]);
                            remoteDeviceInfo.setContact(endpointNameTokens[3]);
                            remoteDeviceInfo.setEndpointId(endpointId);

                            if (DeviceManager.isConnected(remoteDeviceInfo)) {
                                remoteDeviceInfo.setConnected(true);
                            }

                            int visibility;
                            try {
                                // Surrounding spaces are trimmed; a non-numeric value drops the
                                // endpoint.
                                visibility = Integer.parseInt(endpointNameTokens[4].trim());
                            } catch (NumberFormatException e) {
                                Timber.e(e, "Invalid device visibility: %s", endpointNameTokens[4]);
                                return;
                            }
                            Timber.d("Device visibility: %d", visibility);

                            // Visible to contacts: only shown when the remote contact is in the local address book
                            if (visibility == DeviceVisibility.VISIBLE_TO_CONTACTS) {
                                // Contact-restricted devices are not added to DeviceManager here;
                                // they reach the app only through contactSearchListener, after a
                                // match.
                                contactUtils.validateContactInBackground(remoteDeviceInfo, contactSearchListener);
                            } else {
                                // Every other visibility value is stored and reported at once.
                                // Both listeners are called on the pool thread.
                                DeviceManager.addDevice(remoteDeviceInfo);
                                deviceDiscoveryListener.onDeviceDiscovered(remoteDeviceInfo);
                            }

                        }

                    }

                }
            });
        }

    }
}
