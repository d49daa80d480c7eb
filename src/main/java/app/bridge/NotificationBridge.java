/*
 * Handles method calls arriving over a bridge, with the set of methods fixed by the kind chosen at
 * construction. Kind 0 answers requestNotificationPermission and showNotification, every other
 * kind answers openUrl, and unknown method names get notImplemented. showNotification fills
 * missing arguments with defaults and asks for the notification permission instead of posting when
 * it is lacking. When it does post, it creates or updates the channel and then shows a
 * notification whose tap reopens MainActivity. openUrl hands a link to a browser and falls back to
 * a chooser, and each of its paths reports a Boolean to result once.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import app.channel.BridgeResult;

import app.plugin.BridgeHandler;

import app.text.StringUtils;

import app.notification.NotificationHelper;

import app.messages.BridgeCall;

import ng.com.wryttech.osusu.MainActivity;

public final class NotificationBridge implements BridgeHandler {
    /**
     * Set by the caller: 0 selects the notification methods, any other value the openUrl method.
     */
    public final int kind;

    /**
     * Supplies permission checks, system services and the context for intents, and is also the
     * activity a notification tap returns to.
     */
    public final MainActivity activity;

    public NotificationBridge(MainActivity mainActivity, int variant) {
        kind = variant;
        activity = mainActivity;
    }

    /**
     * Dispatches first on kind and then on call.method; every case ends in a break, so no case
     * falls into the next.
     */
    @Override
    public final void onCall(BridgeCall call, final BridgeResult result) {

        switch (kind) {
            case 0:
                switch (call.method) {
                    case "requestNotificationPermission":
                        // The call reports true at once, without waiting for the user's answer to the
                        // request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            // 1001 is the request code that comes back with the user's answer in
                            // the activity's permission result callback.
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                        }
                        result.success(Boolean.TRUE);
                        break;
                    case "showNotification":
                        Integer id = (Integer) call.argument("id");
                        // Without an id, the current time in milliseconds is cast to int, keeping
                        // its low 32 bits, so the id can be negative. Two calls in the same
                        // millisecond get the same id, and the second replaces the first.
                        int notificationId = id != null ? id : (int) System.currentTimeMillis();

                        // Each missing text argument falls back to a fixed default; an argument of
                        // a type other than String throws ClassCastException before result is
                        // reached.
                        String title = (String) call.argument("title");
                        if (title == null) {
                            title = "Harvest Savings";
                        }

                        String body = (String) call.argument("body");
                        if (body == null) {
                            body = "You have a new update.";
                        }

                        // Every call that passes no channelId shares this one default channel.
                        String channelId = (String) call.argument("channelId");
                        if (channelId == null) {
                            channelId = "osusu_alerts_v3";
                        }

                        String channelName = (String) call.argument("channelName");
                        if (channelName == null) {
                            channelName = "Harvest Savings alerts";
                        }

                        String channelDescription = (String) call.argument("channelDescription");
                        if (channelDescription == null) {
                            channelDescription = "Savings plan, support, payment, and group chat alerts";
                        }

                        int sdk = Build.VERSION.SDK_INT;
                        // The labelled block lets the permission branch skip posting with break
                        // post and still reach the success reply after the block.
                        post:
                        {
                            // Without the notification permission, ask for it instead of posting
                            if (sdk >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                                    break post;
                                }
                                // This branch only requests the permission and posts nothing, yet
                                // the caller still receives true below.
                                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                                break post;
                            }
                            // Notification channels exist from Android 8.0 (API 26); on older
                            // versions the builder below works without one.
                            if (sdk >= Build.VERSION_CODES.O) {
                                NotificationHelper.ensureChannelApi();
                                NotificationChannel channel = NotificationHelper.createChannel(channelId, channelName);
                                channel.setDescription(channelDescription);
                                NotificationHelper.configureChannel(channel);
                                NotificationHelper.configureChannelExtras(channel);
                                // Android keeps the sound a channel had when first created. A
                                // later call with the same channelId updates its name and
                                // description but not its sound.
                                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                                // A null manager skips only the channel creation; posting is still
                                // attempted further down.
                                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                                if (manager != null) {
                                    manager.createNotificationChannel(channel);
                                }
                            }
                            Intent intent = new Intent(activity, MainActivity.class);
                            // A tap returns to the running MainActivity instead of stacking a new
                            // one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Using the notification id as request code gives each id its own
                            // PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, notificationId, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            // From API 26 the builder is bound to channelId, whose settings then
                            // decide sound and importance. The priority, sound and defaults set
                            // below take effect only on older versions.
                            Notification.Builder builder = sdk >= Build.VERSION_CODES.O ? NotificationHelper.newBuilder(activity, channelId)
                                    : new Notification.Builder(activity);
                            // The small icon is the app's own launcher icon resource. BigTextStyle
                            // lets a long body expand past one line, and auto-cancel removes the
                            // notification once it is tapped.
                            Notification notification = builder.setSmallIcon(activity.getApplicationInfo().icon)
                                    .setContentTitle(title)
                                    .setContentText(body)
                                    .setStyle(new Notification.BigTextStyle().bigText(body))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .setShowWhen(true)
                                    .setCategory(Notification.CATEGORY_MESSAGE)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setPriority(Notification.PRIORITY_HIGH).build();
                            NotificationManager manager2 = activity.getSystemService(NotificationManager.class);
                            if (manager2 != null) {
                                // Posting with an id that is already shown replaces that
                                // notification rather than adding a second one.
                                manager2.notify(notificationId, notification);
                            }
                        }
                        result.success(Boolean.TRUE);
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
                break;
            default:

                switch (call.method) {
                    case "openUrl":
                        String url = (String) call.argument("url");
                        // A null or blank url answers false without starting any activity.
                        if (url == null || StringUtils.isBlank(url)) {
                            result.success(Boolean.FALSE);
                            break;
                        } else {
                            try {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // CATEGORY_BROWSABLE limits the match to activities that accept
                                // links from a browser, and NEW_TASK lets the target open in its
                                // own task.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                result.success(Boolean.TRUE);
                                break;
                            } catch (ActivityNotFoundException e) {
                                // No browser handled the link directly, so offer a chooser
                                try {
                                    Uri uri = Uri.parse(url);
                                    // The fallback drops CATEGORY_BROWSABLE and wraps the view
                                    // intent in a chooser, so any app that can view the uri is
                                    // offered.
                                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open secure payment");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                    result.success(Boolean.TRUE);
                                    break;
                                } catch (Exception e2) {
                                    result.success(Boolean.FALSE);
                                    break;
                                }
                            } catch (Exception e3) {
                                // Any other failure from parsing or starting the activity also
                                // answers false. This broader catch sits after
                                // ActivityNotFoundException, as Java requires for a superclass.
                                result.success(Boolean.FALSE);
                                break;
                            }
                        }
                    default:
                        result.notImplemented();
                        break;
                }
        }
    }
}
