/*
 * Logs into the IMPACT flavour, then taps the shown bell that find locates depth-first, building
 * the notifications screen from the captured intent. It first polls the StandInServer for the
 * titles it sent, then polls the screen until each one shows exactly once. Finally it asks the FYI
 * manager for the bulletins page and waits for that page's empty-state text. find and idle are
 * package-visible, so ImpactFyiSettingsTest reuses them.
 */
package atws.impact.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.nav.AppFacade;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.fyi.FyiListTest;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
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
 * The second flavour: after login the main screen's notification button opens the notifications
 * screen, which lists the FYI notifications the stand-in sent (titles it computed from its market).
 * The bulletins screen (the notifications screen on its Bulletins page, as the app opens it) shows
 * its empty state: the stand-in raises no bulletins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactNotificationsTest {

    @Test
    public void notificationButtonListsTheServersNotifications() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StartTour.useWebView(); // the Bulletins page shows its bulletins in a web view
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // The last screen the login started is taken as the main screen.
            Activity main = screens.get(screens.size() - 1);
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            View bell = find(main.getWindow().getDecorView());
            assertNotNull("the main screen's notification button", bell);
            bell.performClick();
            Intent intent = StartTour.waitForNextStart(main);
            assertEquals(ImpactNotificationActivity.class.getName(), intent.getComponent().getClassName());
            Activity fyi = Robolectric.buildActivity(ImpactNotificationActivity.class, intent).setup().visible().get();
            List<String> titles = new ArrayList<>();
            // Reads which titles the server sent, not what the screen shows, giving the expected
            // set; up to 100 polls.
            for (int i = 0; i < 100 && titles.isEmpty(); i++) {
                idle(100);
                Thread.sleep(50);
                titles = server.sentFyiTitles(StandInServer.defaultUser());
            }
            assertFalse("the stand-in sent notifications", titles.isEmpty());
            for (int i = 0; i < 150 && !FyiListTest.allShown(fyi, titles); i++) { // the rows come after the reply; later under load
                idle(100);
                Thread.sleep(100);
            }
            StartTour.record(fyi, screens.size() + 1);
            for (String title : titles) {
                ArrayList<View> found = new ArrayList<>();
                fyi.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
                // Substring matching means a title contained in another visible text would count
                // twice. For example, "AAPL" next to "AAPL up" finds two views and fails the
                // check.
                assertTrue("a row shows " + title, found.size() == 1 && found.get(0).isShown());
            }
            // The bulletins page is opened through the FYI manager directly, as the app opens it,
            // rather than by a tap.
            AppFacade.getFyiManager().openBulletinScreen(fyi, -1);
            Intent bulletinsIntent = StartTour.waitForNextStart(fyi);
            // Built as ImpactNotificationActivity again, the same class, now on its Bulletins
            // page.
            Activity bulletins = Robolectric.buildActivity(ImpactNotificationActivity.class, bulletinsIntent).setup().visible().get();
            View none = null;
            // The view is looked up again each round because it may not exist until the page
            // inflates. These rounds idle the looper only, with no real sleep.
            for (int i = 0; i < 50 && (none == null || !none.isShown()); i++) {
                idle(100);
                none = bulletins.findViewById(R.id.no_bulletin_text);
            }
            StartTour.record(bulletins, screens.size() + 2);
            assertTrue("the Bulletins page shows its empty state", none != null && none.isShown());
            // The empty state must show the NO_BULLETINS string resource, not just any text.
            assertEquals(bulletins.getString(R.string.NO_BULLETINS), ((TextView) none).getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first, parent before children: returns the first shown TwsNotificationButton, or null.
     * A hidden button is passed over and the search goes on into its children and the rest of the
     * tree.
     */
    static View find(View view) {
        if (view instanceof TwsNotificationButton && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
