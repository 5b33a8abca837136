/*
 * Sends an in-process broadcast whose Intent action is intentType and whose "action" extra carries
 * intentAction; receivers must register for intentType through LocalBroadcastManager and read that
 * extra.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

public class BroadcastUtils {
    public static void sendLocalBroadcast(String intentType, String intentAction, Context context) {

        Timber.d("Local broadcast, intentType: %s, intentAction: %s", intentType, intentAction);

        Intent intent = new Intent(intentType);
        intent.putExtra("action", intentAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

}
