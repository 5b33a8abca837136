/*
 * Names the commands passed between screens and services. In local broadcasts each command is
 * carried as the value of the Fields.ACTION extra, and a receiver switches on that string and
 * ignores any value it has no case for. AppListFragment, for instance, handles BACK_PRESSED and
 * answers with EXIT when it is not in selection mode. The values must stay distinct, because two
 * equal constants used as labels in one string switch fail to compile as duplicate cases.
 */
package com.garvivo.isharelite.constant;

public class IntentAction {

    /**
     * Actions for the drawer
     */
    public static final String BACK_PRESSED = "back_pressed";

    /**
     * Actions to/from chooser target service
     */
    public static final String CHOOSER_TARGET_SERVICE = "chooser_target_service";

    /**
     * Actions to device activity
     */
    public static final String ESTABLISH_CONNECTION_WITHOUT_PAYLOAD = "establish_connection_without_payload";
    public static final String SEND_PAYLOAD = "send_payload";
    public static final String SEND_TEXT_PAYLOAD = "send_text_payload";
    public static final String SEND_MULTIPLE_PAYLOADS = "send_multiple_payloads";
    public static final String ACCEPT_FILE_TRANSFER = "accept_file_transfer";
    /**
     * This is the counterpart of ACCEPT_FILE_TRANSFER, and the two strings differ so that a
     * receiver can branch on which answer it got.
     */
    public static final String REJECT_FILE_TRANSFER = "reject_file_transfer";

    /**
     * Actions from device activity
     */
    public static final String DEVICE_STATUS_CHANGED = "device_status_changed";
    public static final String HISTORY_LIST_REFRESHED = "history_list_refreshed";
    public static final String FOREGROUND_SERVICE_STARTED = "foreground_service_started";

    /**
     * Actions between Device detection activity and main activity
     */
    public static final String DEVICE_LIST_REFRESHED = "device_list_refreshed";
    public static final String START_ADVERTISE = "start_advertise";
    public static final String STOP_ADVERTISE = "stop_advertise";
    public static final String START_DISCOVERY = "start_discovery";
    public static final String STOP_DISCOVERY = "stop_discovery";
    public static final String SCAN_COMPLETE = "scan_complete";
    public static final String DISCONNECT_DEVICE = "disconnect_device";
    public static final String DISCONNECT_ALL_DEVICES = "disconnect_all_devices";
    public static final String TOGGLE_SEARCH = "toggle_search";

    /**
     * Foreground service actions
     */
    public static final String STOP_FOREGROUND_SERVICE = "stop_foreground_service";

    /**
     * File transfer actions
     */
    public static final String CANCEL_TRANSFER = "cancel_transfer";

    /**
     * Intro specific actions
     */
    public static final String BEGIN_INTRO = "begin_intro";
    public static final String INTRO_FINISHED = "intro_finished";

    /**
     * User action from main activity
     */
    public static final String EXIT = "exit";
}
