package com.garvivo.isharelite;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.garvivo.isharelite.util.PreferencesUtils;

/**
 * Applies the stored theme when the app starts, whichever entry point starts it; SettingsActivity
 * applies a new choice at once.
 */
public class QuickDropApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String theme = PreferencesUtils.getInstance(false, this).getString(getString(R.string.theme_key),
                String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(theme));
    }
}
