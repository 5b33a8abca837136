/*
 * Receives push messages from Firebase Cloud Messaging, turns data messages into local
 * notifications, and logs each new registration token. A message with an empty data map produces
 * nothing. If an action is present, a notification is shown only when it equals "news", ignoring
 * case, and any other action is dropped. A missing action falls back to a general notification.
 * Every notification shown here passes the same fixed ID.
 */
package com.garvivo.isharelite.firebase;

import com.garvivo.isharelite.util.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

/**
 * This class is responsible for handling any notifications sent from firebase servers.
 */
public class FirebaseNotificationHandler extends FirebaseMessagingService {

    private final static int FCM_NOTIFICATION_ID = 191930;

    /**
     * Handles various types of messages sent from firebase servers
     * @param remoteMessage remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {

            // Any of these keys may be absent, which gives null, and that null is passed on as is.
            String action = remoteMessage.getData().get("action");

            String title = remoteMessage.getData().get("title");

            String message = remoteMessage.getData().get("message");

            String link = remoteMessage.getData().get("link");

            if (action != null) {

                if (action.equalsIgnoreCase("news")) {

                    NotificationUtils.showFirebaseNotification(title, message, link,
                            FCM_NOTIFICATION_ID, getApplicationContext());
                }
            } else {

                NotificationUtils.showGeneralNotification(title, message, FCM_NOTIFICATION_ID,
                        getApplicationContext());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Timber.d("Firebase token: %s", token);
    }
}
