/*
 * Drives the file and app tabs through a real MainActivity under Robolectric, with real files
 * written to the emulated external storage. Each file test first taps row 0, the storage root, to
 * get into the folder. Rows are read from the laid-out RecyclerView, and touches go through
 * AppTestCase.touch, so the list's own touch listener and selection logic run. Preferences are
 * written before launching, or before the list is rebuilt, to exercise each setting.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserTest extends AppTestCase {

    /**
     * The Robolectric application, through which preferences are written and packages installed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch, which each test calls before anything reads the activity.
     */
    private MainActivity activity;

    private MainActivity launch() {
        activity = openTab(R.id.navigation_files);
        return activity;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fileListRecyclerView);
    }

    /**
     * Only rows laid out on the 1080 by 1920 screen exist as children, so a longer list is read
     * only as far as it fits.
     */
    private List<String> rows(int viewId) {
        RecyclerView recyclerView = activity.findViewById(R.id.fileListRecyclerView);
        layOut(recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            names.add(((TextView) recyclerView.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return names;
    }

    /**
     * Writes zero bytes of the given size; the modified time set afterwards is what the file list
     * orders files by.
     */
    private static File write(File file, int size, long modified) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Music holds two files with the same time and Docs is empty. new.pdf (4096 bytes) is newer
     * than old.txt (2048 bytes), and .secret is shown only when the hidden-files setting is on.
     */
    private File makeTree() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "Music/one.mp3"), 10, 1_000_000L);
        write(new File(root, "Music/two.mp3"), 10, 1_000_000L);
        new File(root, "Docs").mkdirs();
        write(new File(root, "old.txt"), 2048, 1_000_000_000L);
        write(new File(root, "new.pdf"), 4096, 2_000_000_000L);
        write(new File(root, ".secret"), 1, 1_000L);
        return root;
    }

    /**
     * The file list fragment keeps its selection mode in a private field named actionMode, which
     * is null when nothing is being selected.
     */
    private ActionMode actionMode() throws Exception {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Field field = fragment.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    private void clickActionItem(int itemId) throws Exception {
        // The action bar's items exist as views only once the window is laid out.
        layOut(activity.getWindow().getDecorView());
        activity.findViewById(itemId).performClick();
        idle();
    }

    @Test
    public void foldersComeFirstThenNewestFilesAndBackWalksUpThenExits() throws Exception {
        makeTree();
        launch();
        // Row 0 of the first screen is the storage root, and tapping it lists the root's contents.
        touch(list(), 0, false);
        // Folders come first by name, then files newest first: new.pdf at 2,000,000,000 ms comes
        // before old.txt at 1,000,000,000 ms, and .secret stays hidden by default.
        assertEquals(List.of("Docs", "Music", "new.pdf", "old.txt"), rows(R.id.fileName));
        assertTrue(rows(R.id.description).get(1).startsWith("• 2 items • "));
        // old.txt is 2048 bytes, which the description writes as 2.0 KB.
        assertTrue(rows(R.id.description).get(3).endsWith(" • 2.0 KB"));

        touch(list(), 1, false);
        // Both songs have the same modified time, so their order is not fixed and is sorted before
        // comparing.
        assertEquals(List.of("one.mp3", "two.mp3"), rows(R.id.fileName).subList(0, 2).stream().sorted().toList());

        activity.onBackPressed();
        idle();
        assertEquals("Docs", rows(R.id.fileName).get(0));
        // A folder removed since the list was shown opens as empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Docs").delete());
        touch(list(), 0, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoView).getVisibility());
        activity.onBackPressed();
        idle();
        // Docs is gone from the reread root, so Music is first.
        assertEquals("Music", rows(R.id.fileName).get(0));
        activity.onBackPressed();
        idle();
        assertEquals("Internal storage", rows(R.id.fileName).get(0));
        activity.onBackPressed();
        idle();
        // At the storage list a further back press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
        makeTree();
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.show_hidden_files_key), true).commit();
        launch();
        touch(list(), 0, false);
        assertTrue(rows(R.id.fileName).contains(".secret"));

        // The setting is read each time a folder is listed, so changing it and reopening the
        // folder is enough without a relaunch.
        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.show_hidden_files_key), false).commit();
        activity.onBackPressed();
        idle();
        touch(list(), 0, false);
        assertFalse(rows(R.id.fileName).contains(".secret"));
    }

    @Test
    public void tappingAFileOpensItOrSaysItsTypeIsUnknown() throws Exception {
        File root = makeTree();
        // This is the newest file, so it is row 2 after the two folders, and new.pdf moves to row
        // 3.
        write(new File(root, "zzz.unknowntype"), 1, 3_000_000_000L);
        launch();
        touch(list(), 0, false);
        touch(list(), 2, false);
        assertEquals(app.getString(R.string.invalid_file_type_preview), ShadowToast.getTextOfLatestToast());

        touch(list(), 3, false);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file opens by its file URI with the PDF MIME type.
        assertEquals(Uri.fromFile(new File(root, "new.pdf")), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void searchFiltersTheListAndClearingRestoresIt() throws Exception {
        makeTree();
        launch();
        touch(list(), 0, false);
        SearchView searchView = activity.findViewById(R.id.fileSearchView);
        assertEquals(View.GONE, searchView.getVisibility());
        // The search view stays hidden until the search menu item toggles it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        idle();
        assertEquals(View.VISIBLE, searchView.getVisibility());

        // Matching ignores case, so "MUS" keeps only Music.
        searchView.setQuery("MUS", false);
        idle();
        assertEquals(List.of("Music"), rows(R.id.fileName));
        searchView.setQuery("", false);
        idle();
        // An empty query brings back all four visible entries.
        assertEquals(4, rows(R.id.fileName).size());
    }

    @Test
    public void thumbnailSettingLoadsPicturesInsteadOfTheIcon() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "pic.jpg"), 10, 1_000L);
        launch();
        touch(list(), 0, false);
        android.widget.ImageView thumbnail = list().getChildAt(0).findViewById(R.id.thumbnail);
        // Without the setting, the row shows the jpg type icon and Glide has no target on the
        // view.
        assertEquals(R.drawable.jpg, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        assertNull(thumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.show_thumbnails_key), true).commit();
        // Rebinding the rows makes the adapter read the setting again.
        list().getAdapter().notifyDataSetChanged();
        layOut(list());
        thumbnail = list().getChildAt(0).findViewById(R.id.thumbnail);
        assertNotNull("Glide loads the picture itself", thumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    @Test
    public void longPressSelectsTapsToggleSelectAllAndShareSendsTheFiles() throws Exception {
        File root = makeTree();
        launch();
        touch(list(), 0, true);
        // A long press on the storage root starts no selection.
        assertNull("a storage root cannot start a selection", actionMode());

        touch(list(), 0, false);
        // A long press on old.txt at row 3 starts the selection and hides the bottom navigation.
        touch(list(), 3, true);
        assertEquals("1 selected", actionMode().getTitle().toString());
        assertEquals(View.GONE, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getVisibility());
        // During a selection, a tap toggles the row instead of opening it.
        touch(list(), 2, false);
        assertEquals("2 selected", actionMode().getTitle().toString());
        touch(list(), 2, false);
        assertEquals("1 selected", actionMode().getTitle().toString());

        clickActionItem(R.id.select_all);
        // All four rows count, folders included; the second select_all clears them all.
        assertEquals("4 selected", actionMode().getTitle().toString());
        clickActionItem(R.id.select_all);
        clickActionItem(R.id.share);
        assertEquals("No file(s) selected", ShadowToast.getTextOfLatestToast());

        // The selection mode stays open with nothing selected, so this tap selects old.txt again.
        touch(list(), 3, false);
        clickActionItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        // The shared files go to DeviceDetectionActivity in a multi-send intent as file URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(DeviceDetectionActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(List.of(Uri.fromFile(new File(root, "old.txt"))), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void appListShowsUserAppsByNameAndSharesTheirApks() throws Exception {
        // One apk file in the cache folder serves as the source of all three packages.
        File apk = write(new File(app.getCacheDir(), "zebra.apk"), 100, 1_000L);
        install("com.example.zebra", "zebra", apk.getPath(), 0);
        install("com.example.apple", "Apple", apk.getPath(), 0);
        install("com.example.system", "Core", apk.getPath(), ApplicationInfo.FLAG_SYSTEM);
        launch();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_apps);
        idle();
        RecyclerView apps = activity.findViewById(R.id.appListRecyclerView);
        layOut(apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            names.add(((TextView) apps.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        // Names sort ignoring case, so "Apple" comes before "zebra", and the system app is left
        // out by default.
        assertTrue(names.indexOf("Apple") < names.indexOf("zebra"));
        assertFalse(names.contains("Core"));

        touch(apps, names.indexOf("Apple"), true);
        clickActionItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        // Sharing a selected app sends the file at its sourceDir.
        assertEquals(List.of(Uri.fromFile(apk)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        PreferencesUtils.getInstance(false, app).putBoolean(app.getString(R.string.show_system_apps_key), true).commit();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_files);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_apps);
        // Switching away and back builds a new app list, which reads the system-apps setting
        // again.
        idle();
        apps = activity.findViewById(R.id.appListRecyclerView);
        layOut(apps);
        // Exactly one more row, the system app, once the setting is on.
        assertEquals(names.size() + 1, apps.getAdapter().getItemCount());
    }

    /**
     * Registers a package with Robolectric's package manager; FLAG_SYSTEM in flags marks it as a
     * system app.
     */
    private void install(String packageName, String label, String sourceDir, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
