/*
 * Logs in with the classic drawer switched on in the shared preferences and opens the drawer. It
 * lays the window out at a fixed phone size, finds the drawer's own Trade row and clicks it to
 * open that section. It then follows Options into the contract search, types AAPL and picks the
 * first type-ahead match. Last, it checks that the chain screen opened for AAPL's contract. The
 * helper shown collects the visible views in the window that hold a given text.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.NavMenuBuilder;
import atws.activity.selectcontract.QueryContractActivity;
import org.robolectric.RuntimeEnvironment;
import atws.StartTour;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.app.R;
import backend.StandInServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main menu's Options action, in the classic menu drawer (a login of its own: OptionChainTest's stays logged in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionChainMenuTest {

    /**
     * The classic menu drawer (Settings, Display, "Show legacy menu": SHOW_LEGACY_MENU) from the start: its Trade section
     * shows Options, which opens the option chain's contract search; AAPL typed and picked there opens AAPL's chain.
     */
    @Test
    public void classicDrawersTradeOptionsOpensTheChainOfThePickedUnderlying() throws Exception {
        // The server is stopped in the finally block, even when an assertion fails.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // The preference is committed synchronously before logIn, so the main screen builds
            // the classic drawer from the start.
            RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit().putBoolean("SHOW_LEGACY_MENU", true).commit();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            BaseNavMenu menu = main.getDrawerMenu();
            assertTrue("the classic drawer", menu instanceof NavMenuBuilder);
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            // Idling the main looper lets the drawer open; after that, up to 30 more steps of 100
            // ms (3 s at most) wait for a shown Trade text.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            for (int i = 0; i < 30 && shown(main, main.getString(R.string.TRADE_NOUN)).isEmpty(); i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View decor = main.getWindow().getDecorView(); // laid out as a phone screen, as the pictures are: the section rows below the drawer's items
            // The decor view is given a real 1080 by 1920 size; the recycler's relayout below
            // reuses the width and height it gets here.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            View trade = null;
            for (View found : shown(main, main.getString(R.string.TRADE_NOUN))) { // the drawer's section row, not another "Trade"
                // findViewsWithText matches any text that contains the word, ignoring case, so
                // only exact matches are kept.
                if (!main.getString(R.string.TRADE_NOUN).equals(((TextView) found).getText().toString())) {
                    continue; // e.g. "Trade worldwide"
                }
                View row = found;
                // The climb stops at the direct child of the drawer's recycler, the row that takes
                // the click; the first such row is kept.
                while (row.getParent() instanceof View && row.getParent() != menu.recyclerView) {
                    row = (View) row.getParent();
                }
                if (row.getParent() == menu.recyclerView && trade == null) {
                    trade = row;
                }
            }
            trade.performClick();
            RecyclerView rows = menu.recyclerView; // lays the drawer's rows out: the Trade section open shows its actions
            // Measuring again at the current size makes the recycler lay out the rows the open
            // section adds, before they are searched.
            rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
            rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            // The Options text itself may carry no listener, so the climb goes up to the first
            // ancestor that has one.
            View options = shown(main, main.getString(R.string.OPTIONS)).get(0);
            while (!options.hasOnClickListeners()) {
                options = (View) options.getParent();
            }
            options.performClick();
            Intent searchIntent = StartTour.waitForNextStart(main);
            assertEquals(main.getString(R.string.MULTI_SELECTION_TITLE), searchIntent.getStringExtra("atws.selectcontract.title"));
            Activity search = Robolectric.buildActivity(QueryContractActivity.class, searchIntent).setup().visible().get();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("AAPL");
            View typeAhead = search.findViewById(R.id.type_ahead_pager);
            // A match has arrived once a company name is shown inside the type-ahead pager.
            ContractDetailsTest.waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            StartTour.record(search, screens.size() + 2);
            ContractDetailsTest.waitFor(() -> typeAhead.findViewById(R.id.company_name) != null); // a later reply may redraw the matches
            ((View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            Intent opened = StartTour.waitForNextStart(search);
            assertEquals(WebAppComboActivity.class.getName(), opened.getComponent().getClassName());
            WebAppComboActivity chain = Robolectric.buildActivity(WebAppComboActivity.class, opened).setup().visible().get();
            StartTour.record(chain, screens.size() + 3);
            assertEquals("AAPL", ((TextView) chain.findViewById(R.id.symbol)).getText().toString());
            // The chain's start parameters must name AAPL's conidEx, the same id this test's
            // records use for AAPL.
            assertEquals("265598@NASDAQ", WebAppComboFragment.getStartParams(opened.getExtras()).getUnderlyingContract().getConidEx());
        } finally {
            server.stop();
        }
    }

    /**
     * The search covers the whole window, drawer included, and drops hidden views. An empty result
     * is what the wait loop tests for, while get(0) on an empty list throws.
     */
    private static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return found;
    }
}
