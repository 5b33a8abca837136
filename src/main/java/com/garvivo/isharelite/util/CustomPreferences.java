package com.garvivo.isharelite.util;

import android.content.SharedPreferences;

/**
 * One interface over the app's plain and encrypted preference stores. The put methods return the
 * store's shared editor, so a change is kept only after commit() or apply().
 */
public interface CustomPreferences {

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    long getLong(String key, long defaultValue);

    SharedPreferences.Editor putString(String key, String value);

    SharedPreferences.Editor putInt(String key, int value);

    SharedPreferences.Editor putBoolean(String key, boolean value);

    SharedPreferences.Editor putLong(String key, long value);

    void remove(String key);

    void commit();

    void apply();
}
