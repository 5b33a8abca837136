/*
 * Builds the app's four notification channels lazily and caches each one in a static field. The
 * first call for a channel creates it with a name from the given context's resources, and every
 * later call returns that same object whatever context is passed. The channels differ in
 * importance and in their light, vibration and sound settings. This class does not register them
 * with NotificationManager.
 */
package com.garvivo.isharelite.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import com.garvivo.isharelite.R;

/**
 * Notification channels preferences
 */
class NotificationChannelUtils {

    /**
     * Channel id for sticky notifications
     */
    static final String STICKY_NOTIFICATION_CHANNEL = "SHARE_STICKY";

    /**
     * Channel id for high importance notifications
     */
    static final String HIGH_IMPORTANCE_CHANNEL = "SHARE_HIGH_IMPORTANCE";

    /**
     * Channel id for default importance notifications with notification sound
     */
    static final String DEFAULT_IMPORTANCE_CHANNEL = "SHARE_DEFAULT_IMPORTANCE_CHANNEL";

    /**
     * Channel id for low importance notifications
     */
    static final String LOW_IMPORTANCE_CHANNEL = "SHARE_LOW_IMPORTANCE_CHANNEL";

    /**
     * Each field is null until its getter first runs and is never reset afterwards.
     */
    private static NotificationChannel highImportanceChannel;
    private static NotificationChannel defaultImportanceChannel;
    private static NotificationChannel lowImportanceChannel;
    private static NotificationChannel stickyChannel;

    /**
     * Resolved once, when the class is loaded.
     */
    private static final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Android reads this as alternating off and on times in milliseconds: 0 off, 250 on, 0 off,
     * 250 on.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 0, 250};

    static NotificationChannel getHighImportanceChannel(Context context) {
        if (highImportanceChannel == null) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // The channel name is read from resources only when the channel is created; later
            // calls never read it again.
            highImportanceChannel = new NotificationChannel(HIGH_IMPORTANCE_CHANNEL,
                    context.getResources().getString(R.string.notification_channel_high),
                    NotificationManager.IMPORTANCE_HIGH);
            highImportanceChannel.enableLights(true);
            highImportanceChannel.enableVibration(true);
            highImportanceChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);
            highImportanceChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        }
        return highImportanceChannel;
    }

    static NotificationChannel getStickyNotificationChannel(Context context) {
        if (stickyChannel == null) {
            stickyChannel = new NotificationChannel(STICKY_NOTIFICATION_CHANNEL,
                    context.getResources().getString(R.string.notification_channel_sticky),
                    NotificationManager.IMPORTANCE_DEFAULT);
            stickyChannel.enableLights(false);
            stickyChannel.enableVibration(true);
            // A single 0 entry gives only a zero-length off period, so no on time is set even
            // though vibration is enabled; with the sound set to null, the channel plays nothing.
            stickyChannel.setVibrationPattern(new long[]{0});
            stickyChannel.setSound(null, null);
        }
        return stickyChannel;
    }

    static NotificationChannel getDefaultImportanceChannel(Context context) {
        if (defaultImportanceChannel == null) {

            // Same attributes as the high-importance channel; only the importance level and the
            // channel name differ between the two.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            defaultImportanceChannel = new NotificationChannel(DEFAULT_IMPORTANCE_CHANNEL,
                    context.getResources().getString(R.string.notification_channel_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            defaultImportanceChannel.enableLights(true);
            defaultImportanceChannel.enableVibration(true);
            defaultImportanceChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);
            defaultImportanceChannel.setSound(defaultRingtoneUri, audioAttributes);
        }
        return defaultImportanceChannel;
    }

    static NotificationChannel getLowImportanceChannel(Context context) {
        if (lowImportanceChannel == null) {
            // Nothing beyond the id, the name and IMPORTANCE_LOW is set, so lights, vibration and
            // sound keep the platform defaults for a channel of that importance.
            lowImportanceChannel = new NotificationChannel(LOW_IMPORTANCE_CHANNEL,
                    context.getResources().getString(R.string.notification_channel_low),
                    NotificationManager.IMPORTANCE_LOW);
        }
        return lowImportanceChannel;
    }

}
