/*
 * Handles the actions of notification buttons and relays each one to the foreground service as a
 * local broadcast named "foreground_service_intent". The button's choice arrives in the "action"
 * extra. Accept and reject also cancel the request notification, then pass the endpoint id on.
 * Cancel passes the endpoint id and notification id on without cancelling anything here. The three
 * advertise and service actions are forwarded through BroadcastUtils with the action name alone.
 */
package com.garvivo.isharelite.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.NotificationUtils;

/**
 * This class provides callback to the Notifications through a BroadcastReceiver.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getStringExtra("action");
        String endpointId = intent.getStringExtra("endpointId");
        // A missing action is ignored, and so is an action that matches no case below.
        if (action != null) {
            switch (action) {
                case "accept_file_transfer":
                    // The notification id defaults to the file transfer request id when the intent
                    // carries none.
                    notificationManager.cancel(intent.getIntExtra("notificationId", NotificationUtils.FILE_TRANSFER_REQUEST_NOTIFICATION_ID));
                    Intent acceptTransferIntent = new Intent("foreground_service_intent");
                    acceptTransferIntent.putExtra("action", "accept_file_transfer");
                    acceptTransferIntent.putExtra("endpointId", endpointId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(acceptTransferIntent);
                    break;
                case "reject_file_transfer":
                    notificationManager.cancel(intent.getIntExtra("notificationId", NotificationUtils.FILE_TRANSFER_REQUEST_NOTIFICATION_ID));
                    Intent rejectTransferIntent = new Intent("foreground_service_intent");
                    rejectTransferIntent.putExtra("action", "reject_file_transfer");
                    rejectTransferIntent.putExtra("endpointId", endpointId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rejectTransferIntent);
                    break;
                // Unlike accept and reject, no notification is cancelled here; its id goes to the
                // service, defaulting to 0.
                case "cancel_transfer":
                    Intent cancelTransferIntent = new Intent("foreground_service_intent");
                    cancelTransferIntent.putExtra("action", "cancel_transfer");
                    cancelTransferIntent.putExtra("endpointId", endpointId);
                    cancelTransferIntent.putExtra("notificationId", intent.getIntExtra("notificationId", 0));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(cancelTransferIntent);
                    break;
                case "start_advertise":
                    // These last three actions pass no endpoint id; only the action name reaches
                    // the service.
                    BroadcastUtils.sendLocalBroadcast("foreground_service_intent", "start_advertise", context);
                    break;
                case "stop_advertise":
                    BroadcastUtils.sendLocalBroadcast("foreground_service_intent", "stop_advertise", context);
                    break;
                case "stop_foreground_service":
                    BroadcastUtils.sendLocalBroadcast("foreground_service_intent", "stop_foreground_service", context);
                    break;
            }
        }
    }
}
