/*
 * Collects the string keys under which named values are stored and read, grouped by purpose:
 * intent extras, device info, file transfer details, nearby connection data, settings and device
 * detection. The writer and the reader of a value must use the same constant, because a key
 * spelled differently finds nothing. AppListFragment, for example, puts its broadcast command
 * under ACTION and also reads it from there. These constants are only names; nothing here checks
 * the type of the value stored under a key.
 */
package com.garvivo.isharelite.constant;

public class Fields {

    /**
     * Intent fields
     */
    public static final String ACTION = "action";
    public static final String NOTIFICATION_ID = "notificationId";

    /**
     * Device info fields
     */
    public static final String DEVICE_INFO = "deviceInfo";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_UUID = "deviceUuid";
    public static final String MOBILE_NUMBER = "mobileNumber";

    /**
     * File transfers fields
     */
    public static final String FILE_LENGTH = "fileLength";
    /**
     * FILE_NAME and FILE_PATH are separate keys, so a bare name and a full path can be carried
     * side by side in the same extras.
     */
    public static final String FILE_NAME = "fileName";
    public static final String FILE_OFFSET = "fileOffset";
    public static final String TOTAL_FILES = "totalFiles";
    public static final String TOTAL_BYTES = "totalBytes";
    public static final String MULTIPLE_FILES = "multipleFiles";
    public static final String SINGLE_FILE = "singleFile";
    public static final String FILE_PATH = "filePath";
    public static final String PAYLOAD_ID = "payloadId";

    /**
     * Nearby connections fields
     */
    public static final String ENDPOINT_ID = "endpointId";
    public static final String DISCONNECT_ENDPOINTS = "disconnectEndpoints";
    public static final String APP_PACKAGE = "appPackage";

    /**
     * Firebase image fields
     */
    public static final String AVATAR_SIGNATURE = "avatarSignature";

    /**
     * Settings fields
     */
    public static final String IS_FIRST_LAUNCH = "isFirstLaunch";
    public static final String DEVICE_INFO_UPDATED = "deviceInfoUpdated";
    public static final String APP_SHARE_LAST_SHOWN_TIME = "appShareLastShownTime";
    public static final String WEB_VIEW_URL = "webViewUrl";
    public static final String IS_TRANSACTION = "isTransaction";

    /**
     * Data transfer fields
     */
    public static final String FILE_TRANSFER_PORT = "fileTransferPort";
    public static final String SHARED_TEXT = "sharedText";

    /**
     * Device detection fields
     */
    public static final String DEVICE_ID = "deviceId";
}
