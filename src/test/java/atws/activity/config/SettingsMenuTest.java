/*
 * Logs in, opens settings through the main menu's CONFIG item, checks that the Trading and
 * Security page titles each appear exactly once, then opens Trading and expects the future roll
 * setting on it. Robolectric does not launch activities by itself, so the intent caught by
 * waitForNextStart is built into a SettingsActivity here. The shown helper is shared with the
 * package's other settings tests, which find rows by their visible title with it.
 */
package atws.activity.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main menu's Settings item opens the settings screen, which lists its pages; tapping the
 * Trading page opens it with the trading settings that the app's settings builder gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMenuTest {

    @Test
    public void settingsListsItsPagesAndOpensOne() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // The menu item only requests the start; the next line captures that request's intent
            // so the test can build the activity from it.
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("CONFIG"));
            Intent open = StartTour.waitForNextStart(main);
            Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(settings, screens.size() + 1);
            for (int page : new int[] {R.string.trading_settings_title, R.string.security_settings_title}) {
                // Requiring a size of exactly 1 also fails when a page title appears twice, not
                // only when it is missing.
                assertTrue(settings.getString(page), shown(settings, settings.getString(page)).size() == 1);
            }
            View trading = shown(settings, settings.getString(R.string.trading_settings_title)).get(0);
            // Starting from the title's TextView, the loop climbs to the view directly under the
            // RecyclerView, the list's item, so the click reaches the row and not just its text.
            while (!(trading.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                trading = (View) trading.getParent();
            }
            trading.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(settings, screens.size() + 2);
            // A title from the trading page being visible shows that the click replaced the page
            // list with the Trading page.
            assertFalse("the trading page lists its settings", shown(settings, settings.getString(R.string.future_roll_title)).isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches any text that contains the given text,
     * ignoring case. The filter then keeps only views that are on screen and whose whole text
     * equals the argument. For example, a search for "Trading" would first collect a row reading
     * "Trading hours" and then drop it. An empty list means no visible exact match.
     */
    static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !text.equals(String.valueOf(((android.widget.TextView) v).getText())));
        return found;
    }
}
