/*
 * Implements CustomPreferences over an EncryptedSharedPreferences file, so keys and values are
 * stored encrypted on disk and decrypted on each read. The encryption key lives in the Android
 * Keystore under an alias that MasterKeys.getOrCreate creates on first use and reuses after that.
 * Like DefaultPreferences, it keeps one editor for all writes, which stay pending until commit or
 * apply.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import timber.log.Timber;

public class EncryptedPreferences implements CustomPreferences{

    /**
     * Renaming this file points the class at a new, empty store, leaving existing values unread.
     */
    private static final String PREFERENCE_FILE_NAME = "QuickDropPreferences";

    private SharedPreferences encryptedSharedPreferences;
    private SharedPreferences.Editor encryptedPreferenceEditor;

    EncryptedPreferences(Context context) {

        try {

            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Keys use AES256-SIV, which is deterministic, so the same key name always encrypts
            // the same way and lookups work; values use AES256-GCM.
            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    PREFERENCE_FILE_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            encryptedPreferenceEditor = encryptedSharedPreferences.edit();

        } catch (Exception e) {
            // A setup failure is only logged, leaving both fields null.
            Timber.e(e);
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
    return encryptedSharedPreferences.getString(key, defaultValue);
}

    @Override
    public int getInt(String key, int defaultValue) {
    return encryptedSharedPreferences.getInt(key, defaultValue);
}

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
    return encryptedSharedPreferences.getBoolean(key, defaultValue);
}

    @Override
    public long getLong(String key, long defaultValue) {
    return encryptedSharedPreferences.getLong(key, defaultValue);
}

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
    return encryptedPreferenceEditor.putString(key, value);
}

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
    return encryptedPreferenceEditor.putInt(key, value);
}

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
    return encryptedPreferenceEditor.putBoolean(key, value);
}

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
    return encryptedPreferenceEditor.putLong(key, value);
}

    @Override
    public void remove(String key) {
        encryptedPreferenceEditor.remove(key);
    }

    @Override
    public void commit() {
        // Synchronous write; its result is dropped.
        encryptedPreferenceEditor.commit();
    }

    @Override
    public void apply() {
        encryptedPreferenceEditor.apply();
    }
}
