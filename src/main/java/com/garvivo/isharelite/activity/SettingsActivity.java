/*
 * Hosts the app's editable settings in a PreferenceFragmentCompat and loads an interstitial ad
 * that shows itself as soon as loading succeeds. The fragment checks each edit before it is
 * stored: a rejected change returns false, so the stored value stays as it was and a Snackbar
 * explains why. Choosing contacts-only visibility may need READ_CONTACTS; the request is made
 * through the activity, whose onRequestPermissionsResult handles a denial, while the fragment's
 * onResume saves the choice once the permission is held. Turning on the browser or media checkbox
 * on Android Q and later may first need the draw-over-other-apps permission, checked again on
 * resume. Changes to device name or visibility are sent as local broadcasts to
 * "foreground_service_intent".
 */
package com.garvivo.isharelite.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceVisibility;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.garvivo.isharelite.util.SystemUtils;
import com.google.android.material.snackbar.Snackbar;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

import timber.log.Timber;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Request code shared by the fragment's contacts request and this activity's result handler;
     * both must use the same value or the result is ignored.
     */
    private static final int CONTACT_PERMISSION = 49;
    private InMobiInterstitial mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences);
        // The fragment replaces the whole content view, so this activity has no layout of its own.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AppSettingsFragment())
                .commit();
        //Initiate interstitial ad view
        mInterstitial = new InMobiInterstitial(SettingsActivity.this, 0L, interstitialAdEventListener);
        // The listener field is already set here because field initializers run when the object is
        // built, before onCreate.
        mInterstitial.load();

    }

    // Creating InterstitialAdEventListener Object
    private InterstitialAdEventListener interstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdFetchFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus status) {
            super.onAdFetchFailed(inMobiInterstitial, status);
        }

        @Override
        public void onAdDisplayed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo info) {
            // Called when Interstitial Ad is rendered successfully on the screen
            super.onAdDisplayed(inMobiInterstitial, info);
            Timber.d("Interstitial displayed successfully");

        }

        @Override
        public void onAdDisplayFailed(@NonNull InMobiInterstitial inMobiInterstitial) {
            // Called when Interstitial is about to be shown and fails to render
            super.onAdDisplayFailed(inMobiInterstitial);
            Timber.e("Failed to display interstitial");

        }

        @Override
        public void onAdDismissed(@NonNull InMobiInterstitial inMobiInterstitial) {
            //  Called when Interstitial Ad is dismissed
            super.onAdDismissed(inMobiInterstitial);
            Timber.d("Interstitial dismissed");
        }

        @Override
        public void onAdFetchSuccessful(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo info) {
            super.onAdFetchSuccessful(inMobiInterstitial, info);
            Timber.d("Interstitial fetched successfully");

        }

        @Override
        public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo info) {
            super.onAdLoadSucceeded(inMobiInterstitial, info);
            Timber.d("Interstitial loaded successfully");
            // Shows the ad right away, so it appears as soon as it has loaded; if loading fails
            // nothing is shown and only a log line is written.
            inMobiInterstitial.show();
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus status) {
            super.onAdLoadFailed(inMobiInterstitial, status);
            Timber.e("Failed to load interstitial, Error message %s", status.getMessage());
        }

        @Override
        public void onAdClicked(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull Map<Object, Object> map) {
            super.onAdClicked(inMobiInterstitial, map);
            Timber.d("Interstitial clicked");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and result are checked, which fits the single READ_CONTACTS
        // request made by the fragment.
        if (requestCode == CONTACT_PERMISSION && grantResults.length > 0 && permissions.length > 0) {
            boolean wasPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Read right after a denial: false here means the system will no longer show its own
            // prompt, for example after the user chose not to be asked again, so the dialog offers
            // app settings instead of another request.
            boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(permissions[0]);
            if (!wasPermissionAccepted) {
                //show dialog
                showPermissionDeniedDialog(permissions, requestCode, shouldShowRequestPermissionRationale);
            } else {
                Timber.d("Contacts permission granted");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Show permission denied dialog.
     *
     * @param permissions                 the permissions
     * @param requestCode                 the request code
     * @param shouldShowRequestPermission the should show request permission
     */
    private void showPermissionDeniedDialog(final String[] permissions, final int requestCode, boolean shouldShowRequestPermission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(getResources().getString(R.string.permission_denied));
        builder.setMessage(getResources().getString(R.string.contact_permission_required));
        // With a rationale allowed, the positive button simply asks again with the same
        // permissions and request code, so the result comes back to onRequestPermissionsResult.
        if (shouldShowRequestPermission) {
            builder.setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(SettingsActivity.this, permissions, requestCode);
                }
            });
        } else {
            // When the system prompt can no longer appear, the only way to grant is the app's
            // details page in system settings, opened for this package.
            builder.setPositiveButton(getResources().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    // onActivityResult does nothing with this result; the returning permission
                    // state is picked up by the fragment's onResume.
                    startActivityForResult(appSettingsIntent, requestCode);
                }
            });
        }
        builder.setNegativeButton(getResources().getString(R.string.i_am_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user has to pick a button instead of tapping outside.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static class AppSettingsFragment extends PreferenceFragmentCompat {
        private ListPreference deviceVisibility;
        /**
         * Set when contacts visibility waits on READ_CONTACTS; onResume then saves the choice once
         * the permission is held, and updateVisibility clears it.
         */
        private boolean isVisibilityChangeRequired;
        private CheckBoxPreference browserPreference;
        private CheckBoxPreference mediaPreference;
        private Preference clearCachePreference;
        /**
         * These two flags record which checkbox asked for the overlay permission, so onResume
         * ticks only that one after the user comes back from system settings.
         */
        private boolean isBrowserPermissionRequested;
        private boolean isImagePermissionRequested;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every preference below is looked up by the keys used in this XML; each lookup must
            // find its preference, since each result is used without a null check.
            setPreferencesFromResource(R.xml.app_settings, rootKey);
            //Initiate
            EditTextPreference mobileNumberPreference = findPreference(getString(R.string.mobile_number_key));
            EditTextPreference deviceNamePreference = findPreference(getString(R.string.device_name_key));
            EditTextPreference portNumberPreference = findPreference(getString(R.string.default_port_key));
            deviceVisibility = findPreference(getString(R.string.device_visibility_key));
            ListPreference themePreference = findPreference(getString(R.string.theme_key));
            clearCachePreference = findPreference(getString(R.string.clear_cache_key));
            browserPreference = findPreference(getString(R.string.browser_link_permission_key));
            mediaPreference = findPreference(getString(R.string.media_link_permission_key));


            //Update summary from shared preferences
            mobileNumberPreference.setSummary(PreferencesUtils
                    .getInstance(false, getActivity())
                    .getString(getResources().getString(R.string.mobile_number_key),
                            getResources().getString(R.string.mobile_number_summary)));
            deviceNamePreference.setSummary(PreferencesUtils
                    .getInstance(false, getActivity())
                    .getString(getResources().getString(R.string.device_name_key),
                            Build.MODEL));
            // The cache size is read once here and again after a successful clear.
            clearCachePreference.setSummary(SystemUtils.getCacheSize(getActivity()));

            //Register on preference change listener
            mobileNumberPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {  //Mobile number change listener
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String mobileNumber = null;
                    // Blank or whitespace-only input is treated as null, so it fails the check
                    // below.
                    if (newValue != null && !newValue.toString().trim().isEmpty()) {
                        mobileNumber = newValue.toString().trim();
                    }
                    // Rejects anything Patterns.PHONE doesn't match in full; returning false keeps
                    // the old stored number and summary.
                    if (mobileNumber == null || !Patterns.PHONE.matcher(mobileNumber).matches()) {
                        Snackbar.make(getView(), getResources().getString(R.string.invalid_mobile_number_format), Snackbar.LENGTH_LONG).show();
                        return false;
                    }
                    //If valid mobile number is entered
                    preference.setSummary(mobileNumber);
                    Snackbar.make(getView(), getResources().getString(R.string.mobile_number_updated_successfully), Snackbar.LENGTH_LONG).show();
                    return true;
                }
            });
            deviceNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { //Device name change listener
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String deviceName = null;
                    if (newValue != null && !newValue.toString().trim().isEmpty()) {
                        // Surrounding spaces are ignored for the length check and summary.
                        deviceName = newValue.toString().trim();
                    }
                    Timber.d("Device name entered by user: %s", deviceName);
                    // Allowed length is 5 to 16 characters after trimming: "Pixel" (5) passes,
                    // "Tab" (3) and any 17-character name fail.
                    if (deviceName == null || deviceName.length() < 5 || deviceName.length() > 16) {
                        //Show error and cancel event
                        Snackbar.make(getView(), getResources().getString(R.string.invalid_length_for_device_name), Snackbar.LENGTH_LONG).show();
                        return false;
                    }
                    //If valid device name is entered
                    preference.setSummary(deviceName);
                    //Broadcast update advertise action
                    Intent updateAdvertiseIntent = new Intent("foreground_service_intent");
                    updateAdvertiseIntent.putExtra("action", "start_advertise");
                    updateAdvertiseIntent.putExtra("deviceInfoUpdated", true);
                    // deviceInfoUpdated marks that the advertised device info changed, unlike
                    // visibility updates, which set disconnectEndpoints instead.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateAdvertiseIntent);
                    return true;
                }
            });
            portNumberPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Blank input skips parsing and falls through to return false with no message.
                    if (newValue != null && !newValue.toString().trim().isEmpty()) {
                        String portNumber = newValue.toString();
                        Timber.d("Port number entered by user: %s", portNumber);
                        try {
                            int portValue = Integer.parseInt(newValue.toString().trim());
                            // Accepted range is 10000 to 65535 inclusive: "8080" is refused as too
                            // low, "65536" as too high, "12345" is stored.
                            if (portValue < 10000 || portValue > 65535) {
                                Snackbar.make(getView(), getResources().getString(R.string.invalid_port_number), Snackbar.LENGTH_LONG).show();
                                return false;
                            }
                            return true;
                        } catch (Exception e) {
                            Timber.d("Invalid port number");
                            Snackbar.make(getView(), getResources().getString(R.string.invalid_port_number), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    return false;
                }
            });
            deviceVisibility.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String deviceVisibilitySelected = null;
                    if (newValue != null && !newValue.toString().isEmpty()) {
                        deviceVisibilitySelected = newValue.toString();
                    }
                    Timber.d("Visibility: %s", deviceVisibilitySelected);
                    if (deviceVisibilitySelected != null) {
                        // Only the contacts choice needs extra checks; any other value goes
                        // straight to updateVisibility(false).
                        if (deviceVisibilitySelected.equals(String.valueOf(DeviceVisibility.VISIBLE_TO_CONTACTS))) {
                            //Check if mobile number exists
                            String mobileNumber = DeviceUtils.getMobileNumber(getContext());
                            // Contacts-only visibility needs a saved mobile number; without one
                            // the change is refused.
                            if (mobileNumber == null || mobileNumber.trim().isEmpty()) {
                                Snackbar.make(getView(), getResources().getString(R.string.add_mobile_number), Snackbar.LENGTH_LONG).show();
                                return false;
                            }
                            // Set before the permission check, so it is still true when the
                            // activity resumes after the system prompt closes.
                            isVisibilityChangeRequired = true;
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                // The request goes through the host activity, so its
                                // onRequestPermissionsResult receives the result. Returning false
                                // leaves the stored value as it was; onResume writes it after
                                // permission is granted.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, CONTACT_PERMISSION);
                                return false;
                            }
                        }
                    }
                    // Reached for every accepted value, including when the permission is already
                    // held; a null or empty value counts as visible to everyone.
                    updateVisibility(String.valueOf(DeviceVisibility.VISIBLE_TO_CONTACTS).equals(deviceVisibilitySelected));
                    return true;
                }
            });
            themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String themeSelected = null;
                    if (newValue != null && !newValue.toString().isEmpty()) {
                        themeSelected = newValue.toString();
                    }
                    Timber.d("Theme value: %s", themeSelected);
                    if (themeSelected != null) {
                        // The list entries' values must be integers that AppCompatDelegate accepts
                        // as night-mode constants; the new mode becomes the default night mode
                        // straight away.
                        int nightMode = Integer.parseInt(themeSelected);
                        AppCompatDelegate.setDefaultNightMode(nightMode);
                        return true;
                    }
                    return false;
                }
            });
            clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The summary is refreshed and a message shown only when clearing reports
                    // success.
                    if (SystemUtils.clearCache(getActivity())) {
                        Snackbar.make(getView(), getResources().getString(R.string.cache_cleared), Snackbar.LENGTH_LONG).show();
                        clearCachePreference.setSummary(SystemUtils.getCacheSize(getActivity()));
                    }
                    // Returning false means the click is not marked as handled.
                    return false;
                }
            });
            // These listeners are only registered on Android Q and later; on older versions the
            // checkboxes change with no overlay check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                browserPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A CheckBoxPreference supplies its new state as a Boolean, so the cast
                        // holds here.
                        boolean newStatus = (Boolean) newValue;
                        // Turning the option off, or on while the overlay permission is held, is
                        // accepted at once; otherwise the change is refused and the permission
                        // requested.
                        if(newStatus && !Settings.canDrawOverlays(getActivity())){
                            // Only one flag is set at a time, so onResume ticks just the checkbox
                            // that asked.
                            isImagePermissionRequested = false;
                            isBrowserPermissionRequested = true;
                            requestSystemOverlay(browserPreference);
                            return false;
                        }
                        return true;
                    }
                });
                mediaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean newStatus = (Boolean) newValue;
                        if(newStatus && !Settings.canDrawOverlays(getActivity())){
                            isBrowserPermissionRequested = false;
                            isImagePermissionRequested = true;
                            requestSystemOverlay(mediaPreference);
                            return false;
                        }
                        return true;
                    }
                });
            }

        }

        /**
         * The positive button only opens the overlay settings screen for this package; the
         * checkbox is ticked later by onResume if the permission was granted. The negative button
         * unticks the given checkbox.
         */
        private void requestSystemOverlay(final CheckBoxPreference checkBoxPreference) {
            //We don't have the system overlay permission so show a dialog to request it
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.permission_required));
            builder.setMessage(getResources().getString(R.string.overlay_permission));
            builder.setPositiveButton("GRANT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getContext().getPackageName()));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkBoxPreference.setChecked(false);
                }
            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        @Override
        public void onResume() {
            // Runs on return from the overlay settings screen: without the permission both
            // checkboxes are forced off; with it, only the one whose flag is set is ticked.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                //Check for permission state
                if(!Settings.canDrawOverlays(getActivity())){
                    browserPreference.setChecked(false);
                    mediaPreference.setChecked(false);
                }
                else {
                    if(isBrowserPermissionRequested){
                        browserPreference.setChecked(true);
                    }
                    if(isImagePermissionRequested){
                        mediaPreference.setChecked(true);
                    }
                }
                // Both flags are cleared on every resume on Q and later, so a request is honoured
                // only on the first resume after it.
                isBrowserPermissionRequested = false;
                isImagePermissionRequested = false;
            }
            // This finishes a contacts visibility change that waited on READ_CONTACTS; if the
            // permission was still refused, the flag stays set and is checked again next resume.
            if (isVisibilityChangeRequired && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                //Permission granted, store the type of preference selected
                PreferencesUtils.getInstance(false, getContext()).putString(getResources().getString(R.string.device_visibility_key), String.valueOf(DeviceVisibility.VISIBLE_TO_CONTACTS)).commit();
                // setValue updates what the list shows as selected so it matches the stored value.
                deviceVisibility.setValue(String.valueOf(DeviceVisibility.VISIBLE_TO_CONTACTS)); //Update the list view to reflect selection
                deviceVisibility.setSummary(getResources().getString(R.string.visible_to_contacts));
                updateVisibility(true);
            }
            super.onResume();
        }

        /**
         * Clears the pending-contacts flag, sets the visibility summary to match, and sends a
         * local start_advertise broadcast with disconnectEndpoints set, then confirms with a
         * Snackbar. Both the change listener and onResume call it.
         */
        private void updateVisibility(boolean contacts){
            isVisibilityChangeRequired = false;
            //Give user feedback about the type of preference selected
            if (contacts) {
                deviceVisibility.setSummary(getResources().getString(R.string.visible_to_contacts));
            } else {
                deviceVisibility.setSummary(getResources().getString(R.string.visible_to_everyone));
            }
            //Update the advertisement of this device
            Intent updateAdvertiseIntent = new Intent("foreground_service_intent");
            updateAdvertiseIntent.putExtra("action", "start_advertise");
            updateAdvertiseIntent.putExtra("disconnectEndpoints", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateAdvertiseIntent);
            Snackbar.make(getView(), getResources().getString(R.string.visibility_updated), Snackbar.LENGTH_LONG).show();
        }
    }
}
