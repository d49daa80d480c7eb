/*
 * Checks that starting MainActivity makes the notifications handler with kind 0 and the links
 * handler with kind 1, both bound to the activity, and that the app icon is named ic_launcher.
 */
package ng.com.wryttech.osusu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startMakesBothHandlersWithTheAppIcon() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0, activity.notifications.kind);
        assertEquals(1, activity.links.kind);
        assertSame(activity, activity.notifications.activity);
        assertSame(activity, activity.links.activity);
        int icon = activity.getApplicationInfo().icon;
        assertEquals("ic_launcher", activity.getResources().getResourceEntryName(icon));
    }
}
