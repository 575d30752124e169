/*
 * Logs in against StandInServer and navigates the main screen's menu to the transaction history.
 * It runs the history's Manage tabs action and drives ManageItemsActivity by hand to untick
 * Orders. It then replays the pause and resume steps between the two activities through
 * Instrumentation, because Robolectric does not run them here. Finally it checks the history's
 * pager keeps Trades but no longer has an Orders page; find walks nested fragment managers to
 * reach the history fragment.
 */
package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.portfolio.edit.PortfolioPagesEditTest;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.ui.manageitems.ManageItemsActivity;
import backend.StandInServer;

/**
 * The menu's order management (the transaction history) offers "Manage tabs": the manage items
 * screen lists its pages, Orders is unticked, and back on the history its tabs go on without Orders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageTransactionTabsTest {

    @Test
    public void untickedPageLeavesTheHistory() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            // The nav menu is set up asynchronously after login; calling handleNavTarget before it
            // exists would throw.
            StartTour.waitFor(() -> main.getCurrentNavMenu() != null);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRANSACTION_HISTORY"));
            PortfolioPagesEditTest.idle(3000);
            TransactionHistoryFragment history = find(main.getSupportFragmentManager().getFragments());
            assertNotNull("the order management", history);
            StartTour.record(main, screens.size() + 1);
            // Orders must be present before the change, so its absence at the end proves the
            // untick removed it.
            assertTrue(history.getPages().toString(), history.getPages().contains(TransactionHistoryPageType.ORDERS));
            // The item is matched by its localized title and its action run directly instead of
            // tapping a menu entry; every matching item runs.
            for (PageConfigContext item : history.getMenuItems()) {
                if (main.getString(R.string.MANAGE_TABS).equals(item.getTitle())) {
                    item.getAction().run();
                }
            }
            Intent open = StartTour.waitForNextStart(main);
            assertEquals(ManageItemsActivity.class.getName(), open.getComponent().getClassName());
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            // Pausing main before building the manage screen gives the later callActivityOnResume
            // a real pause-to-resume transition.
            system.callActivityOnPause(main);
            ManageItemsActivity manage = Robolectric.buildActivity(ManageItemsActivity.class, open).setup().visible().get();
            PortfolioPagesEditTest.idle(500);
            StartTour.record(manage, screens.size() + 2);
            RecyclerView rows = manage.findViewById(R.id.rvList);
            String orders = main.getString(R.string.ORDERS);
            View ordersRow = null;
            // Only laid-out children are scanned, so the Orders row must be on screen; if several
            // match, the last one wins.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.row_text);
                ordersRow = text != null && rows.getChildAt(i).findViewById(R.id.check_id) != null && orders.contentEquals(text.getText()) ? rows.getChildAt(i) : ordersRow;
            }
            assertNotNull("an Orders row", ordersRow);
            ordersRow.findViewById(R.id.check_id).performClick();
            PortfolioPagesEditTest.idle(300);
            StartTour.record(manage, screens.size() + 3);
            // Leaving through back is what closes the manage screen, checked by isFinishing below.
            manage.onBackPressed();
            PortfolioPagesEditTest.idle(300);
            assertTrue("the manage screen closed", manage.isFinishing());
            // Hands control back in system order: manage pauses, then main resumes.
            system.callActivityOnPause(manage);
            system.callActivityOnResume(main);
            // onPostResume is protected in Activity, so reflection is needed; callActivityOnResume
            // alone does not reach it.
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            PortfolioPagesEditTest.idle(2000);
            StartTour.record(main, screens.size() + 4);
            List<String> tabs = new ArrayList<>();
            // Reads the tabs straight from the pager adapter and compares their titles with the
            // localized strings.
            for (int i = 0; i < history.pagerAdapter.getItemCount(); i++) {
                tabs.add(history.pagerAdapter.getPageType(i).title());
            }
            assertTrue(tabs.toString(), !tabs.contains(orders) && tabs.contains(main.getString(R.string.TRADES)));
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first: each fragment's child fragments are searched before its next sibling, and the
     * first match in that order is returned; null for an empty list or no match.
     */
    static TransactionHistoryFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            TransactionHistoryFragment h = f instanceof TransactionHistoryFragment ? (TransactionHistoryFragment) f : find(f.getChildFragmentManager().getFragments());
            if (h != null) {
                return h;
            }
        }
        return null;
    }
}
