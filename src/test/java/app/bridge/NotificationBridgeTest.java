/*
 * Drives the two NotificationBridge handlers that MainActivity makes under Robolectric, passing
 * BridgeCall maps and recording each answer. The notifications handler asks for
 * POST_NOTIFICATIONS, builds channels and posts notifications, and the links handler opens URLs.
 * Each handler answers notImplemented for the other's methods. Tests that post grant the
 * permission first, since without it the handler asks for it and posts nothing.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.channel.BridgeResult;
import app.messages.BridgeCall;
import ng.com.wryttech.osusu.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

    /** Records a handler's answer, as the UI layer's result would receive it. */
    static final class Answer implements BridgeResult {
        /**
         * Stays null until success is called, so a null value means no success answer was given.
         */
        Object value;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void start() {
        // setup() runs onCreate, which builds both handlers the tests call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Reads the varargs as alternating keys and values; an odd count ends in an
     * ArrayIndexOutOfBoundsException, and a non-String key ends in a ClassCastException.
     */
    private static Answer call(NotificationBridge handler, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        handler.onCall(new BridgeCall(method, arguments), answer);
        return answer;
    }

    @Test
    public void requestNotificationPermissionAsksOnlyWhenNotGranted() {
        // The answer is TRUE even though the permission was only asked for, not granted.
        assertEquals(Boolean.TRUE, call(activity.notifications, "requestNotificationPermission").value);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1001 is the request code the handler uses for this permission; it appears again when
        // showNotification has to ask.
        assertEquals(1001, request.requestCode);
        assertEquals(PERMISSION, request.requestedPermissions[0]);

        // A fresh activity is needed because the first one already holds a recorded request, which
        // would hide whether a second request was made.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(granted.getApplication()).grantPermissions(PERMISSION);
        assertEquals(Boolean.TRUE, call(granted.notifications, "requestNotificationPermission").value);
        // No request is made when the permission is already held.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void showNotificationPostsOnItsChannel() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);

        // The id goes in as a boxed Integer, and each channel field is given, so nothing falls
        // back to a default.
        Answer answer = call(activity.notifications, "showNotification", "id", 7, "title", "Due",
                "body", "Pay today", "channelId", "due", "channelName", "Due dates",
                "channelDescription", "When payments are due");

        assertEquals(Boolean.TRUE, answer.value);
        NotificationChannel channel = manager.getNotificationChannel("due");
        assertEquals("Due dates", channel.getName().toString());
        assertEquals("When payments are due", channel.getDescription());
        // Importance, vibration and lockscreen visibility come from NotificationHelper's channel
        // calls, not from the notification builder.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("due", notification.getChannelId());
        assertEquals("Due", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pay today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the app's launcher icon, which MainActivityTest checks is ic_launcher.
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity, as the saved Intent of its PendingIntent
        // shows.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void showNotificationWithoutArgumentsUsesDefaults() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);

        assertEquals(Boolean.TRUE, call(activity.notifications, "showNotification").value);

        // With no arguments, one channel and one notification still appear; the channel's default
        // id isn't asserted, only that the notification uses it.
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("You have a new update.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(manager.getNotificationChannels().get(0).getId(), notification.getChannelId());
    }

    @Test
    public void showNotificationWithoutPermissionAsksAndPostsNothing() {
        // The answer is still TRUE: the handler asks for the permission instead of failing.
        assertEquals(Boolean.TRUE, call(activity.notifications, "showNotification", "id", 3).value);

        assertEquals(0, shadowOf(manager).size());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openUrlStartsABrowsableViewInANewTask() {
        assertEquals(Boolean.TRUE, call(activity.links, "openUrl", "url", "https://example.com/pay").value);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/pay"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUrlWithoutAUrlAnswersFalse() {
        // A URL of only whitespace counts as absent, as does a missing key; both answer FALSE and
        // start nothing.
        assertEquals(Boolean.FALSE, call(activity.links, "openUrl", "url", " \t").value);
        assertEquals(Boolean.FALSE, call(activity.links, "openUrl").value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlWithoutABrowserFallsBackToAChooser() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so with neither a browser nor a chooser the handler answers FALSE.
        shadowOf(activity.getApplication()).checkActivities(true);
        Answer nothing = call(activity.links, "openUrl", "url", "https://example.com");
        assertEquals(Boolean.FALSE, nothing.value);

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Once a chooser resolves, the handler falls back to ACTION_CHOOSER, with the view intent
        // carried in EXTRA_INTENT.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        assertEquals(Boolean.TRUE, call(activity.links, "openUrl", "url", "https://example.com").value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(Uri.parse("https://example.com"),
                started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Each handler answers only its own kind's methods: kind 0 doesn't open URLs and kind 1
        // doesn't post notifications.
        assertTrue(call(activity.notifications, "openUrl", "url", "https://example.com").notImplemented);
        assertTrue(call(activity.links, "showNotification").notImplemented);
    }
}
