package atws.activity.navmenu.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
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
 * The main menu's Help and feedback item opens its screen, which lists the help links that the
 * stand-in gave for the help kind; tapping one opens that link's page in the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAndFeedbackTest {

    @Test
    public void helpListsTheServersLinksAndOpensOne() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // Runs a simulated second of the main looper's queued work before the menu is used.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("HELP_AND_FEEDBACK"));
            Intent open = StartTour.waitForNextStart(main);
            // The class comes from the intent's component name, so whatever activity the menu
            // chose is built; asSubclass fails if that class is not an Activity.
            Activity help = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                    .setup().visible().get();
            List<View> entry = new ArrayList<>();
            // At most 300 rounds, each 100 ms of looper time plus 50 ms of real sleep (about 15
            // seconds of wall time); if nothing matches, the size check below fails with 0.
            for (int i = 0; i < 300 && entry.isEmpty(); i++) { // the links come from the stand-in
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                entry = shown(help, "Help feedback");
            }
            StartTour.record(help, screens.size() + 1);
            assertEquals("one help entry", 1, entry.size());
            View row = entry.get(0);
            // Climbs from the matched label to the row that the RecyclerView holds, so the click
            // reaches the row rather than the label inside it.
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            Intent page = StartTour.waitForNextStart(help);
            assertNotNull("the entry opens its page", page);
            // the app's own web page, with the link's address
            String url = ((atws.shared.web.WebAppParams) page.getParcelableExtra("atws.activity.webapp.url.data")).getBaseUrl();
            assertEquals("http://127.0.0.1:" + server.getPort() + "/webapp/help_feedback", url);
        } finally {
            server.stop();
        }
    }

    /**
     * Matches are views whose text contains the given text, ignoring case. Views that are not
     * shown are then removed, so for a view that is hidden, or sits under a hidden parent, the
     * result is empty.
     */
    static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return found;
    }
}
