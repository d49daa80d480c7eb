package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The API 26+ channel calls. From API 26 the channel, not the builder, carries the high
 * importance, vibration and public visibility that older builders set by hand.
 */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    /** Fails below API 26, where notification channels don't exist. */
    public static void ensureChannelApi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Notification channels need API 26");
        }
    }

    public static NotificationChannel createChannel(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void configureChannelExtras(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
