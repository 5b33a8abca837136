/*
 * Shows the files of one directory as a browsable list, where a tap opens a folder or previews a
 * file and a long press starts a multi-selection whose files can be shared. showFileList records
 * the path and asks FileUtils.getFileInfo for a listing with this fragment as callback.
 * onFileInfoFetched then refills fileInfoList on the main thread and switches between the list and
 * an empty-state view. Navigation is held in currentDir plus the backLinkPath stack. Selection
 * mode is tracked by the static isLongClick together with an ActionMode, and ending either clears
 * all ticks. Commands from the host arrive as local broadcasts, heard only between onResume and
 * onPause.
 */
package com.garvivo.isharelite.fragment;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.MainActivity;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.adapter.FileInfoAdapter;
import com.garvivo.isharelite.listener.FileInfoListener;
import com.garvivo.isharelite.listener.RecyclerDataBindListener;
import com.garvivo.isharelite.listener.RecyclerTouchListener;
import com.garvivo.isharelite.model.FileInfo;
import com.garvivo.isharelite.util.BroadcastUtils;
import com.garvivo.isharelite.util.FileUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class FileListFragment extends Fragment implements ActionMode.Callback, FileInfoListener {

    /**
     * True while selection mode is on, which makes taps toggle rows instead of opening them. Being
     * static, it outlives this instance, so it is reset on back, when the action mode ends and in
     * onDestroy.
     */
    public static boolean isLongClick;
    private RecyclerView recyclerView;
    /**
     * The adapter is built on this same list, so onFileInfoFetched refills it in place rather than
     * replacing it. onDataSetUpdated can swap the reference for the adapter's filtered set, and
     * click positions then index into that set.
     */
    private List<FileInfo> fileInfoList = new LinkedList<>();
    private FileInfoAdapter adapter;
    private TextView infoView;
    /**
     * Stack of directories to return to: each entry is the currentDir that was showing when a
     * subfolder was opened, and "" is the starting listing.
     */
    private List<String> backLinkPath = new LinkedList<>();
    /**
     * Path of the listing last requested; "" until a folder is opened.
     */
    private String currentDir = "";
    /**
     * Static toggle for select-all: each press flips it, whatever rows were ticked by hand. A new
     * selection resets it.
     */
    private static boolean areAllFilesSelected;
    private ActionBar actionBar;
    private ActionMode actionMode;
    private SearchView searchView;
    private boolean isSearchViewVisible = false;
    /**
     * Reads the "action" extra of "file_activity_intent" broadcasts. A missing or unknown action
     * is ignored. "toggle_search" flips the search box, whose state is kept in
     * isSearchViewVisible.
     */
    private BroadcastReceiver StatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                switch (action) {
                    case "back_pressed":
                        onBackPressed();
                        break;
                    case "toggle_search":
                        if (isSearchViewVisible) {
                            searchView.setVisibility(View.GONE);
                            isSearchViewVisible = false;
                        } else {
                            searchView.setVisibility(View.VISIBLE);
                            isSearchViewVisible = true;
                        }
                        break;
                    case "begin_intro":
                        showIntro();
                        break;
                }
            }
        }
    };
    private BottomNavigationView navigationView;

    /**
     * Must be set before selection mode or the intro starts, since toggleActionBar and showIntro
     * use navigationView without a null check.
     */
    public void setBottomNavigationView(BottomNavigationView navigationView) {
        this.navigationView = navigationView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast means this fragment only works inside MainActivity, whose action bar hosts the
        // selection ActionMode.
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        recyclerView = view.findViewById(R.id.fileListRecyclerView);
        infoView = view.findViewById(R.id.infoView);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = view.findViewById(R.id.fileSearchView);
        // Search settings come from the host activity's searchable config. The box stays hidden
        // until a "toggle_search" broadcast shows it.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setVisibility(View.GONE);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                FileInfo fileItem = fileInfoList.get(position);
                Timber.d("Clicked on file: %s, position: %d", fileItem.getFileName(), position);
                // Three cases: outside selection mode a folder is opened or a file previewed, and
                // inside selection mode the row's tick is flipped.
                if (!isLongClick && fileItem.isDirectory()) {
                    Timber.d("Opening directory: %s", fileItem.getFileName());
                    // Push the folder being left before loading the new one, so back returns to
                    // it; e.g. in "/a", tapping "/a/b" pushes "/a" and sets currentDir to "/a/b".
                    backLinkPath.add(currentDir);
                    showFileList(fileItem.getFilePath());
                } else if (!isLongClick && !fileItem.isDirectory()) {
                    Timber.d("Previewing file: %s", (fileItem.getFileName() + "." + fileItem.getFileExtension()));
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(fileItem.getFilePath());
                        String mimeType = FileUtils.getMimeType(file, getActivity());
                        // An unknown MIME type is turned into the same exception as having no
                        // viewer app, so both cases end in the one toast below.
                        if (mimeType == null) {
                            throw new ActivityNotFoundException("Cannot open file type " + mimeType);
                        }
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_file_type_preview), Toast.LENGTH_LONG).show();
                    }
                } else if (isLongClick) {
                    // The title count comes from getSelectedFiles, which counts only selected
                    // files that still exist on disk.
                    boolean isSelected = fileInfoList.get(position).isSelected();
                    fileInfoList.get(position).setSelected(!isSelected);
                    adapter.notifyDataSetChanged();
                    if (actionMode != null) {
                        actionMode.setTitle(getSelectedFiles().size() + " selected");
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                FileInfo fileItem = fileInfoList.get(position);
                // Root directories cannot start a selection, and a long press while selection mode
                // is already on does nothing.
                if (!isLongClick && !fileItem.isRootDirectory()) {
                    isLongClick = true;
                    // A new selection starts with select-all selecting.
                    areAllFilesSelected = false;
                    // Starting the action mode first makes actionMode non-null, so the title can
                    // be set just below.
                    toggleActionBar(true);
                    fileItem.setSelected(true);
                    adapter.notifyDataSetChanged();
                    if (actionMode != null) {
                        actionMode.setTitle(getSelectedFiles().size() + " selected");
                    }
                }
            }
        }));

        // Creating a new linear layout to the recyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Creating a new FileInfoAdapter
        adapter = new FileInfoAdapter(fileInfoList, new RecyclerDataBindListener() {
            @Override
            public void onDataSetUpdated(List<FileInfo> dataSet) {
                fileInfoList = dataSet;
            }

            @Override
            public void onFilterReset() {
                backLinkPath.clear();
            }
        }, getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(30);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter.notifyDataSetChanged();

        // Both submit and every keystroke run the adapter's filter. Returning false leaves
        // SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Timber.d("Search query: %s", query);
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Timber.d("Search query: %s", query);
                adapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public void onFileInfoFetched(List<FileInfo> fileInfoList) {
        // The listing may arrive off the main thread, so list and view changes are posted to the
        // main looper. clear plus addAll keeps the object the adapter holds.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.fileInfoList.clear();
            this.fileInfoList.addAll(fileInfoList);
            adapter.notifyDataSetChanged();
            // An empty result hides the list and shows infoView instead.
            if (!this.fileInfoList.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only starts the fetch. The rows change later, when FileUtils calls onFileInfoFetched. The
     * hidden-files preference defaults to false when unset.
     */
    private void showFileList(String parentDirectory) {
        currentDir = parentDirectory;
        FileUtils.getFileInfo(parentDirectory, PreferencesUtils.getInstance(false, getContext())
                .getBoolean(getResources().getString(R.string.show_hidden_files_key), false), this);
    }

    /**
     * true opens an ActionMode with this fragment as its callback and hides the bottom bar. false
     * finishes the mode, which runs onDestroyActionMode, and shows the bar again.
     */
    private void toggleActionBar(boolean visible) {
        if (visible) {
            Timber.d("Toggling action bar");
            actionMode = actionBar.startActionMode(this);
            Timber.d("Action mode tag: %s", actionMode.getTag());
            navigationView.setVisibility(View.GONE);
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
            navigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back first ends selection mode if it is on, then steps up one folder, and with no folder
     * left asks the main activity to exit.
     */
    private void onBackPressed() {
        Timber.d("onBackPressed");
        try {
            if (isLongClick) {
                // isLongClick is cleared before toggleActionBar, so the onDestroyActionMode
                // triggered by finish() skips its own copy of this cleanup.
                isLongClick = false;
                toggleActionBar(false);
                for (FileInfo info : fileInfoList) {
                    info.setSelected(false);
                }
                adapter.notifyDataSetChanged();
            } else {
                // With backLinkPath ["", "/a"] in "/a/b": size 2 loads "/a" and pops, leaving
                // [""]. Size 1 clears the stack and loads "". Size 0 broadcasts exit.
                int linkSize = backLinkPath.size();
                if (linkSize > 0) {
                    if (linkSize > 1) {
                        showFileList(backLinkPath.get(linkSize - 1));
                        backLinkPath.remove(linkSize - 1);
                    } else {
                        backLinkPath.clear();
                        currentDir = "";
                        showFileList("");
                    }
                } else {
                    // Handed to the main activity over a local broadcast, because the "exit"
                    // action is its decision.
                    Intent intent = new Intent("main_activity_intent");
                    intent.putExtra("action", "exit");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            // Any failure during back handling is logged and dropped, so the press has no further
            // effect.
            Timber.e(e);
        }
    }

    @Override
    public void onResume() {
        // Reloads the current folder on each resume, so changes made elsewhere appear. The
        // receiver listens only while the fragment is resumed.
        showFileList(currentDir);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("file_activity_intent");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(StatusReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(StatusReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Static fields outlive this instance, so they are reset here and a new fragment starts
        // outside selection mode.
        isLongClick = false;
        areAllFilesSelected = false;
        backLinkPath.clear();
        currentDir = "";
        super.onDestroy();
    }

    /**
     * Builds file URIs for the ticked rows only. Files that no longer exist are skipped, so the
     * count can be lower than the ticks shown.
     */
    private ArrayList<Uri> getSelectedFiles() {
        ArrayList<Uri> files = new ArrayList<>();
        for (FileInfo info : fileInfoList) {
            try {
                if (info.isSelected()) {
                    File file = new File(info.getFilePath());
                    if (file.exists()) {
                        files.add(Uri.fromFile(file));
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return files;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Timber.d("onCreateActionMode");
        mode.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Timber.d("Menu: %d", item.getItemId());
        switch (item.getItemId()) {
            case R.id.select_all:
                try {
                    // Each press flips the flag and applies it to every row. With 3 rows, one
                    // ticked by hand, the first press ticks all 3 and the second clears all.
                    areAllFilesSelected = !areAllFilesSelected;
                    for (FileInfo info : fileInfoList) {
                        info.setSelected(areAllFilesSelected);
                    }
                    if (actionMode != null) {
                        actionMode.setTitle(getSelectedFiles().size() + " selected");
                    }
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    // In finally so the rows are redrawn even when setting the title fails.
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.share:
                ArrayList<Uri> files = getSelectedFiles();
                if (files.size() > 0) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setClassName(getContext().getPackageName(), DeviceDetectionActivity.class.getCanonicalName());
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    intent.setType("*/*");
                    startActivity(intent);
                    mode.finish();
                } else {
                    Toast.makeText(getContext(), "No file(s) selected", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // false for every item, including unknown ones.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        try {
            if (isLongClick) {
                isLongClick = false;
                toggleActionBar(false);
                for (FileInfo info : fileInfoList) {
                    info.setSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Opens the action mode so its menu items exist as intro targets, and forces the bottom bar
     * visible for targets 5 and 6. Step one points at bottom-bar item 0, and a tap on it
     * highlights the selection box of row 0. If no row 0 is laid out, for example on an empty
     * list, the intro stops there. A tap on that box starts the sequence with targets 3 to 7.
     */
    private void showIntro() {
        try {
            toggleActionBar(true);
            navigationView.setVisibility(View.VISIBLE);
            TapTargetSequence sequence =
                    new TapTargetSequence(getActivity())
                            .targets(
                                    TapTarget.forView(getActivity().findViewById(actionMode.getMenu().getItem(0).getItemId()),
                                            getResources().getString(R.string.intro_three),
                                            getResources().getString(R.string.intro_three_details))
                                            .id(3)
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary),
                                    TapTarget.forView(getActivity().findViewById(actionMode.getMenu().getItem(1).getItemId()),
                                            getResources().getString(R.string.intro_four),
                                            getResources().getString(R.string.intro_four_details))
                                            .id(4)
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary),
                                    TapTarget.forView(getActivity().findViewById(navigationView.getMenu().getItem(1).getItemId()),
                                            getResources().getString(R.string.intro_five),
                                            getResources().getString(R.string.intro_five_details))
                                            .id(5)
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary),
                                    TapTarget.forView(getActivity().findViewById(navigationView.getMenu().getItem(2).getItemId()),
                                            getResources().getString(R.string.intro_six),
                                            getResources().getString(R.string.intro_six_details))
                                            .id(6)
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary),
                                    TapTarget.forView(getActivity().findViewById(R.id.app_settings),
                                            getResources().getString(R.string.intro_seven),
                                            getResources().getString(R.string.intro_seven_details))
                                            .id(7)
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary))
                            .listener(new TapTargetSequence.Listener() {
                                // This listener will tell us when interesting(tm) events happen in regards
                                // to the sequence
                                @Override
                                public void onSequenceFinish() {

                                }

                                @Override
                                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                                    // Target 4 is the last action-mode item, so the mode is closed
                                    // after it; onDestroyActionMode does nothing since isLongClick
                                    // was never set. After target 7 the main activity is told the
                                    // intro finished.
                                    if (lastTarget.id() == 4) {
                                        toggleActionBar(false);
                                    } else if (lastTarget.id() == 7) {
                                        BroadcastUtils.sendLocalBroadcast("main_activity_intent", "intro_finished",
                                                getActivity());
                                    }
                                }

                                @Override
                                public void onSequenceCanceled(TapTarget lastTarget) {
                                }
                            });


            TapTargetView.showFor(getActivity(),
                    TapTarget.forView(getActivity().findViewById(navigationView.getMenu().getItem(0).getItemId()),
                            getResources().getString(R.string.intro_one),
                            getResources().getString(R.string.intro_one_details))
                            .cancelable(false)
                            .dimColor(R.color.black)
                            .outerCircleAlpha(0.96f)
                            .outerCircleColor(R.color.colorPrimary),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            // findViewByPosition returns null when row 0 has no bound view.
                            View viewItem = recyclerView.getLayoutManager().findViewByPosition(0);
                            if (viewItem == null) {
                                return;
                            }
                            TapTargetView.showFor(getActivity(),
                                    TapTarget.forView(viewItem.findViewById(R.id.selectionBox),
                                            getResources().getString(R.string.intro_two),
                                            getResources().getString(R.string.intro_two_details))
                                            .cancelable(false)
                                            .dimColor(R.color.black)
                                            .outerCircleAlpha(0.96f)
                                            .outerCircleColor(R.color.colorPrimary),
                                    new TapTargetView.Listener() {
                                        @Override
                                        public void onTargetClick(TapTargetView view) {
                                            super.onTargetClick(view);
                                            sequence.start();
                                        }
                                    });
                        }
                    });

        } catch (Exception e) {
            // A failure anywhere in building the intro, such as a missing menu item, is logged and
            // the intro is not shown.
            Timber.e(e);
        }
    }
}
