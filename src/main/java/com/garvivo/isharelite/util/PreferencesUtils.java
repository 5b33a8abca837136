/*
 * Hands out two lazily created, shared preference stores, one encrypted and one plain, chosen by
 * the flag.
 */
package com.garvivo.isharelite.util;

import android.content.Context;

public class PreferencesUtils {

    private static CustomPreferences defaultPreferences;
    private static CustomPreferences encryptedPreferences;

    /**
     * The context of the first call for each kind is the one kept; later contexts are ignored.
     */
    public static CustomPreferences getInstance(boolean isEncrypted, Context context) {
        if (isEncrypted) {
            if (encryptedPreferences == null) {
                encryptedPreferences = new EncryptedPreferences(context);
            }
            return encryptedPreferences;
        }
        if (defaultPreferences == null) {
            defaultPreferences = new DefaultPreferences(context);
        }
        return defaultPreferences;
    }
}
