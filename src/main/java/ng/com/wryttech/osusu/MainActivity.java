package ng.com.wryttech.osusu;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.NotificationBridge;

/**
 * The launcher activity. Its UI layer calls the two handlers made here: kind 0 for notifications
 * and kind 1 for links.
 */
public class MainActivity extends Activity {
    public NotificationBridge notifications;
    public NotificationBridge links;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifications = new NotificationBridge(this, 0);
        links = new NotificationBridge(this, 1);
    }
}
