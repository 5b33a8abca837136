/*
 * Hosts one tab fragment at a time in the fragment container and keeps a reference to it, so back
 * presses can be routed by the fragment's type. A local broadcast receiver on the main-activity
 * channel is registered in onCreate and removed in onDestroy. Menu actions and the start of the
 * tour travel the other way, as local broadcasts on the file list channel. The bottom navigation
 * drives tab changes, and each change builds a fresh fragment.
 */
package com.garvivo.isharelite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvivo.isharelite.activity.MainPreferenceActivity;
import com.garvivo.isharelite.constant.Fields;
import com.garvivo.isharelite.constant.IntentAction;
import com.garvivo.isharelite.constant.IntentType;
import com.garvivo.isharelite.fragment.AppListFragment;
import com.garvivo.isharelite.fragment.DeviceManagerFragment;
import com.garvivo.isharelite.fragment.FileListFragment;
import com.garvivo.isharelite.fragment.TransferHistoryFragment;
import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import timber.log.Timber;

/**
 * The start screen: files, apps, devices and history under a bottom navigation. Back presses go
 * to the file or app list as "back_pressed"; those lists answer "exit" when nothing is left to go
 * back to. Started with the "action" extra "exit" (as the foreground service does when it stops),
 * it finishes at once. On the first launch it begins the intro tour.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Handed to the file and app lists, which hide it while a selection is active.
     */
    private BottomNavigationView navigationView;
    /**
     * The fragment last put in the container; onBackPressed chooses where a back press goes from
     * its type.
     */
    private Fragment shownFragment;
    /**
     * Keeps one activity from starting the tour twice, since onCreateOptionsMenu can run again
     * when the menu is rebuilt; each new activity starts with it false.
     */
    private boolean isIntroStarted;

    private final BroadcastReceiver StatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action extra gives null here, matches neither branch and is
            // ignored.
            String action = intent.getStringExtra(Fields.ACTION);
            if (IntentAction.EXIT.equals(action)) {
                finish();
            } else if (IntentAction.INTRO_FINISHED.equals(action)) {
                // Clearing the first-launch flag stops onCreateOptionsMenu from beginning the tour
                // on later launches; commit writes it before returning.
                PreferencesUtils.getInstance(false, MainActivity.this).putBoolean(Fields.IS_FIRST_LAUNCH, false).commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a launch that only asks to close builds no views and
        // registers no receiver.
        if (IntentAction.EXIT.equals(getIntent().getStringExtra(Fields.ACTION))) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        navigationView = findViewById(R.id.navigation);
        // Returning true lets the navigation mark the tapped item as selected.
        navigationView.setOnNavigationItemSelectedListener(item -> {
            showFragment(item.getItemId());
            return true;
        });
        // Setting the listener does not call it, so the first tab is shown directly.
        showFragment(R.id.navigation_files);
        LocalBroadcastManager.getInstance(this).registerReceiver(StatusReceiver,
                new IntentFilter(IntentType.MAIN_ACTIVITY_INTENT));
    }

    /**
     * Each call builds a new fragment, so a tab that is left and reopened starts afresh, for
     * example the app list reading its settings again. Any item id other than apps, devices or
     * history shows the file list.
     */
    private void showFragment(int itemId) {
        Timber.d("Showing tab: %d", itemId);
        if (itemId == R.id.navigation_apps) {
            AppListFragment appListFragment = new AppListFragment();
            appListFragment.setBottomNavigationView(navigationView);
            shownFragment = appListFragment;
        } else if (itemId == R.id.navigation_devices) {
            shownFragment = new DeviceManagerFragment();
        } else if (itemId == R.id.navigation_history) {
            shownFragment = new TransferHistoryFragment();
        } else {
            FileListFragment fileListFragment = new FileListFragment();
            fileListFragment.setBottomNavigationView(navigationView);
            shownFragment = fileListFragment;
        }
        // commitNow runs the replacement before returning, so the new fragment's views exist as
        // soon as this call ends.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, shownFragment).commitNow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The tour ends on the settings item, so it begins once the menu exists, once per launch.
        if (!isIntroStarted && PreferencesUtils.getInstance(false, this).getBoolean(Fields.IS_FIRST_LAUNCH, true)) {
            isIntroStarted = true;
            BroadcastUtils.sendLocalBroadcast(IntentType.FILE_ACTIVITY_INTENT, IntentAction.BEGIN_INTRO, this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.app_settings) {
            startActivity(new Intent(this, MainPreferenceActivity.class));
            return true;
        } else if (item.getItemId() == R.id.search) {
            // Sent on the file list's channel whichever tab is shown.
            BroadcastUtils.sendLocalBroadcast(IntentType.FILE_ACTIVITY_INTENT, IntentAction.TOGGLE_SEARCH, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (shownFragment instanceof FileListFragment) {
            BroadcastUtils.sendLocalBroadcast(IntentType.FILE_ACTIVITY_INTENT, IntentAction.BACK_PRESSED, this);
        } else if (shownFragment instanceof AppListFragment) {
            BroadcastUtils.sendLocalBroadcast(IntentType.APP_ACTIVITY_INTENT, IntentAction.BACK_PRESSED, this);
        } else {
            // The devices and history tabs take the default back handling.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(StatusReceiver);
        super.onDestroy();
    }
}
