package atws.activity.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.edit.PortfolioPagesEditTest;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;

/**
 * An order typed into the order entry fills at the stand-in; the portfolio's Trades page, open
 * meanwhile, lists its execution; the orders screen's Trades page then
 * lists its execution with the quantity typed and the stand-in's fill price, and a tap on the row
 * opens the trade's details, whose rows show that size, price and the contract's exchange.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradesTest {

    @Test
    public void filledOrderIsListedOnTheTradesPage() throws Exception {
        // Started before the try so that the finally block can stop it whichever assertion fails.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1); // the portfolio's Trades page, open while the order fills, lists it too
            StartTour.openTab(main, R.string.PORTFOLIO);
            // A supplier rather than a value, so each poll looks the fragment up again among the
            // manager's current fragments; it can be null until the portfolio tab has attached it.
            java.util.function.Supplier<PortfolioContainerFragment> portfolio = () -> PortfolioPagesEditTest.portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            // its tabs tapped once the pager is laid out, as the user sees it: a tab selected before that
            // smooth-scrolls a pager with no pages yet, which stops at once and leaves the pager settling
            StartTour.waitFor(() -> portfolio.get() != null && portfolio.get().getTabLayout() != null && portfolio.get().viewPager.isLaidOut());
            TabLayout tabs = portfolio.get().getTabLayout();
            // Each poll selects only a Trades tab the pager is not already on, so it never
            // reselects a settled tab. For example, with Trades at index 2 and the pager on page
            // 0, tab 2 is selected; a later poll finds page 2 current and the pager idle, and
            // returns true.
            StartTour.waitFor(() -> { // the Trades tab tapped (again, if the pages that load after it moved it)
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    if (main.getString(R.string.TRADES).contentEquals(tabs.getTabAt(i).getText()) && portfolio.get().viewPager.getCurrentItem() != i) {
                        tabs.getTabAt(i).select();
                    }
                }
                return main.getString(R.string.TRADES).contentEquals(tabs.getTabAt(portfolio.get().viewPager.getCurrentItem()).getText())
                        && portfolio.get().viewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE;
            });
            // Contract id 265598, exchange NASDAQ and stock type make the selected contract AAPL;
            // the 'B' order side makes it a buy.
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            // Only once the order holder reports its rules loaded is the quantity typed and the
            // order submitted.
            waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("3");
            // The done action commits the typed value as the keyboard's done key would.
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();
            waitFor(() -> !server.ordersOf(user).isEmpty() && "Filled".equals(server.ordersOf(user).get(0)[5]));
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (PostTradeTest)
            StartTour.waitFor(() -> main.findViewById(R.id.trades_list) != null && main.findViewById(R.id.trades_list).isShown() && shows(main.findViewById(R.id.trades_list), "AAPL"));
            StartTour.record(main, screens.size() + 1);
            assertTrue("the portfolio's Trades page lists AAPL", shows(main.findViewById(R.id.trades_list), "AAPL"));

            // The intent is built from the order entry screen, and the next line relies on follow
            // having appended the history screen last.
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES).toIntent(entry), screens);
            TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
            TradesFragment trades = (TradesFragment) ((TransactionHistoryFragment) history.getMainFragment()).getTradesFragment();
            waitFor(() -> trades.adapter != null && trades.adapter.getCount() > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartTour.record(history, screens.size() + 1);
            TradesTableRow row = null;
            int at = -1;
            // The loop keeps the last row with a non-null trade and its position, so rows without
            // a trade are passed over. With rows [no trade, trade, trade], at ends as 2.
            for (int i = 0; i < trades.adapter.getCount(); i++) {
                TradesTableRow r = (TradesTableRow) trades.adapter.getItem(i);
                if (r != null && r.getTrade() != null) {
                    row = r;
                    at = i;
                }
            }
            assertNotNull("a trade row", row);
            assertEquals("AAPL", row.getPayload());
            // The typed 3 arrives as the notes text, so it is parsed and compared as 3.0 with a
            // delta of 0.
            assertEquals(3, Double.parseDouble(row.getTrade().getNotes()), 0); // the quantity column's field
            String price = row.getTrade().getBookId(); // the price column's field: the stand-in's fill price
            // The quantity is looked for as drawn, "3.00", and the price as the raw string read
            // from the trade's field above.
            for (String shown : new String[] {"AAPL", "Bought", "3.00", price}) { // the row's drawn cells
                java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
                trades.adapter.listView.findViewsWithText(views, shown, android.view.View.FIND_VIEWS_WITH_TEXT);
                assertFalse(shown + " drawn", views.isEmpty());
            }
            // The click handler is called directly with the found position; the parent and view
            // are null and the id is 0.
            trades.onItemClick(null, null, at, 0);
            Intent details = StartTour.waitForNextStart(history);
            assertEquals(TradeDetailsActivity.class.getName(), details.getComponent().getClassName());
            StartTour.follow(details, screens);
            Activity shownDetails = screens.get(screens.size() - 1);
            StartTour.record(shownDetails, screens.size() + 1);
            assertEquals("3", detailsRow(shownDetails, R.string.SIZE));
            assertTrue(detailsRow(shownDetails, R.string.PRICE).contains(price));
            assertEquals("NASDAQ", detailsRow(shownDetails, R.string.EXCHANGE));
            TradeDetailsActivity.TradeDetailsAdapter adapter = ((TradeDetailsActivity) shownDetails).adapter; // a row recycled after setColumns binds the new columns
            android.view.View old = adapter.getView(0, null, shownDetails.findViewById(R.id.trade_list));
            boolean[] built = {false};
            // The subclass over an empty name array only flags whether createCell runs. Passing
            // the row built before setColumns as the recycled view shows whether the new columns'
            // renderers are built for it.
            adapter.setColumns(new ContractClarificationTable(new String[0]) {
                @Override public atws.shared.ui.table.ColumnRenderer createCell(android.view.View view) { built[0] = true; return super.createCell(view); }
            });
            adapter.getView(0, old, shownDetails.findViewById(R.id.trade_list));
            assertTrue("new columns' renderers built", built[0]);
        } finally {
            server.stop();
        }
    }

    /**
     * Android's findViewsWithText matches any descendant whose text contains the given text,
     * ignoring case, so a cell such as "AAPL 100" counts as showing "AAPL".
     */
    private static boolean shows(android.view.View list, String text) {
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        list.findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    /** The value that the details' row of this name shows. */
    private static String detailsRow(Activity details, int name) {
        android.widget.ListView rows = details.findViewById(R.id.trade_list);
        // Only child rows the list currently holds are scanned, so a row not laid out yields null.
        // Labels must equal the resource string exactly.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView label = rows.getChildAt(i).findViewById(R.id.name);
            if (label != null && details.getString(name).contentEquals(label.getText())) {
                return ((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Each round idles 100 ms of looper time and then sleeps 50 ms of real time. After 60 real
     * seconds it returns without failing, leaving the caller's next assertion to report the unmet
     * condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
