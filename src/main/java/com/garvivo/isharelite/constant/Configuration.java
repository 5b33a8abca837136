/*
 * Holds shared network and storage settings. The downloads path is resolved once, when this class
 * is first loaded, from the platform's public Downloads directory.
 */
package com.garvivo.isharelite.constant;

import android.os.Environment;

/**
 * Stores various constants required to configure web/socket parameters
 */
public class Configuration {

    public static final int PORT = 49876;
    public static final int MAX_CONNECTIONS = 10;

    public static final String DOWNLOADS_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).toString();

    public static final String UI_AVATARS_ENDPOINT = "https://ui-avatars.com/api";
}
