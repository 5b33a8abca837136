/*
 * Robolectric test of a fresh launch of the main activity. The bottom navigation must offer four
 * tabs, with Files first and History last, and the file list must open on two storage roots. The
 * received-files folder is created before launch, and the list is then expected to show it as the
 * second row.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.constant.Configuration;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsFourTabsAndStorageRoots() {
        new File(Configuration.DOWNLOADS_DIR + "/Nearby/iShare-Lite").mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        assertEquals(4, menu.size());
        assertEquals("Files", menu.getItem(0).getTitle().toString());
        assertEquals("History", menu.getItem(3).getTitle().toString());

        assertEquals(List.of("Internal storage", "Received files"), rowNames(activity.findViewById(R.id.fileListRecyclerView)));
    }

    static List<String> rowNames(RecyclerView recyclerView) {
        // The list gets no layout pass on its own here, so it is measured and laid out by hand at
        // 1080 x 1920. That fixed size decides how many rows are created, and only those rows are
        // read.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            names.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }
}
