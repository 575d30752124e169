package atws.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import atws.shared.fyi.BaseFyiListLogic;
import backend.StandInServer;

/**
 * After login, the notifications screen (opened with the intent the app builds for it) lists the
 * FYI notifications the back-end stand-in sent: each row shows the title the stand-in computed
 * from its market (a contract's move since the previous close); a notice tapped opens and is
 * marked read, at the stand-in too (it no longer stands in bold when the list comes again). The
 * third tab bears the brand's name; the Bulletins tab shows its empty state (no part of the app
 * delivers bulletins into its list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FyiListTest {

    @Test
    public void notificationsScreenListsTheServersNotifications() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useWebView(); // the Bulletins page shows its bulletins in a web view
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseFyiListLogic.createFyiIntent(screens.get(screens.size() - 1));
            Activity fyi = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < 100 && titles.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                titles = server.sentFyiTitles(StandInServer.defaultUser());
            }
            assertFalse("the stand-in sent notifications", titles.isEmpty());
            for (int i = 0; i < 150 && !allShown(fyi, titles); i++) { // the rows come after the reply; later under load
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            StartTour.record(fyi, screens.size() + 1);
            // the tabs: FYI, Bulletins and the pushed notices', titled with the brand (${companyName})
            com.google.android.material.tabs.TabLayout tabs = fyi.findViewById(R.id.tabs);
            assertEquals(fyi.getString(R.string.app_name), String.valueOf(tabs.getTabAt(2).getText()));
            for (String title : titles) {
                assertTrue("a row shows " + title, allShown(fyi, List.of(title)));
            }
            // opening a notice (a tap on its title) shows its text and, once the stand-in counts it read, not in bold
            String opened = titles.get(0);
            TextView title = titleView(fyi, opened);
            assertTrue("an unread notice stands in bold", title.getTypeface() != null && title.getTypeface().isBold());
            title.performClick();
            for (int i = 0; i < 600 && (title = titleView(fyi, opened)).getTypeface() != null && title.getTypeface().isBold(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the stand-in's reply to the opening lists the notices again
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartTour.record(fyi, screens.size() + 2);
            title = titleView(fyi, opened);
            assertFalse("the opened notice is read", title.getTypeface() != null && title.getTypeface().isBold());
            // the Bulletins tab (a tap on its title): the stand-in raises none, so the page says so
            View tab = titleView(fyi, fyi.getString(R.string.BULLETINS));
            while (!tab.isClickable()) {
                tab = (View) tab.getParent();
            }
            tab.performClick();
            ViewPager2 pager = fyi.findViewById(R.id.viewpager);
            pager.setCurrentItem(pager.getCurrentItem(), false); // the tap's page without the scroll, which Robolectric doesn't run through
            View none = null;
            for (int i = 0; i < 50 && (none == null || !none.isShown()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                none = fyi.findViewById(R.id.no_bulletin_text);
            }
            StartTour.record(fyi, screens.size() + 3);
            assertTrue("the Bulletins page shows its empty state", none != null && none.isShown());
            assertEquals(fyi.getString(R.string.NO_BULLETINS), ((TextView) none).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** Whether each title shows in one row. */
    public static boolean allShown(Activity screen, List<String> titles) {
        for (String title : titles) {
            ArrayList<View> found = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (found.size() != 1 || !found.get(0).isShown()) {
                return false;
            }
        }
        return true;
    }

    static TextView titleView(Activity screen, String title) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }
}
