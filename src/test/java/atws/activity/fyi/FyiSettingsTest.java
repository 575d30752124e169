package atws.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.config.SettingsActivity;
import atws.app.R;
import atws.shared.activity.config.SettingScreen;
import backend.StandInServer;

/**
 * The notifications screen's settings action (opening the settings on their notifications page)
 * shows the notification settings, which list the
 * kinds of notices the stand-in offers with the user's settings; turning one off and leaving the
 * screen sends the change, which the stand-in keeps; the settings opened again show it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FyiSettingsTest {

    @Test
    public void aSettingTurnedOffIsSentToTheServer() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            SettingsActivity settings = openSettings(main);
            View root = priceMovesRow(settings);
            StartTour.record(settings, screens.size() + 1);
            assertTrue("order fills listed", shown(settings, "Order fills").size() == 1);
            assertTrue("price moves on", ((SwitchCompat) root.findViewById(R.id.row_toggle)).isChecked());
            root.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            StartTour.record(settings, screens.size() + 2);
            settings.getOnBackPressedDispatcher().onBackPressed();
            for (int i = 0; i < 100 && server.fyiKindOn(StandInServer.defaultUser(), "PM"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertFalse("the stand-in keeps price moves off", server.fyiKindOn(StandInServer.defaultUser(), "PM"));
            assertTrue("order fills stay on", server.fyiKindOn(StandInServer.defaultUser(), "FL"));
            SettingsActivity again = openSettings(main);
            View reopened = priceMovesRow(again);
            StartTour.record(again, screens.size() + 3);
            assertFalse("reopened, price moves show off", ((SwitchCompat) reopened.findViewById(R.id.row_toggle)).isChecked());
        } finally {
            server.stop();
        }
    }

    /** Opens the settings on their notifications page, as the notifications screen's settings action does. */
    static SettingsActivity openSettings(Activity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600); // the app drops a second start of a screen within half a second
        SettingsActivity.openSettings(main, SettingScreen.NOTIFICATION, null);
        return Robolectric.buildActivity(SettingsActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
    }

    /** The row of the price moves kind, once the kinds came from the stand-in. */
    static View priceMovesRow(Activity settings) throws Exception {
        List<View> row = new ArrayList<>();
        for (int i = 0; i < 100 && row.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            row = shown(settings, "Price moves");
        }
        assertEquals("the price moves row", 1, row.size());
        View root = row.get(0);
        while (root.getId() != R.id.row_root) {
            root = (View) root.getParent();
        }
        return root;
    }

    static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !text.equals(String.valueOf(((TextView) v).getText())));
        return found;
    }
}
