/*
 * Names the local broadcast channels. Each string is used as an intent action, so a receiver that
 * registers an IntentFilter for one of them gets only broadcasts sent with that action.
 */
package com.garvivo.isharelite.constant;

public class IntentType {

    /**
     * Used by local broadcast manager to indicate intent destination/source
     */
    public static final String MAIN_ACTIVITY_INTENT = "main_activity_intent";
    public static final String DEVICE_ACTIVITY_INTENT = "device_activity_intent";
    public static final String TRANSFER_HISTORY_INTENT = "transfer_history_intent";
    public static final String FOREGROUND_SERVICE_INTENT = "foreground_service_intent";
    public static final String APP_ACTIVITY_INTENT = "app_activity_intent";
    public static final String FILE_ACTIVITY_INTENT = "file_activity_intent";
}
