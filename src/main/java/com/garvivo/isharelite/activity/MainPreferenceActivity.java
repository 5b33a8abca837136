/*
 * Shows a settings home screen with a header holding this device's avatar and name, above a list
 * of two rows built from three parallel resource arrays. Tapping a row is routed by its title
 * resource: one opens SettingsActivity and the other calls SystemUtils.shareApplication. The
 * header is refreshed in onResume rather than onCreate, so a device name changed in
 * SettingsActivity is shown on return.
 */
package com.garvivo.isharelite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.adapter.CommonPreferenceAdapter;
import com.garvivo.isharelite.listener.RecyclerTouchListener;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.PreferenceItem;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.SystemUtils;

import java.util.LinkedList;
import java.util.List;

public class MainPreferenceActivity extends AppCompatActivity {
    private static final String TAG = "MainPreferenceActivity";
    private ImageView userImage;
    private TextView userName;
    private List<PreferenceItem> preferenceItems;
    /**
     * The three arrays are parallel: index i of icons, titles and summaries makes one row, so an
     * entry added to one must be added to all three at the same index.
     */
    int[] icons = new int[]{
            R.drawable.ic_tools,
            R.drawable.ic_share_round
    };
    int[] titles = new int[]{
            R.string.preferences,
            R.string.share_app
    };
    int[] summaries = new int[]{
            R.string.settings_summary,
            R.string.share_app_summary
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_preference);
        setTitle(R.string.settings);
        userImage = findViewById(R.id.userImage);
        userName = findViewById(R.id.userName);
        RecyclerView preferenceListRecyclerView = findViewById(R.id.preferenceListRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        preferenceListRecyclerView.setLayoutManager(layoutManager);
        // Must run before the adapter is built, because preferenceItems stays null until this call
        // and both the adapter and the click listener read it.
        buildPreferences();
        final CommonPreferenceAdapter commonPreferenceAdapter = new CommonPreferenceAdapter(preferenceItems, this);

        preferenceListRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(
                this, preferenceListRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Dispatch uses the row's title resource, not its position, so reordering the
                // arrays keeps each tap mapped to the right action; a title matching neither
                // branch does nothing.
                int selectedTitle = preferenceItems.get(position).getTitleResource();
                if (selectedTitle == R.string.preferences) {
                    Intent settingsIntent = new Intent(MainPreferenceActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                } else if (selectedTitle == R.string.share_app) {
                    SystemUtils.shareApplication(MainPreferenceActivity.this);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        preferenceListRecyclerView.setAdapter(commonPreferenceAdapter);
        // The list is already filled before the adapter is attached.
        commonPreferenceAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate, so the header always reflects
        // the currently saved device info.
        updateUserInfoLayout();
    }

    private void buildPreferences() {
        preferenceItems = new LinkedList<>();
        // The loop runs over titles.length; icons and summaries must be at least that long or this
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            PreferenceItem preferenceItem = new PreferenceItem(icons[i], titles[i], summaries[i]);
            preferenceItems.add(preferenceItem);
        }
    }

    private void updateUserInfoLayout() {
        // Reads the saved device info each time and fills the avatar and name from it.
        DeviceInfo deviceInfo = DeviceUtils.getOwnDeviceInfo(this);
        DeviceUtils.loadAvatar(deviceInfo, userImage, this);
        userName.setText(deviceInfo.getDeviceName());
    }
}
