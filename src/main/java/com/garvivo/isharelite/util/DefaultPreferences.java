/*
 * Implements CustomPreferences over the app's default SharedPreferences. Reads go straight to that
 * store; writes go to one editor created in the constructor and reused for every put and remove,
 * so changes stay pending until commit or apply is called here or on the editor a put returns.
 */
package com.garvivo.isharelite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class DefaultPreferences implements CustomPreferences{

    private SharedPreferences defaultSharedPreferences;
    private SharedPreferences.Editor defaultPreferenceEditor;

    /**
     * Package-private, so only classes in this package can create it. A failure is only logged,
     * leaving both fields null.
     */
    DefaultPreferences(Context context) {

        try {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            defaultPreferenceEditor = defaultSharedPreferences.edit();
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    @Override
    public String getString(String key, String defaultValue) {
        return defaultSharedPreferences.getString(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return defaultSharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return defaultSharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return defaultSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Returns the shared editor so callers can chain, as in putString(k, v).commit().
     */
    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return defaultPreferenceEditor.putString(key, value);
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return defaultPreferenceEditor.putInt(key, value);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return defaultPreferenceEditor.putBoolean(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return defaultPreferenceEditor.putLong(key, value);
    }

    @Override
    public void remove(String key) {
        defaultPreferenceEditor.remove(key);
    }

    @Override
    public void commit() {
        // commit writes synchronously and its success result is dropped; apply below writes in the
        // background.
        defaultPreferenceEditor.commit();
    }

    @Override
    public void apply() {
        defaultPreferenceEditor.apply();
    }
}
