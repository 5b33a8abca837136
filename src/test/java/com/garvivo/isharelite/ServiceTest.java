/*
 * Exercises the app's service side without a peer phone. The tests cover starting the foreground
 * service from the devices tab, its advertising toggles and stop, the notification receiver that
 * turns notification actions into local broadcasts, the throttled file progress notification, push
 * messages handled by the Firebase handler, and direct share targets built from connected devices.
 * Services are built with Robolectric controllers, receiver and handler methods are called
 * directly, and idle() drains the looper before state is checked.
 */
package com.garvivo.isharelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvivo.isharelite.activity.DeviceDetectionActivity;
import com.garvivo.isharelite.firebase.FirebaseNotificationHandler;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.receiver.NotificationBroadcastReceiver;
import com.garvivo.isharelite.service.QuickDropChooserTargetService;
import com.garvivo.isharelite.service.QuickDropForegroundService;
import com.garvivo.isharelite.util.NotificationUtils;
import com.garvivo.isharelite.util.PreferencesUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class ServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The notification's text lives in remote views, so its big content view is inflated into a
     * throwaway FrameLayout and the TextView is read from there; the notification must have a big
     * content view containing that id.
     */
    private static String text(Notification notification, int viewId) {
        View view = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /**
     * Builds the intent a notification action carries and hands it straight to the receiver, then
     * drains the looper so the resulting broadcast or service change has taken place.
     */
    private void receive(String action, String endpointId, int notificationId) {
        new NotificationBroadcastReceiver().onReceive(app, new Intent().putExtra("action", action)
                .putExtra("endpointId", endpointId).putExtra("notificationId", notificationId));
        idle();
    }

    /**
     * Selecting the devices tab only records a start request. The test builds the service from
     * that intent and runs one start command itself. The sticky notification must then show the
     * saved name and the visibility line built from it.
     */
    @Test
    public void devicesTabStartsTheServiceWhichAdvertisesUntilClosed() {
        PreferencesUtils.getInstance(false, app).putString(app.getString(R.string.device_name_key), "Desk phone").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_devices);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(QuickDropForegroundService.class.getName(), start.getComponent().getClassName());

        ServiceController<QuickDropForegroundService> service = Robolectric.buildService(QuickDropForegroundService.class, start).create().startCommand(0, 1);
        idle();
        Notification sticky = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Desk phone", text(sticky, R.id.displayName));
        assertEquals("Visible to everyone as Desk phone", text(sticky, R.id.visibility));
        assertEquals(app.getString(R.string.service_toggle_off), text(sticky, R.id.serviceToggle));

        // Each toggle flips the static isAdvertising flag and rewrites the sticky notification's
        // visibility and toggle texts.
        receive("stop_advertise", null, 0);
        assertFalse(QuickDropForegroundService.isAdvertising);
        sticky = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.not_visible_to_anyone), text(sticky, R.id.visibility));
        assertEquals(app.getString(R.string.service_toggle_on), text(sticky, R.id.serviceToggle));
        receive("start_advertise", null, 0);
        assertTrue(QuickDropForegroundService.isAdvertising);

        // The stop action makes the service stop itself; destroy is run by hand to finish its
        // lifecycle. Afterwards isRunning must be false and an activity must have been started
        // with action exit, which finishes MainActivity when it is launched with that intent.
        receive("stop_foreground_service", null, 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(QuickDropForegroundService.isRunning);
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals("exit", exit.getStringExtra("action"));
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).setup().get().isFinishing());
    }

    /**
     * Accept and reject clear the notification whose id they carry, and each action is forwarded
     * with its endpoint and notification id. The last intent has no action and must produce no
     * broadcast, so three broadcasts are expected, not four.
     */
    @Test
    public void notificationActionsBecomeServiceBroadcasts() {
        List<Intent> sent = listen("foreground_service_intent");
        notifications.notify(191921, new Notification());
        receive("accept_file_transfer", "E4", 191921);
        assertNull(shadowOf(notifications).getNotification(191921));
        notifications.notify(191921, new Notification());
        receive("reject_file_transfer", "E4", 191921);
        assertNull(shadowOf(notifications).getNotification(191921));
        receive("cancel_transfer", "E4", 191920);
        new NotificationBroadcastReceiver().onReceive(app, new Intent());
        idle();

        assertEquals(3, sent.size());
        assertEquals("accept_file_transfer", sent.get(0).getStringExtra("action"));
        assertEquals("E4", sent.get(0).getStringExtra("endpointId"));
        assertEquals("reject_file_transfer", sent.get(1).getStringExtra("action"));
        assertEquals("cancel_transfer", sent.get(2).getStringExtra("action"));
        assertEquals(191920, sent.get(2).getIntExtra("notificationId", 0));
    }

    @Test
    public void progressNotificationStartsUpdatesAtMostEveryHalfSecondAndSumsUp() throws Exception {
        NotificationUtils progress = new NotificationUtils();
        // Each call's return value is passed into the next one. An update for 500 of 1000 bytes
        // that arrives straight after the first call still leaves the Starting title.
        int shown = progress.showFileProgressNotification(app, "E4", 7, 1000, 0, 4, 0, 0, 0, 0, 0, 0);
        assertEquals("Starting file transfer", title(7));
        shown = progress.showFileProgressNotification(app, "E4", 7, 1000, 500, 4, 0, 0, 0, 0, shown, 0);
        assertEquals("Starting file transfer", title(7));

        // Once more than half a second has passed, an update gets through and 500 of 1000 bytes
        // shows as Transferring 50%, with 50 returned.
        Thread.sleep(600);
        shown = progress.showFileProgressNotification(app, "E4", 7, 1000, 500, 4, 0, 0, 0, 0, shown, 0);
        shown = progress.showFileProgressNotification(app, "E4", 7, 1000, 500, 4, 0, 0, 0, 0, shown, 0);
        assertEquals(50, shown);
        assertEquals("Transferring 50%", title(7));

        // Setting the start 75 seconds back yields the duration text 1 min(s) 15 sec(s). The 300
        // in this call appears as 0.29 KB, since 300 / 1024 ≈ 0.29. The finishing call returns 0
        // and adds the 1000 bytes to the totalBytes preference.
        long start = System.currentTimeMillis() - 75_000;
        shown = progress.showFileProgressNotification(app, "E4", 7, 1000, 1000, 4, 1, 1, 1, 300, shown, start);
        assertEquals(0, shown);
        assertEquals("2 file(s) transferred successfully", title(7));
        assertEquals("Smart transfer helped you save 0.29 KB by resuming 1 file(s) and skipping 1 duplicate file(s). "
                        + "1 file(s) not found on source device. Your file transfer completed in: 1 min(s) 15 sec(s)",
                shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1000, PreferencesUtils.getInstance(true, app).getLong("totalBytes", 0));
    }

    /**
     * A news message becomes notification 191930, which opens its link in a viewer. A message with
     * another action shows nothing, and one with no action at all shows under the same id as a
     * general notification.
     */
    @Test
    public void newsMessagesOpenTheirLinkAndMessagesWithoutActionAreGeneral() {
        FirebaseNotificationHandler handler = Robolectric.buildService(FirebaseNotificationHandler.class).create().get();
        Bundle news = new Bundle();
        news.putString("action", "news");
        news.putString("title", "New version");
        news.putString("message", "Faster transfers");
        news.putString("link", "https://example.org/news");
        handler.onMessageReceived(new RemoteMessage(news));
        Notification notification = shadowOf(notifications).getNotification(191930);
        assertEquals("New version", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/news", open.getDataString());

        notifications.cancelAll();
        Bundle other = new Bundle();
        other.putString("action", "promo");
        other.putString("title", "Ignored");
        handler.onMessageReceived(new RemoteMessage(other));
        assertEquals(0, shadowOf(notifications).size());

        Bundle general = new Bundle();
        general.putString("title", "Hello");
        general.putString("message", "General news");
        handler.onMessageReceived(new RemoteMessage(general));
        assertEquals("Hello", shadowOf(notifications).getNotification(191930).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * With no connected devices there are no targets. Bo's phone is marked not connected, so only
     * Ann's is offered, titled with its name and pointing at DeviceDetectionActivity. Launching
     * that activity with a share intent plus the target's extras sends the text straight to that
     * device through a send_text_payload broadcast, and the activity finishes without showing the
     * device grid.
     */
    @Test
    public void directShareOffersEachConnectedDeviceAndOpensItsShare() {
        QuickDropChooserTargetService chooser = Robolectric.buildService(QuickDropChooserTargetService.class).create().get();
        ComponentName activityName = new ComponentName(app, DeviceDetectionActivity.class);
        assertTrue(chooser.onGetChooserTargets(activityName, null).isEmpty());

        DeviceInfo phone = ShareInTest.connectedPhone("Ann's phone", "E9");
        ShareInTest.connectedPhone("Bo's phone", "E7").setConnected(false);
        List<ChooserTarget> targets = chooser.onGetChooserTargets(activityName, null);
        assertEquals(1, targets.size());
        ChooserTarget target = targets.get(0);
        assertEquals("Ann's phone", target.getTitle().toString());
        assertNotNull("the bundled user picture stands in for the avatar", target.getIcon());
        assertEquals(DeviceDetectionActivity.class.getName(), target.getComponentName().getClassName());

        List<Intent> sent = listen("foreground_service_intent");
        Intent chosen = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")
                .putExtras(target.getIntentExtras()).setComponent(target.getComponentName());
        DeviceDetectionActivity activity = Robolectric.buildActivity(DeviceDetectionActivity.class, chosen).create().get();
        idle();
        assertTrue(activity.isFinishing());
        assertNull("no grid is shown", activity.findViewById(R.id.devicesRecyclerView));
        assertEquals("send_text_payload", sent.get(0).getStringExtra("action"));
        assertEquals(phone.getEndpointId(), ((DeviceInfo) sent.get(0).getSerializableExtra("deviceInfo")).getEndpointId());
    }
}
