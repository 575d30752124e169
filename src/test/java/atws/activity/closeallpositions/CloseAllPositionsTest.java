package atws.activity.closeallpositions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.base3.BaseOrderRow;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;

/**
 * The portfolio menu's Close positions opens the close-all form; its confirm previews the closing
 * orders of the stand-in's positions (the dialog lists each: side, quantity, symbol), and
 * confirming that sends them: the stand-in's book is flat, and the orders list shows the closing orders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloseAllPositionsTest {

    @Test
    public void confirmingClosesTheAccountsPositions() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // The fragment lookup is repeated inside the condition because the portfolio fragment
            // and its menu items can appear after the tab opens.
            StartTour.waitFor(() -> portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null && portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems().stream()
                    .anyMatch(item -> main.getString(R.string.CLOSE_POSITIONS).equals(((PageConfigContext) item).getTitle()) && ((PageConfigContext) item).isEnabled()));
            // Read before closing. Each entry is used as p[0] = symbol and p[1] = signed quantity.
            List<String[]> held = server.positionsOf(user);
            PageConfigContext closeAll = null;
            // If more than one item has the Close positions title, the last one is kept.
            for (Object item : portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems()) {
                if (main.getString(R.string.CLOSE_POSITIONS).equals(((PageConfigContext) item).getTitle())) {
                    closeAll = (PageConfigContext) item;
                }
            }
            assertTrue("the portfolio menu offers close positions", closeAll != null && closeAll.isEnabled());
            // Runs the menu item's action directly, as a tap on it would.
            closeAll.getAction().run();
            Intent next = StartTour.waitForNextStart(main);
            // Builds each intermediate screen the app starts, so that it can make its own start,
            // until the close-all intent appears.
            while (next != null && !CloseAllPositionsActivity.class.getName().equals(next.getComponent().getClassName())) {
                // the main screen that runs the parked start opens it
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                next = StartTour.waitForNextStart(main);
            }
            CloseAllPositionsActivity close = Robolectric.buildActivity(CloseAllPositionsActivity.class, next).setup().get();
            StartTour.record(close, screens.size() + 1);
            close.findViewById(R.id.cap_confirm).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); // dialog 110
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Runs the queued work so that the dialog's message is in place before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder closing = new StringBuilder();
            // A negative quantity (a short) closes with BUY of its absolute value, and a positive
            // one with SELL. For example ["AAPL","100"] and ["IBM","-5"] give "SELL 100 AAPL, BUY
            // 5 IBM", in the order the server lists them.
            for (String[] p : held) {
                closing.append(closing.length() == 0 ? "" : ", ").append(p[1].startsWith("-") ? "BUY " + p[1].substring(1) : "SELL " + p[1]).append(' ').append(p[0]);
            }
            assertEquals("Close positions: " + closing, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // waitFor does not report a timeout, so the next line asserts the result.
            waitFor(() -> server.positionsOf(user).isEmpty());
            assertTrue("the stand-in's book is flat", server.positionsOf(user).isEmpty());
            // the orders list shows the closing orders, filled
            TransactionHistoryActivity history = Robolectric.buildActivity(TransactionHistoryActivity.class,
                    new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(main)).setup().get();
            ListView list = ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView();
            // Expects exactly one filled closing order for each position held before the confirm.
            waitFor(() -> filled(list) == held.size());
            assertEquals(held.size(), filled(list));
            StartTour.record(history, screens.size() + 2);
        } finally {
            server.stop();
        }
    }

    /** The rows of filled orders in the orders list. */
    static int filled(ListView list) {
        // Rows that are not order rows, have no order or have any other status add 0; an empty
        // adapter gives 0.
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // The status must equal "Filled" exactly, case included.
            n += row instanceof BaseOrderRow && ((BaseOrderRow) row).getOrder() != null && "Filled".equals(((BaseOrderRow) row).getOrder().getOrderStatus()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Depth-first search of the given fragments and their child fragments; returns the first
     * portfolio fragment found, or null if there is none.
     */
    static PortfolioContainerFragment portfolio(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            PortfolioContainerFragment p = f instanceof PortfolioContainerFragment ? (PortfolioContainerFragment) f : portfolio(f.getChildFragmentManager().getFragments());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Polls for up to 60 s, moving the main looper 100 ms at a time; it returns nothing, so
     * callers check the condition themselves.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
