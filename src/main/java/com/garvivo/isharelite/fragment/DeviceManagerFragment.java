/*
 * Shows nearby devices in a pull-to-refresh list and lets the user tap one to ask the foreground
 * service to connect to it. onViewCreated starts the service if its static running flag is false,
 * then wires up the list and the tap handler. onResume registers a local receiver for
 * "device_activity_intent" and reloads the list from DeviceManager; onPause unregisters it, tells
 * the service to stop discovery and closes any progress dialog. A swipe sends "start_discovery",
 * and replies on the receiver add devices, stop the spinner, or rebuild the list. The connection
 * dialog and its 30-second timeout share the handler and runnable fields.
 */
package com.garvivo.isharelite.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.adapter.ActionableDeviceAdapter;
import com.garvivo.isharelite.listener.RecyclerTouchListener;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.garvivo.isharelite.util.BroadcastUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class DeviceManagerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

/**
 * The adapter is given this same list instance in onViewCreated, so the code clears and refills it
 * in place and never replaces it.
 */
private List<DeviceInfo> deviceInfoList=new CopyOnWriteArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout introLayout,actionLayout;
    private TextView statusText;
    private ActionableDeviceAdapter adapter;

    private Handler handler;
    private Runnable runnable;
    private Dialog dialog;
    /**
     * Time in milliseconds that the connection dialog stays up before it is dismissed and a
     * failure toast is shown: 30000 is 30 seconds.
     */
    private static final long PROGRESS_TIMEOUT = 30000;

    /**
     * Set on tap so the "device_status_changed" case can check whether the device the user chose
     * has become connected.
     */
    private DeviceInfo deviceToConnect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (!QuickDropForegroundService.isRunning){

            // Check if Quick Drop service is running, if not start it up

            Intent intent = new Intent(getContext(), QuickDropForegroundService.class);
            // From API 26 (Oreo) on, a background start must use startForegroundService; older
            // releases only offer startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        }

        introLayout = view.findViewById(R.id.introLayout);
        actionLayout = view.findViewById(R.id.actionLayout);
        statusText = view.findViewById(R.id.statusText);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        RecyclerView recyclerView=view.findViewById(R.id.devicesRecyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                // The position indexes deviceInfoList directly, which matches the rows because the
                // adapter reads the same list. Tapping a device that is already connected does
                // nothing.
                DeviceInfo deviceInfo = deviceInfoList.get(position);
                if (!DeviceManager.isConnected(deviceInfo)) {
                    showCustomProgressDialog();
                    deviceToConnect = deviceInfo;
                    // The service listens for "foreground_service_intent" broadcasts, and the
                    // "action" extra selects what it does; the tapped device travels as the
                    // "deviceInfo" extra.
                    Intent intent = new Intent("foreground_service_intent");
                    intent.putExtra("action", "establish_connection_without_payload");
                    intent.putExtra("deviceInfo", deviceInfo);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter=new ActionableDeviceAdapter(deviceInfoList, this, getContext());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device_activity_intent");
        // Registered here and unregistered in onPause, so status updates reach the fragment only
        // while it is resumed. Registration comes before the refresh so that replies to it are not
        // missed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(StatusReceiver, intentFilter);

        // Passing false only reloads the devices DeviceManager already knows about, without
        // starting a new discovery.
        refreshNearbyDeviceList(false);

        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(StatusReceiver);
        BroadcastUtils.sendLocalBroadcast("foreground_service_intent", "stop_discovery", getContext());
        dismissCustomProgressDialog();

        // Without this, the spinner would keep turning, because a later "scan_complete" can no
        // longer reach the unregistered receiver.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onPause();
    }

    //    Broadcast receiver
    private BroadcastReceiver StatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an "action" extra is dropped entirely, and handleStatusLayouts
            // is skipped as well.
            String action=intent.getStringExtra("action");
            if (action==null)
                return;
            switch (action) {
                // Each broadcast carries at most one device. The isDeviceAlreadyListed check stops
                // repeated reports of the same device from adding another row. The spinner stops
                // on the first reply.
                case "device_list_refreshed":
                    swipeRefreshLayout.setRefreshing(false);
                    DeviceInfo deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
                    if (deviceInfo != null && !DeviceManager.isDeviceAlreadyListed(deviceInfo, deviceInfoList))
                        deviceInfoList.add(deviceInfo);
                    adapter.notifyDataSetChanged();
                    break;

                case "scan_complete":
                    swipeRefreshLayout.setRefreshing(false);
                    break;

                case "device_status_changed":
                    // The list is rebuilt from DeviceManager so that connection state changes
                    // appear on every row.
                    deviceInfoList.clear();
                    deviceInfoList.addAll(DeviceManager.getAllDevices());
                    adapter.notifyDataSetChanged();

                    // The dialog closes only once the tapped device reports connected. Changes on
                    // other devices leave it open until the timeout fires.
                    if (deviceToConnect != null && DeviceManager.isConnected(deviceToConnect)) {
                        dismissCustomProgressDialog();
                    }
                    break;

                default:
                    break;
            }
            // Runs after every action, including unknown ones, to match the intro and action
            // layouts to the list. It also sets the no-devices text, which refreshNearbyDeviceList
            // does not.
            handleStatusLayouts();
        }
    };


    @Override
    public void onRefresh() {
        refreshNearbyDeviceList(true);
    }

    /**
     * discover is true for a swipe refresh and false for onResume. In both cases the list is first
     * reloaded from DeviceManager.
     */
    private void refreshNearbyDeviceList(boolean discover) {
        deviceInfoList.clear();
        deviceInfoList.addAll(DeviceManager.getAllDevices());
        adapter.notifyDataSetChanged();
        if (!deviceInfoList.isEmpty()) {
            introLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
        }else{
            introLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
        }
        if (discover) {
            // The spinner stays on until "device_list_refreshed" or "scan_complete" arrives, or
            // until onPause clears it.
            swipeRefreshLayout.setRefreshing(true);
            Timber.d("Discover: %b", discover);
            BroadcastUtils.sendLocalBroadcast("foreground_service_intent", "start_discovery", getContext());
        }
    }

    private void handleStatusLayouts() {
        if (deviceInfoList.isEmpty()){
            statusText.setText(getResources().getString(R.string.no_devices_found));
            introLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
        } else {
            introLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
        }
    }


    private void showCustomProgressDialog() {
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Because the dialog cannot be cancelled, it closes only through
        // dismissCustomProgressDialog: on connection, on timeout, or in onPause.
        dialog.setCancelable(false);
        dialog.show();

        // The no-argument Handler posts to the looper of the calling thread, here the main thread,
        // so the timeout runnable can touch the dialog and show a toast.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissCustomProgressDialog();
                Toast.makeText(getContext(),getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
            }
        };

        handler.postDelayed(runnable, PROGRESS_TIMEOUT);
    }

    private void dismissCustomProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Removing the pending runnable stops the failure toast from appearing after a successful
        // connection, or after the fragment has paused.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
