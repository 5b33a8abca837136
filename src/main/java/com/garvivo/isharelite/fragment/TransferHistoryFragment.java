/*
 * Lists stored transfer logs, or an intro layout when there are none. refreshList empties the list
 * and asks SqlTransferLog.getRecyclableLogs to report back through onLogsFetched. onLogsFetched
 * fills the list on the main thread and attaches a fresh layout manager and adapter. A refresh
 * runs when the view is created and on each "history_list_refreshed" action received while
 * resumed.
 */
package com.garvivo.isharelite.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.adapter.TransferHistoryAdapter;
import com.garvivo.isharelite.listener.TransferLogListener;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.sqlite.model.SqlTransferLog;

import java.util.LinkedList;
import java.util.List;

public class TransferHistoryFragment extends Fragment implements TransferLogListener {

    private RecyclerView recyclerView;
    private RelativeLayout introLayout, actionLayout;
    private List<TransferLog> transferLogs = new LinkedList<>();
    /**
     * Only the "history_list_refreshed" action of "transfer_history_intent" broadcasts triggers a
     * reload. Anything else, or no action, is ignored.
     */
    private BroadcastReceiver StatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action != null && action.equals("history_list_refreshed")) {
                refreshList();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_history_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        introLayout = view.findViewById(R.id.introLayout);
        actionLayout = view.findViewById(R.id.actionLayout);
        recyclerView = view.findViewById(R.id.transferHistoryRecyclerView);
        // First load, run once the layouts and list are bound, since onLogsFetched writes to all
        // three.
        refreshList();
    }

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("transfer_history_intent");
        // Registered only while resumed, so a refresh broadcast sent while paused is missed until
        // the view is rebuilt.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(StatusReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(StatusReceiver);
        super.onPause();
    }

    @Override
    public void onLogsFetched(final List<TransferLog> logs) {
        // The log callback may come from a worker thread, so view changes are posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Replaces the list, so when refreshes overlap it holds the result of a single
                // fetch rather than one copy per fetch.
                transferLogs.clear();
                transferLogs.addAll(logs);
                // Checking if there is data in the list
                if (!transferLogs.isEmpty()) {
                    introLayout.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);

                    // Creating a new linear layout to the recyclerView
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(linearLayoutManager);

                    // Creating a new TransferHistoryAdapter
                    TransferHistoryAdapter adapter = new TransferHistoryAdapter(transferLogs, getContext());
                    // The adapter is given transferLogs itself, so the clear in refreshList
                    // empties the list it shows until the next fetch lands.
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    // With no logs the intro shows and the action area hides. The recycler view's
                    // own visibility is left as it was.
                    introLayout.setVisibility(View.VISIBLE);
                    actionLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshList() {
        // onLogsFetched replaces the list with the fetched logs.
        transferLogs.clear();
        SqlTransferLog sqlTransferLog = new SqlTransferLog(getContext());
        sqlTransferLog.getRecyclableLogs(this);
    }
}
