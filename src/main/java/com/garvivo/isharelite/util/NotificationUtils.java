/*
 * Builds and posts the app's Android notifications: the sticky foreground-service notification,
 * transfer progress and completion, incoming transfer requests, received links, pushed messages,
 * storage failures and general alerts. Each builder follows the same path: fill a
 * NotificationCompat.Builder, register the matching channel on Android O and later, then notify
 * under a caller-supplied or fixed ID. Buttons route back into the app as broadcasts to
 * NotificationBroadcastReceiver carrying an "action" extra, plus the endpoint and notification IDs
 * for transfers. Only the progress path keeps state: an instance's start and elapsed timers
 * throttle progress posts, so calls for one transfer need to go through the same instance for
 * throttling to work.
 */
package com.garvivo.isharelite.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvivo.isharelite.MainActivity;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceVisibility;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.receiver.NotificationBroadcastReceiver;
import com.garvivo.isharelite.service.QuickDropForegroundService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NotificationUtils {

    /**
     * Notification IDs; posting again under the same ID replaces the shown notification rather
     * than adding one, so each ID names one slot in the shade.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 191919;
    public static final int FILE_TRANSFER_REQUEST_NOTIFICATION_ID = 191921;
    public static final int INSUFFICIENT_STORAGE_NOTIFICATION_ID = 191924;
    public static final int PROGRESS_NOTIFICATION_ID = 191920;

    /**
     * Used only by showBrowserLinkNotification, so a newly received link replaces the previous
     * link notification.
     */
    private static final int BROWSER_NOTIFICATION_ID = 191922;
    public static final int GENERAL_NOTIFICATION_ID = 191925;

    /**
     * Android reads vibrate patterns as alternating off/on durations in milliseconds, starting
     * with off: wait 0, buzz 250, wait 0, buzz 250.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 0, 250};
    /**
     * Minimum milliseconds between two progress posts, compared against notificationElapsedTime.
     */
    private static final long NOTIFICATION_RATE_LIMIT = 500;

    /**
     * Wall-clock time of the last post made by the private progress overload, which is the only
     * place that sets it.
     */
    private long notificationStartTime = 0;
    /**
     * Milliseconds since notificationStartTime, refreshed only when a progress call skips posting;
     * reset to 0 on every post and on completion.
     */
    private long notificationElapsedTime = 0;

    /**
     * Builds, but does not post, the sticky notification for the foreground service; the caller
     * displays it. Collapsed and expanded custom layouts both show the device name and visibility
     * line, and only the expanded one adds a close button and an advertising toggle.
     */
    public static Notification getCustomForegroundNotification(Context context) {

        // The stored visibility is a numeric string, default VISIBLE_TO_EVERYONE; a non-numeric
        // value makes parseInt throw. Only VISIBLE_TO_CONTACTS is treated specially below.
        int selectedVisibilityOption = Integer.parseInt(
                PreferencesUtils.getInstance(false, context).
                        getString(context.getResources().getString(R.string.device_visibility_key),
                                String.valueOf(DeviceVisibility.VISIBLE_TO_EVERYONE)));

        // Default text when not advertising; overwritten below only while
        // QuickDropForegroundService.isAdvertising is true.
        String visibility = context.getResources().getString(R.string.not_visible_to_anyone);
        RemoteViews customNotificationLayoutCollapsed = new RemoteViews(context.getPackageName(),
                R.layout.custom_sticky_notification);
        RemoteViews customNotificationLayoutExpanded = new RemoteViews(context.getPackageName(),
                R.layout.custom_sticky_notification_expanded);

        // Open application when notification is clicked
        Intent openAppIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 3001 and refreshes its
        // contents on each rebuild.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(
                context,
                3001,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Stop foreground service when clicked on close image view
        Intent cancelAllIntent = new Intent(context, NotificationBroadcastReceiver.class);
        cancelAllIntent.putExtra("action", "stop_foreground_service");
        // PendingIntents are matched by action, data, component and request code but not by
        // extras, so a timestamp action makes each rebuild a distinct PendingIntent instead of
        // reusing an older one.
        cancelAllIntent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT lets this close button fire only once.
        PendingIntent cancelAllPendingIntent = PendingIntent.getBroadcast(context, 3002,
        cancelAllIntent, PendingIntent.FLAG_ONE_SHOT);

        // The "action" extra set here is overwritten with "stop_advertise" when already
        // advertising, so the single toggle button both starts and stops advertising.
        Intent startAdvertisingIntent = new Intent(context, NotificationBroadcastReceiver.class);
        startAdvertisingIntent.putExtra("action", "start_advertise");
        startAdvertisingIntent.setAction(Long.toString(System.currentTimeMillis()));
        // The visibility text uses this device info name, while the display name below comes from
        // preferences with Build.MODEL as the fallback, so the two can differ.
        DeviceInfo deviceInfo = DeviceUtils.getOwnDeviceInfo(context);

        String deviceName = PreferencesUtils.getInstance(false, context).
                getString(context.getResources().getString(R.string.device_name_key), Build.MODEL);
        customNotificationLayoutCollapsed.setTextViewText(R.id.displayName, deviceName);
        customNotificationLayoutExpanded.setTextViewText(R.id.displayName, deviceName);

        // The toggle label defaults to the "on" text, matching the start_advertise action.
        customNotificationLayoutExpanded.setTextViewText(R.id.serviceToggle,
                context.getResources().getString(R.string.service_toggle_on));

        // Advertising state is read once at build time, so the notification has to be rebuilt to
        // show a later change.
        if (QuickDropForegroundService.isAdvertising) {
            startAdvertisingIntent.putExtra("action", "stop_advertise");
            customNotificationLayoutExpanded.setTextViewText(R.id.serviceToggle,
                    context.getResources().getString(R.string.service_toggle_off));
            // Any other stored option, including unknown numbers, is shown as visible to everyone.
            if (selectedVisibilityOption == DeviceVisibility.VISIBLE_TO_CONTACTS) {
                visibility = context.getResources().getString(R.string.visible_to_contacts)
                        + " as " + deviceInfo.getDeviceName();
            } else {
                visibility = context.getResources().getString(R.string.visible_to_everyone)
                        + " as " + deviceInfo.getDeviceName();
            }
        }

        customNotificationLayoutCollapsed.setTextViewText(R.id.visibility, visibility);
        customNotificationLayoutExpanded.setTextViewText(R.id.visibility, visibility);

        // Created after the advertising check so it captures the final start or stop action.
        PendingIntent startAdvertisingPendingIntent = PendingIntent.getBroadcast(context, 3003,
                startAdvertisingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the expanded layout gets clickable controls; the collapsed view just opens the app
        // through the content intent.
        customNotificationLayoutExpanded.setOnClickPendingIntent(R.id.close, cancelAllPendingIntent);
        customNotificationLayoutExpanded.setOnClickPendingIntent(R.id.serviceToggle,
                startAdvertisingPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;

        // "SHARE_STICKY" is the channel ID; on Android O and later a notification is shown only in
        // a channel that exists.
        notificationBuilder = new NotificationCompat.Builder(context, "SHARE_STICKY");

        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setCustomContentView(customNotificationLayoutCollapsed)
                .setCustomBigContentView(customNotificationLayoutExpanded)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        // Creating a channel that already exists keeps the user's changed settings, so repeating
        // this on each rebuild leaves them in place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getStickyNotificationChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        return notificationBuilder.build();
    }

    /**
     * Updates the progress notification for one transfer and returns the percentage to pass back
     * as lastTransferredPercentage on the next call. A completed transfer (transferred equals
     * total) posts a summary and returns 0; otherwise a new percentage is posted only when it
     * differs from the last one and more than NOTIFICATION_RATE_LIMIT ms have passed since the
     * previous post.
     */
    public int showFileProgressNotification(Context context, String endPointId, int notificationId,
                                            long totalBytes, long totalTransferredBytes,
                                            long totalFileCount, long totalDuplicateFileCount,
                                            long totalResumedFileCount, long totalNotFoundFileCount,
                                            long resumedFilesBytes, int lastTransferredPercentage,
                                            long smartTransferStartTime) {

        int transferredPercentage;

        // Equality means done, so a transfer with totalBytes 0 and nothing transferred is also
        // reported as complete at once.
        if (totalTransferredBytes == totalBytes) {
            // Clears the throttle so the next transfer on this instance starts fresh.
            notificationElapsedTime = 0;

            StringBuilder contentBuilder = new StringBuilder();

            //Describe the savings from resumed and duplicate files.
            if (totalResumedFileCount > 0 || totalDuplicateFileCount > 0) {
                contentBuilder.append("Smart transfer helped you save ")
                        .append(FileUtils.getPrettyFileSize(resumedFilesBytes))
                        .append(" by ");
                // Each clause ends with a trailing "and " or space that the cleanup below trims;
                // resuming 3 only gives "...by resuming 3 file(s) and ", both give "...by resuming
                // 3 file(s) and skipping 2 duplicate file(s) ".
                if (totalResumedFileCount > 0) {
                    contentBuilder.append("resuming ").append(totalResumedFileCount).append(" file(s) and ");
                }
                if (totalDuplicateFileCount > 0) {
                    // Duplicates are subtracted so the title counts only files actually sent; 10
                    // files with 2 duplicates and 1 not found gives "7 file(s) transferred
                    // successfully".
                    totalFileCount = totalFileCount - totalDuplicateFileCount;
                    contentBuilder.append("skipping ").append(totalDuplicateFileCount).append(" duplicate file(s) ");
                }
            }

            // Runs only when a savings sentence was written, since contentBuilder is still empty
            // otherwise.
            if (contentBuilder.length() > 1) {
                int index = contentBuilder.indexOf("and ");
                // The "and " is dropped only when it ends the text, that is when resuming was the
                // last clause; with both clauses it sits mid-sentence and stays. deleteCharAt then
                // trims the trailing space and ". " closes the sentence, giving "...by resuming 3
                // file(s). ".
                if (index != -1 && contentBuilder.length() == (index + 4)) {
                    contentBuilder.replace(contentBuilder.indexOf("and "), index + 4, "");
                }
                contentBuilder.deleteCharAt(contentBuilder.length() - 1);
                contentBuilder.append(". ");
            }

            // Files missing on the sender are also taken out of the count and noted after the
            // savings sentence.
            if (totalNotFoundFileCount > 0) {
                totalFileCount = totalFileCount - totalNotFoundFileCount;
                contentBuilder.append(totalNotFoundFileCount)
                        .append(" file(s) not found on source device. ");
            }

            String title;
            // A zero start time means no duration is known, so only the count title is shown.
            if(smartTransferStartTime != 0) {
                long smartTransferStopTime = System.currentTimeMillis();
                // Whole seconds, truncated.
                long seconds = (TimeUnit.MILLISECONDS.toSeconds(smartTransferStopTime - smartTransferStartTime));
                String smartTransferDisplayTime;
                // Formatting examples: 45 s gives "45 sec(s)", 125 s gives "2 min(s) 5 sec(s)",
                // 3725 s gives "1 hr(s) 2 min(s) 5 sec(s)"; exactly 60 s stays "60 sec(s)".
                if (seconds <= 60) {
                    smartTransferDisplayTime = seconds + " sec(s)";
                } else if (seconds <= 3600) {
                    smartTransferDisplayTime = (seconds/60) + " min(s) " + (seconds % 60) + " sec(s)";
                } else {
                    long hour = seconds/3600;
                    long remainingSeconds = seconds % 3600;
                    smartTransferDisplayTime = hour + " hr(s) " + (remainingSeconds/60) + " min(s) " + (remainingSeconds % 60) +  " sec(s)";
                }
                title = totalFileCount + " file(s) transferred successfully";
                contentBuilder.append("Your file transfer completed in: ").append(smartTransferDisplayTime);
            } else {
                title = totalFileCount + " file(s) transferred successfully";
            }
            String content = contentBuilder.toString();
            Timber.d("Content text: %s", content);
            // Progress 100 selects the completion form: a tap opens the app, default-importance
            // channel, sound and vibration, no cancel button.
            showFileProgressNotification(context, endPointId, notificationId,
                    title, content, 100, false);

            // 0 resets the caller's last percentage for any following transfer.
            transferredPercentage = 0;

            // The running total of shared bytes is kept in encrypted preferences and grows only
            // when an endpoint ID is given.
            if(endPointId != null) {
                //Update total bytes shared
                CustomPreferences customPreferences = PreferencesUtils.getInstance(true, context);
                long totalSharedBytes = customPreferences.getLong("totalBytes", 0);
                totalSharedBytes = totalSharedBytes + totalBytes;
                customPreferences.putLong("totalBytes", totalSharedBytes);
                customPreferences.apply();
            }
        } else {
            // Skipping totalBytes of 0 or less avoids dividing by zero; such calls just return the
            // last percentage.
            if (totalBytes > 0) {
                // Integer percentage, truncated: 512 of 2048 bytes gives 25, and 2047 of 2048
                // gives 99.
                transferredPercentage = (int) ((totalTransferredBytes * 100) / totalBytes);
                // Shows an indeterminate bar before the first whole percent; it fires while
                // elapsed is still 0, which is the case right after any post.
                if (transferredPercentage <= 0 &&  notificationElapsedTime == 0) {
                    showFileProgressNotification(context, endPointId, notificationId,
                            "Starting file transfer", "", 0, true);
                } else if(transferredPercentage != lastTransferredPercentage && notificationElapsedTime > NOTIFICATION_RATE_LIMIT) {
                    String title = "Transferring " + transferredPercentage + "%";
                    String content = FileUtils.getPrettyFileSize(totalTransferredBytes);
                    showFileProgressNotification(context, endPointId, notificationId, title, content, transferredPercentage, false);
                    return transferredPercentage;
                } else {
                        // Measures time since the last post for the next call's rate check.
                        notificationElapsedTime = (new Date().getTime() - notificationStartTime);
                }
            }
            // Keep reporting the last shown percentage when no progress update was posted
            transferredPercentage = lastTransferredPercentage;
        }
        // Reached with 0 after completion or the last percentage otherwise; a freshly posted
        // percentage leaves through the early return above.
        return transferredPercentage;
    }

    /**
     * Posts one progress or completion notification under notificationId, then restarts the
     * throttle timers that the public overload reads. A progress of 100 or more selects the
     * completion form; anything lower shows an ongoing bar with a cancel button.
     */
    private void showFileProgressNotification(Context context, String endPointId, int notificationId,
                                              String title, String content, int progress, boolean indeterminate) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This builder starts with no channel ID; setChannelId below picks one from the progress
        // value.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder
                .setContentTitle(title)
                .setContentText(content)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(progress >= 100) {
            // Open application when notification is clicked
            Intent openAppIntent = new Intent(context, MainActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 8001 with FLAG_ONE_SHOT, so the open-app tap works once.
            PendingIntent openAppPendingIntent = PendingIntent.getActivity(
                    context,
                    8001,
                    openAppIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(openAppPendingIntent);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // The channel ID set here has to agree with the channel created below for the same
            // progress value.
            notificationBuilder.setChannelId("SHARE_DEFAULT_IMPORTANCE_CHANNEL");
            notificationBuilder.setOngoing(false);
            notificationBuilder.setVibrate(DEFAULT_VIBRATE_PATTERN);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            notificationBuilder.setChannelId("SHARE_LOW_IMPORTANCE_CHANNEL");
            // Ongoing stops the user from swiping away a running transfer.
            notificationBuilder.setOngoing(true);
            // Max 100 matches the percentage scale; indeterminate is true only for the "Starting
            // file transfer" post.
            notificationBuilder.setProgress(100, progress, indeterminate);

            // Cancel transfer when clicked on cancel
            Intent cancelIntent = new Intent(context, NotificationBroadcastReceiver.class);
            cancelIntent.putExtra("action", "cancel_transfer");
            // Endpoint and notification IDs tell the receiver which transfer and which
            // notification the cancel is for.
            cancelIntent.putExtra("endpointId", endPointId);
            cancelIntent.putExtra("notificationId", notificationId);
            cancelIntent.setAction(Long.toString(System.currentTimeMillis()));

            // Request code 1006 is shared by every transfer's cancel; the timestamp action keeps
            // them distinct PendingIntents.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 1006,
                    cancelIntent, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.addAction(R.drawable.ic_close,
                    context.getResources().getString(R.string.cancel), cancelPendingIntent);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            if(progress >= 100) {
                notificationChannel = NotificationChannelUtils.getDefaultImportanceChannel(context);
            } else {
                notificationChannel = NotificationChannelUtils.getLowImportanceChannel(context);
            }

            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());

        // The rate limit relies on this reset: the next call's elapsed time is measured from this
        // post.
        notificationStartTime = System.currentTimeMillis();
        notificationElapsedTime = 0;
    }

    /**
     * Asks the user to accept or reject an incoming transfer; both buttons broadcast with the
     * endpoint and notification IDs so the receiver can act on the right request.
     */
    public static void showFileTransferRequestNotification(String endPointId, int notificationId,
                                                     String fromName, long totalBytes,
                                                     long totalFileCount, Context context) {

        Intent okIntent = new Intent(context, NotificationBroadcastReceiver.class);
        okIntent.putExtra("action", "accept_file_transfer");
        okIntent.putExtra("endpointId", endPointId);
        okIntent.putExtra("notificationId", notificationId);
        okIntent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT means each button works once.
        PendingIntent okPendingIntent = PendingIntent.getBroadcast(context, 1004, okIntent, PendingIntent.FLAG_ONE_SHOT);

        // Reject if clicked on REJECT button
        Intent rejectIntent = new Intent(context, NotificationBroadcastReceiver.class);
        rejectIntent.putExtra("action", "reject_file_transfer");
        rejectIntent.putExtra("endpointId", endPointId);
        rejectIntent.putExtra("notificationId", notificationId);
        rejectIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, 1005, rejectIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // PRIORITY_HIGH ranks it on versions before O, where channels do not exist; from O on, the
        // channel's importance governs.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "SHARE_HIGH_IMPORTANCE");
        // Private visibility hides the sender and size on a secure lock screen, and ongoing keeps
        // it from being swiped away, leaving the buttons as the way to answer.
        notificationBuilder
                .setContentTitle("File transfer request")
                .setContentText("From " + fromName + " (" + totalFileCount + " File(s) | " + FileUtils.getPrettyFileSize(totalBytes) + ")")
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(DEFAULT_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .addAction(R.drawable.ic_accept, context.getResources().getString(R.string.accept), okPendingIntent)
                .addAction(R.drawable.ic_close, context.getResources().getString(R.string.reject), rejectPendingIntent)
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getHighImportanceChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Shows a received link under the fixed BROWSER_NOTIFICATION_ID; tapping opens it with any app
     * that handles ACTION_VIEW for that URI.
     */
    public static void showBrowserLinkNotification(String link, String fromName, Context context) {

        // Open browser when clicked on notification
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link is the intent's data, which takes part in PendingIntent matching, so different
        // links get separate PendingIntents under the same request code 1007.
        PendingIntent browserPendingIntent = PendingIntent.getActivity(context, 1007, browserIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "SHARE_DEFAULT_IMPORTANCE_CHANNEL");
        notificationBuilder
                .setContentTitle("Link Received")
                .setContentText("From " + fromName + " (Click to open)")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Url: " + link))
                .setContentIntent(browserPendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setVibrate(DEFAULT_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getDefaultImportanceChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(BROWSER_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Same form as the link notification but with caller text and ID, so several can be shown at
     * once when their IDs differ.
     */
    public static void showFirebaseNotification(String title, String desc, String link, int notificationId, Context context) {

        // Open browser when clicked on notification
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Request code 1008 keeps these apart from link notifications; the link as data keeps one
        // message apart from another.
        PendingIntent browserPendingIntent = PendingIntent.getActivity(context, 1008, browserIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "SHARE_DEFAULT_IMPORTANCE_CHANNEL");
        notificationBuilder
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(desc))
                .setContentIntent(browserPendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setVibrate(DEFAULT_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getDefaultImportanceChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Reports a transfer that failed for lack of space. isReceiver picks the wording: either this
     * device is short, naming the sender and the space required, or the other device is;
     * humanReadableStorageSpace appears only in the receiver message.
     */
    public static void showInsufficientStorageNotification(String endPointId, boolean isReceiver, String humanReadableStorageSpace, int notificationId, Context context) {
        String message;
        String contentText;
        // The peer's name is looked up from the endpoint and used in both messages.
        String deviceName = DeviceManager.getDeviceName(endPointId);
        if(isReceiver) {
            message = "File transfer from " + deviceName + " is failed due to insufficient storage in your device. " +
                    "Required storage space is " + humanReadableStorageSpace ;
            contentText = "Insufficient storage in your device";
        } else {
            message = deviceName + " does not have sufficient storage to accept the file transfer.";
            contentText = "Insufficient storage in receiver's device";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "SHARE_HIGH_IMPORTANCE");
        // The short contentText shows when collapsed; the full message appears in the expanded
        // big-text style.
        notificationBuilder
                .setContentTitle("File transfer failed")
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setVibrate(DEFAULT_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getHighImportanceChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Generic alert on the high-importance channel; the content is shown both collapsed and, in
     * full, expanded.
     */
    public static void showGeneralNotification(String title, String content, int notificationId, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "SHARE_HIGH_IMPORTANCE");
        notificationBuilder
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setVibrate(DEFAULT_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_quickdrop_notification);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelUtils.getHighImportanceChannel(context);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Removes one notification by ID; any exception is logged and swallowed, so callers carry on.
     */
    public static void cancelNotification(int notificationId, Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Removes the notifications this app posted; failures are logged and not rethrown.
     */
    public static void cancelAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
