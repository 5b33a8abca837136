/*
 * Robolectric tests for the transfer history. Logs written through TransferLogManager or straight
 * into SqlTransferLog must show on the History tab, under one date header per day with the newest
 * day first, and the log table must drop its oldest row once enough logs pile up. The rows helper
 * turns the laid-out list into plain strings so whole rows can be compared at once. After writing
 * logs the tests call idle() so the list has caught up before it is read.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.manager.TransferLogManager;
import com.garvivo.isharelite.model.PayloadInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.sqlite.model.SqlTransferLog;
import com.garvivo.isharelite.util.BroadcastUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class HistoryTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads only the children the RecyclerView has laid out, not every adapter item, so rows
     * beyond the laid-out area are not included. A child with a timestamp view is a date header
     * and becomes "# <date>". Any other child must hold the three text views, which are read as
     * "device | status | size".
     */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.transferHistoryRecyclerView);
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.timestamp);
            rows.add(header != null ? "# " + header.getText()
                    : ((TextView) row.findViewById(R.id.deviceName2)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.transferStatusText)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.dataSize)).getText());
        }
        return rows;
    }

    @Test
    public void logsAreListedNewestFirstUnderOneHeaderPerDay() {
        MainActivity activity = openTab(R.id.navigation_history);
        // With no logs yet, the intro layout is shown in place of the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introLayout).getVisibility());

        // Written straight to the table, bypassing TransferLogManager, and dated one day
        // (86,400,000 ms) back so it falls under yesterday's header. No status is set on it, and
        // its row is expected to read Failed.
        TransferLog yesterday = new TransferLog();
        yesterday.setDeviceId("d1");
        yesterday.setEndpointId("E1");
        yesterday.setDeviceName("Old phone");
        yesterday.setDeviceType(1);
        yesterday.setTransferType(2);
        yesterday.setTotalBytes(2048);
        yesterday.setTotalFiles(1);
        yesterday.setTimestamp(new Date(System.currentTimeMillis() - 86_400_000L));
        new SqlTransferLog(app).addLog(yesterday);

        ShareInTest.connectedPhone("Ann's phone", "E9");
        // The minute is read just before and just after the log is written. If the clock crosses a
        // minute boundary in between, the row may show either one, so both are accepted.
        SimpleDateFormat minute = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String before = minute.format(new Date());
        // 3 * 1,048,576 + 524,288 = 3,670,016 bytes, which the row shows as 3.5 MB. The returned
        // row id is then given status 1, which the row shows as Completed.
        long sent = TransferLogManager.addLog("E9", null, 3 * 1048576 + 524288, 2, 2, 1, app);
        TransferLogManager.updateTransferStatus(sent, 1, app);
        String after = minute.format(new Date());
        // An endpoint that is not connected yields 0 and adds no row, which the final count of
        // four rows also confirms.
        assertEquals(0, TransferLogManager.addLog("unknown", null, 10, 1, 1, 1, app));
        idle();

        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        List<String> rows = rows(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionLayout).getVisibility());
        // Expected order: today's header, today's log, yesterday's header, then yesterday's log.
        assertEquals("# " + today, rows.get(0));
        assertTrue(rows.get(1), List.of("Ann's phone | Completed (" + before + ") | 3.5 MB",
                "Ann's phone | Completed (" + after + ") | 3.5 MB").contains(rows.get(1)));
        assertEquals("# " + yesterday.getDate(), rows.get(2));
        assertTrue(rows.get(3).startsWith("Old phone | Failed ("));
        assertEquals(4, rows.size());

        // The refresh broadcast is sent after clearing so the fragment reloads the now empty table
        // and shows the intro layout again.
        new SqlTransferLog(app).clearTransferHistory();
        BroadcastUtils.sendLocalBroadcast("transfer_history_intent", "history_list_refreshed", app);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introLayout).getVisibility());
    }

    @Test
    public void tableKeepsAboutTwentyFiveRowsAndPendingPayloadsUntilCompleted() {
        ShareInTest.connectedPhone("Ann's phone", "E9");
        Queue<PayloadInfo> payloads = new LinkedList<>();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            PayloadInfo info = new PayloadInfo();
            info.setFileName(name);
            info.setTotalBytes(5);
            payloads.add(info);
        }
        // The queue holds two 5-byte files. The log stores them as pending payloads in queue
        // order, and the size check afterwards shows that addLog leaves both items in the queue.
        long first = TransferLogManager.addLog("E9", payloads, 10, 2, 2, 2, app);
        SqlTransferLog logs = new SqlTransferLog(app);
        assertTrue(logs.isEntryExist((int) first));
        List<String> pending = new ArrayList<>();
        for (PayloadInfo info : logs.getPendingPayloads((int) first)) {
            pending.add(info.getFileName());
        }
        assertEquals(List.of("a.txt", "b.txt"), pending);
        assertEquals(2, payloads.size());

        // Together with the first log, 27 logs are written in all. Row ids are taken to be
        // consecutive, so first + 1 is the second log.
        long last = first;
        for (int i = 0; i < 26; i++) {
            last = TransferLogManager.addLog("E9", null, 10, 1, 2, 1, app);
        }
        // After the 27th insert the first row is gone, while the second and the last remain.
        assertFalse("the oldest row is dropped past the threshold", logs.isEntryExist((int) first));
        assertTrue(logs.isEntryExist((int) first + 1));
        assertTrue(logs.isEntryExist((int) last));

        // The second row is marked completed before the table is cleared, and clearing still
        // removes the newest row.
        TransferLogManager.updateTransferStatus(first + 1, 1, app);
        logs.clearTransferHistory();
        assertFalse(logs.isEntryExist((int) last));
    }
}
