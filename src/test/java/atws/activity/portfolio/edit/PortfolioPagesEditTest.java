/*
 * Drives the app in Robolectric against a StandInServer: it logs in, opens the portfolio's page
 * editor from its menu, reorders and hides pages, saves, and then checks the main screen's tabs
 * and position list. Robolectric does not switch activities by itself, so the test moves the main
 * activity through its lifecycle by hand. It pauses and stops the main activity before building
 * the editor from the recorded intent, and restarts, starts and resumes it once the editor
 * finishes. Between steps, idle advances the main looper in slices so that delayed posts get to
 * run. The static helpers read tab titles, look for a symbol in the shown list, and find the
 * container fragment in nested fragment managers.
 */
package atws.activity.portfolio.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import atws.StartTour;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.quotes.edit.WatchlistCreateRenameTest;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;

/**
 * The portfolio's menu item "Manage tabs" (on each page, the Balances page's too) opens the page editor with a row a page, each with its drag
 * handle, by which Orders is dragged last; the Trades row
 * ticked (hidden), back and Save: back on the main screen, the portfolio's tabs go on without Trades,
 * Orders last (and with the Portfolio page, whose visibility the editor doesn't change), whose table shows the
 * stand-in's positions again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortfolioPagesEditTest {

    @Test
    public void hiddenPageLeavesThePortfolioTabs() throws Exception {
        // The finally block stops this server on every path, including a failed assertion.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // logIn returns the screens it passed through; the last of them is the main screen.
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // Waits until the container exists and has built its menu items; without them the loop
            // below would find no Manage tabs action.
            StartTour.waitFor(() -> portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null && !portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems().isEmpty());
            PortfolioContainerFragment portfolio = portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            String trades = main.getString(R.string.TRADES);
            // The first field of the first position the server holds for the user; shows later
            // looks for it in the portfolio list.
            String symbol = server.positionsOf(StandInServer.defaultUser()).get(0)[0];
            StartTour.waitFor(() -> shows(main, symbol)); // the positions show before the editor
            // The tab list is the failure message, so a failure prints the tabs that were seen.
            assertTrue(tabs(portfolio).toString(), tabs(portfolio).contains(trades));
            // the Balances page's menu, whose page adds no item of its own, offers Manage tabs too
            portfolio.getTabLayout().getTabAt(tabs(portfolio).indexOf(main.getString(R.string.BALANCES))).select();
            // Lets the tab switch and the menu rebuild run before the items are read.
            idle(300);
            assertTrue("Manage tabs on the Balances page", portfolio.getMenuItems().stream().anyMatch(i -> PortfolioContainerFragment.isManageTabsContext((PageConfigContext) i)));
            portfolio.getTabLayout().getTabAt(0).select();
            idle(300);
            // The action calls startActivity, which Robolectric records instead of launching, so
            // the editor is built from that intent below.
            for (Object item : portfolio.getMenuItems()) {
                if (PortfolioContainerFragment.isManageTabsContext((PageConfigContext) item)) {
                    ((PageConfigContext) item).getAction().run();
                }
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(PortfolioPagesEditActivity.class.getName(), next.getComponent().getClassName());
            Instrumentation system = InstrumentationRegistry.getInstrumentation(); // the main screen goes behind the editor
            system.callActivityOnPause(main);
            system.callActivityOnStop(main);
            // While this is hidden, shows returns false, because isShown checks every ancestor up
            // to the decor view.
            main.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            // visible() attaches the editor's window so its rows get laid out; otherwise the
            // handle's width and visible rect below would be zero.
            PortfolioPagesEditActivity editor = Robolectric.buildActivity(PortfolioPagesEditActivity.class, next).setup().visible().get();
            idle(500);
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            // each row's drag handle shows whole at its end; a drag by it moves the row: Orders below Balances
            android.widget.ImageView handle = rows.getChildAt(1).findViewById(R.id.ImageButtonRearrange);
            android.graphics.Rect seen = new android.graphics.Rect();
            // A visible width equal to the full width means the handle is not clipped
            // horizontally; getGlobalVisibleRect is false when nothing shows.
            assertTrue("the whole handle shows", handle.getDrawable() != null && handle.getGlobalVisibleRect(seen) && seen.width() == handle.getWidth());
            // Drags the row at child index 2 down onto index 4 through touch events on its handle;
            // the check below reads the result from the adapter.
            WatchlistCreateRenameTest.drag(rows, 2, 4);
            List<String> order = new ArrayList<>();
            // The adapter's items are the editor's model, so the order is read there rather than
            // from child views that may not have been laid out again yet.
            for (Object row : editor.getAdapter().getItems()) {
                order.add(((app.portfolio.pageitems.PortfolioPageItem) row).getTitle());
            }
            // If Orders is missing, indexOf gives -1, and the check fails then too.
            assertEquals(order.toString(), order.indexOf(main.getString(R.string.ORDERS)), order.size() - 1);
            View tradesRow = null;
            // Only attached children are scanned, and the last match wins; a Trades row that is
            // not attached leaves tradesRow null.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.row_text);
                tradesRow = trades.contentEquals(text.getText()) ? rows.getChildAt(i) : tradesRow;
            }
            assertNotNull("a Trades row", tradesRow);
            // The click ticks the Trades row, which marks the page hidden.
            tradesRow.performClick();
            idle(300);
            // Picture numbers continue after the login screens.
            StartTour.record(editor, screens.size() + 1);
            // The toolbar's navigation button asks whether to save; the positive button of that
            // dialog saves.
            editor.getToolbar().getNavigationView().performClick();
            idle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(300);
            assertTrue("the editor closed", editor.isFinishing());
            // Restart and then start, the order in which the system brings back a stopped
            // activity.
            system.callActivityOnRestart(main); // and comes back
            system.callActivityOnStart(main);
            main.getWindow().getDecorView().setVisibility(View.VISIBLE);
            // resumed as the system does it: the activity, then its fragments (callActivityOnResume alone leaves them started)
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
            // All four conditions are awaited together, because the tab rebuild and the list
            // reload can land in separate looper passes.
            StartTour.waitFor(() -> !tabs(portfolio).contains(trades) && tabs(portfolio).contains(main.getString(R.string.PORTFOLIO))
                    && tabs(portfolio).indexOf(main.getString(R.string.ORDERS)) == tabs(portfolio).size() - 1 && shows(main, symbol));
            // The tip does not always appear; findViewById gives null when it is absent.
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message);
            if (tip != null) {
                tip.performClick(); // the one-time tip over the page tabs: the user taps it away
            }
            idle(100);
            StartTour.record(main, screens.size() + 2);
            // One snapshot, so the message and the checks see the same titles.
            List<String> shown = tabs(portfolio);
            assertTrue(shown.toString(), !shown.contains(trades) && shown.contains(main.getString(R.string.PORTFOLIO))
                    && shown.indexOf(main.getString(R.string.ORDERS)) == shown.size() - 1);
            assertTrue("a row of the position " + symbol + " after the editor", shows(main, symbol));
        } finally {
            server.stop();
        }
    }

    /**
     * True only when portfolio_list exists and is shown, and some view under it has text
     * containing symbol; the platform's text match ignores case.
     */
    static boolean shows(Activity main, String symbol) {
        View list = main.findViewById(R.id.portfolio_list);
        ArrayList<View> rows = new ArrayList<>();
        if (list != null && list.isShown()) {
            list.findViewsWithText(rows, symbol, View.FIND_VIEWS_WITH_TEXT);
        }
        return !rows.isEmpty();
    }

    /**
     * Titles in tab order; a tab without text gives "null" through String.valueOf.
     */
    static List<String> tabs(PortfolioContainerFragment portfolio) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = portfolio.getTabLayout();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * Depth-first search: a fragment that is the container is returned, otherwise its child
     * fragments are searched; null when no fragment matches.
     */
    public static PortfolioContainerFragment portfolio(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            PortfolioContainerFragment p = f instanceof PortfolioContainerFragment ? (PortfolioContainerFragment) f : portfolio(f.getChildFragmentManager().getFragments());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Runs until ms of wall time have passed. Each pass moves the main looper's clock 100 ms and
     * then sleeps 20 ms, so looper time runs ahead of real time: idle(300) makes about fifteen
     * passes. With ms at 0 or less, no pass runs.
     */
    public static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
