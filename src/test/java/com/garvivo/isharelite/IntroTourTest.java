/*
 * Robolectric tests for the first-launch tour of highlighted targets. shownTarget finds the
 * topmost attached TapTargetView in the activity's window. tap fires that view's own target-click
 * listener and then calls idle() so the next target can appear, which lets the tests step through
 * the tour one target at a time. The first test walks the whole tour and checks that it runs only
 * once. The second checks that a tour begun at an empty folder shows no further target after the
 * first.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.constant.Fields;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class IntroTourTest extends AppTestCase {

    private static TapTargetView shownTarget(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        layOut(decor);
        // Children are scanned from last to first, so the most recently added target view wins.
        // null means no tour step is showing.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (child instanceof TapTargetView && child.isAttachedToWindow()) {
                return (TapTargetView) child;
            }
        }
        return null;
    }

    /** A person taps the highlighted target. */
    private static void tap(TapTargetView view) throws Exception {
        // The listener is a private field, so it is read by reflection. Calling onTargetClick
        // directly takes the place of a touch and needs no screen bounds for the target.
        Field listener = TapTargetView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((TapTargetView.Listener) listener.get(view)).onTargetClick(view);
        idle();
    }

    @Test
    public void firstLaunchRunsTheTourOnceToItsEnd() throws Exception {
        // The listeners are registered before the activity is built so the broadcasts it sends
        // during setup are captured.
        List<Intent> fileIntents = listen("file_activity_intent");
        List<Intent> mainIntents = listen("main_activity_intent");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("begin_intro", fileIntents.get(0).getStringExtra("action"));

        int targets = 0;
        // Tapping goes on until no target is shown. The cap of 10 stops the loop if the tour never
        // ends, and the count must come out at exactly 7.
        for (TapTargetView view = shownTarget(activity); view != null && targets < 10; view = shownTarget(activity)) {
            tap(view);
            targets++;
        }
        assertEquals(7, targets);
        assertEquals("intro_finished", mainIntents.get(mainIntents.size() - 1).getStringExtra("action"));
        // The stored flag defaults to true when absent, so reading false shows the tour wrote it.
        assertFalse(PreferencesUtils.getInstance(false, RuntimeEnvironment.getApplication()).getBoolean(Fields.IS_FIRST_LAUNCH, true));

        // A second launch sees the stored flag and shows no target.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(shownTarget(again));
    }

    @Test
    public void theTourStopsAtAnEmptyFolder() throws Exception {
        // The folder is created before the tab opens so it is part of the listing.
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        MainActivity activity = openTab(R.id.navigation_files);
        RecyclerView list = activity.findViewById(R.id.fileListRecyclerView);
        touch(list, 0, false);
        touch(list, 0, false);
        layOut(list);
        // Sent synchronously so the first target is up before shownTarget looks; tap would be
        // handed a null view otherwise.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("file_activity_intent").putExtra("action", "begin_intro"));
        tap(shownTarget(activity));
        assertNull(shownTarget(activity));
    }
}
