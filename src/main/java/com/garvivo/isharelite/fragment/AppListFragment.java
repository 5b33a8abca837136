/*
 * Lists installed apps and lets the user pick some of them to send to another device. On resume it
 * asks AppUtils for the app info and registers for back-press broadcasts; the results arrive
 * through onAppInfoFetched and are copied, on the main thread, into the list the adapter shows. A
 * long press enters selection mode, which ties together the static isLongClick flag, an action
 * mode and a hidden bottom navigation bar; while it is on, taps toggle items. Share sends the
 * files of the selected apps to DeviceDetectionActivity, while back or finishing the action mode
 * clears the selection and brings navigation back.
 */
package com.garvivo.isharelite.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.MainActivity;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.adapter.AppInfoAdapter;
import com.garvivo.isharelite.constant.Fields;
import com.garvivo.isharelite.constant.IntentAction;
import com.garvivo.isharelite.constant.IntentType;
import com.garvivo.isharelite.listener.AppInfoListener;
import com.garvivo.isharelite.listener.RecyclerTouchListener;
import com.garvivo.isharelite.model.AppInfo;
import com.garvivo.isharelite.util.AppUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AppListFragment extends Fragment implements ActionMode.Callback, AppInfoListener {

    /**
     * The adapter holds this same list object. It is cleared and refilled in place and never
     * reassigned after construction, so the adapter always sees the current items.
     */
    private List<AppInfo> appInfoList;

    private AppInfoAdapter adapter;

    /**
     * Static toggle for select-all. A new selection resets it, so its first select-all press
     * selects.
     */
    private static boolean areAllAppsSelected;

    /**
     * Because it is static, this flag is shared across instances. It is true while selection mode
     * is on and decides whether a tap toggles an item.
     */
    public static boolean isLongClick;

    private RecyclerView recyclerView;

    private TextView infoView;

    private ActionBar actionBar;

    /**
     * Must be set before selection mode starts, because toggleActionBar changes its visibility
     * directly.
     */
    private BottomNavigationView navigationView;

    /**
     * Stays null until selection mode first starts.
     */
    private ActionMode actionMode;

    public void setBottomNavigationView(BottomNavigationView navigationView) {

        this.navigationView = navigationView;
    }

    public AppListFragment() {

        appInfoList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.app_list_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Assumes the host activity is MainActivity; any other host makes this cast throw.
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        recyclerView = view.findViewById(R.id.appListRecyclerView);

        infoView = view.findViewById(R.id.infoView);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView,
                new RecyclerTouchListener.ClickListener() {

                    @Override
                    public void onClick(View view, int position) {

                        // Outside selection mode a tap does nothing here.
                        if (isLongClick) {

                            boolean isSelected = appInfoList.get(position).isSelected();

                            appInfoList.get(position).setSelected(!isSelected);

                            adapter.notifyDataSetChanged();

                            if (actionMode != null) {

                                // The count includes only selected apps whose file still exists,
                                // because getSelectedApps skips missing files.
                                actionMode.setTitle(getSelectedApps().size() + " selected");
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                        AppInfo appInfo = appInfoList.get(position);

                        // A long press while selection mode is already on does nothing, so it
                        // cannot reset a selection in progress.
                        if (!isLongClick) {

                            isLongClick = true;

                            areAllAppsSelected = false;

                            toggleActionBar(true);

                            appInfo.setSelected(true);

                            adapter.notifyDataSetChanged();

                            if (actionMode != null) {

                                actionMode.setTitle(getSelectedApps().size() + " selected");
                            }
                        }
                    }
                }));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppInfoAdapter(appInfoList, getContext());

        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        // Keeps up to 30 off-screen rows built, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(30);

        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {

        // Reloads the app list on every resume, so apps installed or removed in the meantime show
        // up.
        showAppList();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(IntentType.APP_ACTIVITY_INTENT);

        // Registered here and unregistered in onPause, so back-press broadcasts reach this
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(StatusReceiver, intentFilter);

        super.onResume();
    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(StatusReceiver);

        super.onPause();
    }

    private final BroadcastReceiver StatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra(Fields.ACTION);

            if (action != null) {

                switch (action) {

                    case IntentAction.BACK_PRESSED:

                        onBackPressed();

                        break;
                }
            }
        }
    };

    /**
     * Back first leaves selection mode and clears every selection. Only when selection mode is off
     * does it ask MainActivity, by broadcast, to exit.
     */
    private void onBackPressed() {

        Timber.d("onBackPressed");

        try {

            if (isLongClick) {

                isLongClick = false;

                toggleActionBar(false);

                for (AppInfo appInfo: appInfoList) {

                    appInfo.setSelected(false);
                }

                adapter.notifyDataSetChanged();

            } else {

                Intent mainActivityIntent = new Intent(IntentType.MAIN_ACTIVITY_INTENT);

                mainActivityIntent.putExtra(Fields.ACTION, IntentAction.EXIT);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(mainActivityIntent);
            }

        } catch (Exception exception) {

            Timber.e(exception);
        }
    }

    @Override
    public void onAppInfoFetched(List<AppInfo> appInfoList) {

        // Posting to the main looper keeps the list and view changes on the UI thread, whatever
        // thread the callback runs on.
        new Handler(Looper.getMainLooper()).post(() -> {

            // Clear followed by addAll keeps the list object the adapter holds instead of swapping
            // in a new one.
            this.appInfoList.clear();
            this.appInfoList.addAll(appInfoList);

            adapter.notifyDataSetChanged();

            // An empty result hides the list and shows the "nothing here" text in its place.
            if (!this.appInfoList.isEmpty()) {

                recyclerView.setVisibility(View.VISIBLE);

                infoView.setVisibility(View.GONE);

            } else {

                infoView.setText(getResources().getString(R.string.nothing_here));

                recyclerView.setVisibility(View.GONE);

                infoView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAppList() {

        // Passes this fragment as the listener, so the results come back through onAppInfoFetched.
        AppUtils.getAppInfo(getContext(), this);
    }

    /**
     * Builds file URIs for the selected apps and skips any whose path no longer exists; an error
     * on one app is logged and the loop moves on. For example, three selected apps with one file
     * missing give two URIs.
     */
    private ArrayList<Uri> getSelectedApps() {

        ArrayList<Uri> selectedApps = new ArrayList<>();

        for (AppInfo appInfo: appInfoList) {

            try {

                if (appInfo.isSelected()) {

                    File file = new File(appInfo.getFilePath());

                    if (file.exists()) {

                        selectedApps.add(Uri.fromFile(file));
                    }
                }
            } catch (Exception exception) {

                Timber.e(exception);
            }
        }

        return selectedApps;
    }

    /**
     * With true, it starts the action mode with this fragment as the callback and hides the bottom
     * navigation. With false, it finishes the mode if one exists and shows the navigation again.
     */
    private void toggleActionBar(boolean toggle) {

        if (toggle) {

            Timber.d("Toggling action bar");

            actionMode = actionBar.startActionMode(AppListFragment.this);

            Timber.d("Action mode tag: %s", actionMode.getTag());

            navigationView.setVisibility(View.GONE);
        } else {

            if (actionMode != null) {

                actionMode.finish();
            }

            navigationView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        Timber.d("onCreateActionMode");

        mode.getMenuInflater().inflate(R.menu.actionbar_menu, menu);

        // Returning true lets the action mode start with the inflated menu.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Returning false reports that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        Timber.d("Menu: %d", item.getItemId());

        switch (item.getItemId()) {

            // Targets this app's own DeviceDetectionActivity by explicit class name, and the
            // wildcard type lets any kind of file pass.
            case R.id.share:

                ArrayList<Uri> uriList = getSelectedApps();

                // If nothing is selected, or none of the selected files exist, only a toast is
                // shown and selection mode stays on.
                if (uriList.size() > 0) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setClassName(getContext().getPackageName(),
                            DeviceDetectionActivity.class.getCanonicalName());
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    sendIntent.setType("*/*");
                    startActivity(sendIntent);

                    // Finishing the mode runs onDestroyActionMode, which clears the selection and
                    // restores navigation.
                    mode.finish();
                } else {

                    Toast.makeText(getContext(), "No app(s) selected", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.select_all:

                try {

                    // For example, the first press after a long press selects every app, and
                    // pressing again clears them all.
                    areAllAppsSelected = !areAllAppsSelected;

                    for (AppInfo appInfo : appInfoList) {

                        appInfo.setSelected(areAllAppsSelected);
                    }

                    if (actionMode != null) {

                        actionMode.setTitle(getSelectedApps().size() + " selected");
                    }
                } catch (Exception exception) {

                    Timber.e(exception);

                } finally {

                    // This runs in finally so the rows redraw even if updating the title throws.
                    adapter.notifyDataSetChanged();
                }

                break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        try {

            // isLongClick is cleared before toggleActionBar finishes the mode, so if that brings
            // control back here, this check stops a second pass.
            if (isLongClick) {

                isLongClick = false;

                toggleActionBar(false);

                for (AppInfo appInfo : appInfoList) {

                    appInfo.setSelected(false);
                }

                adapter.notifyDataSetChanged();
            }

        } catch (Exception exception) {

            Timber.e(exception);
        }
    }
}
