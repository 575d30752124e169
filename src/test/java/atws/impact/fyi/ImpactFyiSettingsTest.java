/*
 * Logs into the IMPACT flavour and reaches the notification settings through two hand-built
 * screens: the bell found by ImpactNotificationsTest.find, then the toolbar's config view. It
 * toggles the price-moves row, presses back, and polls the StandInServer's per-user record of
 * enabled kinds until the change lands. shown narrows Android's text search to exact, visible
 * matches, and idle advances only the main looper's clock. Every screen is built from the intent
 * StartTour.waitForNextStart captured.
 */
package atws.impact.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.app.R;
import backend.StandInServer;
import control.AppType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second flavour: the notifications screen's configure action opens the notification
 * settings, which list the kinds of notices the stand-in offers with the user's settings; turning
 * one off and leaving the screen sends the change, which the stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactFyiSettingsTest {

    @Test
    public void aSettingTurnedOffIsSentToTheServer() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen the login started is taken as the main screen.
            Activity main = screens.get(screens.size() - 1);
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // find returns the first shown TwsNotificationButton under the decor view.
            ImpactNotificationsTest.find(main.getWindow().getDecorView()).performClick();
            Intent intent = StartTour.waitForNextStart(main);
            Activity fyi = Robolectric.buildActivity(ImpactNotificationActivity.class, intent).setup().visible().get();
            idle(1000);
            fyi.getWindow().getDecorView().findViewWithTag("config").performClick(); // the toolbar's configure button
            Intent open = StartTour.waitForNextStart(fyi);
            assertEquals(ImpactFyiSettingsActivity.class.getName(), open.getComponent().getClassName());
            Activity settings = Robolectric.buildActivity(ImpactFyiSettingsActivity.class, open).setup().visible().get();
            List<View> row = new ArrayList<>();
            // Rows come from the server asynchronously: up to 100 rounds of 100 ms of looper time
            // plus a 50 ms real sleep, ending as soon as the row shows.
            for (int i = 0; i < 100 && row.isEmpty(); i++) {
                idle(100);
                Thread.sleep(50);
                row = shown(settings, "Price moves");
            }
            StartTour.record(settings, screens.size() + 1);
            // Exactly one visible view must read the row's title.
            assertEquals("the price moves row", 1, row.size());
            View root = row.get(0);
            // Climbs from the title to the row's root, which holds both the click target and its
            // switch.
            while (root.getId() != R.id.row_root) {
                root = (View) root.getParent();
            }
            assertTrue("order fills listed", shown(settings, "Order fills").size() == 1);
            // The switch must start checked, reflecting the user's setting before the change.
            assertTrue("price moves on", ((SwitchCompat) root.findViewById(R.id.row_toggle)).isChecked());
            // Clicking the row's root flips its setting.
            root.performClick();
            idle(300);
            StartTour.record(settings, screens.size() + 2);
            ((ImpactFyiSettingsActivity) settings).getOnBackPressedDispatcher().onBackPressed();
            // Polls while the server still reports "PM" on; the assertions tie "PM" to price moves
            // and "FL" to order fills.
            for (int i = 0; i < 100 && server.fyiKindOn(StandInServer.defaultUser(), "PM"); i++) {
                idle(100);
                Thread.sleep(50);
            }
            assertFalse("the stand-in keeps price moves off", server.fyiKindOn(StandInServer.defaultUser(), "PM"));
            // Only the toggled kind may change; the other stays on.
            assertTrue("order fills stay on", server.fyiKindOn(StandInServer.defaultUser(), "FL"));
        } finally {
            server.stop();
        }
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case.
     * removeIf then keeps only exact, shown matches, so "Price moves alert" would be found and
     * then dropped.
     */
    static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !text.equals(String.valueOf(((TextView) v).getText())));
        return found;
    }

    /**
     * Runs the main looper's due tasks over this much simulated time, with no real sleep.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
