package atws.activity.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import androidx.recyclerview.widget.RecyclerView;
import backend.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The trade launcher's Calendar tool opens the calendar, which asks the session for the calendar's
 * link (the stand-in's link needs no SSO, and the calendar's own params don't turn SSO back on) and
 * loads the stand-in's calendar page with the app's parameters under its title. Its search picks
 * AAPL in the contract search, which hands it back, and the calendar loads AAPL's events
 * (its search route with the contract).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarWebAppTest {

    @Test
    public void calendarToolLoadsTheCalendarPage() throws Exception {
        StartTour.useWebView();
        // Port 0 lets the system pick a free port; the expected URLs are built from getPort() for
        // that reason.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // Lets the work queued by the login run on the main looper before the menu is used.
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // Opens the trade launcher through the nav menu's "TRADE" item, the same route a menu
            // tap takes.
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            idle(1500);
            GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
            View calendarTool = null;
            // Matches each toolbox cell's label against the Calendar string; if several match, the
            // last one is kept, and if none match the assert below fails.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (main.getString(R.string.CALENDAR).equals(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                    calendarTool = grid.getChildAt(i);
                }
            }
            assertNotNull("the toolbox offers the calendar", calendarTool);
            calendarTool.performClick();
            idle(300);
            // The click only records the intent; the calendar is built from it on the next lines.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(CalendarActivity.class.getName(), opened.getComponent().getClassName());
            Activity calendar = Robolectric.buildActivity(CalendarActivity.class, opened).setup().visible().get();
            WebView web = calendar.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(calendar, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/calendar?"));
            assertTrue(url, url.contains("acctId=" + StandInServer.accountOf(StandInServer.defaultUser())) && url.contains("lang=en"));
            ArrayList<View> title = new ArrayList<>();
            // findViewsWithText also collects hidden views with the same text, so the check asks
            // for one that is shown.
            calendar.getWindow().getDecorView().findViewsWithText(title, calendar.getString(R.string.CALENDAR), View.FIND_VIEWS_WITH_TEXT);
            assertTrue("its title", title.stream().anyMatch(View::isShown));

            // its search: the events of one contract, picked in the contract search
            ((CalendarActivity) calendar).getToolbar().getSearchView().performClick();
            idle(300);
            // The intent is kept so that the result delivered later matches this request.
            Intent searchIntent = shadowOf(calendar).getNextStartedActivityForResult().intent;
            // The search screen's class is taken from the intent, so the test follows whichever
            // screen the calendar asks for.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(Class.forName(searchIntent.getComponent().getClassName()).asSubclass(Activity.class), searchIntent);
            // Set before setup so the search screen sees the calendar as its caller when it sends
            // its result.
            shadowOf(started.get()).setCallingActivity(calendar.getComponentName());
            Activity search = started.setup().visible().get();
            idle(500);
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("AAPL");
            // Acts as the keyboard's search key on the field.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            // Polls for up to 60 s until the list is shown with at least two rows, because the
            // second row is the one picked.
            for (long end = System.currentTimeMillis() + 60_000; !(list.isShown() && list.getChildCount() > 1) && System.currentTimeMillis() < end; Thread.sleep(50)) {
                idle(100);
            }
            StartTour.record(search, screens.size() + 2);
            // If the second row shows a list of derivatives, its first entry is clicked instead of
            // the row itself.
            ViewGroup derivatives = list.getChildAt(1).findViewById(R.id.derivativesList);
            (derivatives != null && derivatives.isShown() ? derivatives.getChildAt(0) : list.getChildAt(1)).performClick();
            // The search finishes itself once the pick is handed back; this waits up to 60 s for
            // that.
            for (long end = System.currentTimeMillis() + 60_000; !search.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                idle(100);
            }
            assertEquals("the search hands the pick back", Activity.RESULT_OK, shadowOf(search).getResultCode());
            shadowOf(calendar).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            // Waits up to 30 s for a load whose URL differs from the first page's.
            for (long end = System.currentTimeMillis() + 30_000; shadowOf(web).getLastLoadedUrl().equals(url) && System.currentTimeMillis() < end; Thread.sleep(50)) {
                idle(100);
            }
            String events = shadowOf(web).getLastLoadedUrl();
            StartTour.record(calendar, screens.size() + 3);
            // The trailing & requires conid to be the first query parameter, with more parameters
            // after it.
            assertTrue(events, events.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/calendar/search?conid=265598&"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due within that
     * time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
