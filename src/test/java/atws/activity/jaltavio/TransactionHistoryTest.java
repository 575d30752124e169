package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.recurringinvesttment.RecurringInvestmentCreateActivity;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.util.ActivityRequestCodes;
import backend.StandInServer;

/**
 * An order typed into the order entry reaches the stand-in; the transaction history opened with no
 * mode (all that is available) offers its pages, and each one opens on a tap of its tab and is the one on
 * the screen under the screen's whole title (the empty recurring page says so); the orders page lists the order
 * with the value of its fill; a recurring investment created lists on its page, also when the history is
 * searched for its symbol.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone laid out as its picture (1080x1920): the pager's pages are drawn where it scrolled them
public class TransactionHistoryTest {

    @Test
    public void eachPageOfTheHistoryOpens() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("2");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();
            waitFor(() -> !server.ordersOf(user).isEmpty());
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (PostTradeTest)

            ActivityController<TransactionHistoryActivity> screen = Robolectric.buildActivity(TransactionHistoryActivity.class,
                    new TransactionHistoryIntentBuilder(null).toIntent(entry)).setup();
            TransactionHistoryActivity history = screen.get();
            screens.add(history);
            TransactionHistoryFragment host = (TransactionHistoryFragment) history.getMainFragment();
            List<TransactionHistoryPageType> pages = host.getPages();
            assertEquals(List.of(TransactionHistoryPageType.TRADES, TransactionHistoryPageType.ORDERS, TransactionHistoryPageType.RECURRING,
                    TransactionHistoryPageType.TRANSACTIONS, TransactionHistoryPageType.DIRECT_DEBITS, TransactionHistoryPageType.CHECK_HISTORY), pages);
            for (int i = 0; i < pages.size(); i++) {
                host.tabLayout.getTabAt(i).select(); // the user taps the page's tab
                int tab = i;
                waitFor(() -> host.viewPager.getCurrentItem() == tab && host.viewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE);
                Fragment page = host.getChildFragmentManager().findFragmentByTag("f" + host.pagerAdapter.getItemId(i));
                StartTour.record(history, screens.size() + 1 + i);
                assertFalse(pages.get(i) + " opened", page == null || page.getView() == null);
                TextView title = host.tabLayout.getTabAt(i).getCustomView().findViewById(android.R.id.text1);
                assertEquals(pages.get(i) + " tab's title on one line", 1, title.getLineCount());
                assertTrue(pages.get(i) + " on the screen", i == host.viewPager.getCurrentItem() && page.getView().getGlobalVisibleRect(new Rect()));
                TextView screenTitle = (TextView) history.getToolbar().getTitleView(); // the screen's title stays, whole, beside the toolbar's tools
                assertEquals(pages.get(i) + " title", history.getString(R.string.transactionHistoryAllAvailable), screenTitle.getText().toString());
                assertTrue(pages.get(i) + " title whole", screenTitle.getPaint().measureText(screenTitle.getText().toString()) <= screenTitle.getWidth());
                if (pages.get(i) == TransactionHistoryPageType.RECURRING) { // no recurring investment created yet: the page says so
                    ArrayList<View> empty = new ArrayList<>();
                    page.getView().findViewsWithText(empty, history.getString(R.string.NO_ITEMS_TO_DISPLAY), View.FIND_VIEWS_WITH_TEXT);
                    assertTrue("the empty recurring page says so", !empty.isEmpty() && empty.get(0).isShown());
                }
            }
            ArrayList<View> shown = new ArrayList<>();
            history.getWindow().getDecorView().findViewsWithText(shown, "At price:", View.FIND_VIEWS_WITH_TEXT); // the trade's row: "Bought 2.00 At price: 190.17"
            String fillPrice = ((TextView) shown.get(0)).getText().toString().replaceAll(".*At price:\\s*", "");
            String filledWith = history.getString(R.string.FILLED_WITH_VALUE, String.format(java.util.Locale.ROOT, "%.2f", 2 * Double.parseDouble(fillPrice)));
            host.viewPager.setCurrentItem(pages.indexOf(TransactionHistoryPageType.ORDERS), false);
            waitFor(() -> {
                shown.clear();
                history.getWindow().getDecorView().findViewsWithText(shown, "AAPL", View.FIND_VIEWS_WITH_TEXT);
                history.getWindow().getDecorView().findViewsWithText(shown, filledWith.replaceAll("[0-9.]+$", ""), View.FIND_VIEWS_WITH_TEXT);
                return shown.size() > 1 && sameValue(((TextView) shown.get(shown.size() - 1)).getText().toString(), filledWith);
            });
            assertFalse("the orders page lists the order", shown.isEmpty());
            assertTrue("the order's fill shows its value " + filledWith, sameValue(((TextView) shown.get(shown.size() - 1)).getText().toString(), filledWith));

            // Recurring: its Learn more opens the recurring investment page (RECURR_INV) signed on; there 250 typed for
            // AAPL and Monthly picked create one, which the Recurring page lists once the user is back
            host.viewPager.setCurrentItem(pages.indexOf(TransactionHistoryPageType.RECURRING), false);
            waitFor(() -> host.getRecurringInvestmentFragment().getView() != null);
            host.getRecurringInvestmentFragment().getView().findViewById(R.id.learn_more).performClick();
            Activity create = StartTour.followSsoPage(StartTour.waitForNextStart(history));
            screen.pause().stop();
            assertTrue(create.getClass().getName(), create instanceof RecurringInvestmentCreateActivity);
            String created = post(shadowOf((WebView) create.findViewById(R.id.tws_web_view)).getLastLoadedUrl(), "symbol=AAPL&amount=250&frequency=MONTHLY");
            assertTrue(created, created.contains("signed on as " + user) && created.contains("Created: 250 USD of AAPL, monthly."));
            create.finish();
            screen.restart().start().resume().postResume(); // back on the Recurring page
            // the list is asked again; its row shows the investment: AAPL, 250 USD monthly, scheduled
            View recurring = host.getRecurringInvestmentFragment().getView();
            waitFor(() -> recurring.findViewById(R.id.SYMBOL) != null && recurring.findViewById(R.id.SYMBOL).isShown());
            StartTour.record(history, "TransactionHistoryActivity-recurring", screens.size() + pages.size() + 1);
            TextView symbol = recurring.findViewById(R.id.SYMBOL);
            assertEquals("AAPL", symbol.getText().toString());
            assertEquals("the symbol on one line", 1, symbol.getLineCount());
            String instruction = ((TextView) recurring.findViewById(R.id.instruction)).getText().toString();
            assertTrue(instruction, instruction.contains("250") && instruction.contains("Monthly"));

            // the history searched for AAPL (the contract search's result): the Recurring page goes on listing its investment
            ListView list = recurring.findViewById(R.id.transactions_list);
            int listed = list.getAdapter().getCount();
            host.onActivityResultGuarded(ActivityRequestCodes.CONTRACT_SEARCH, Activity.RESULT_OK,
                    new Intent().putExtra("atws.selectcontract.local_search_text", "AAPL"));
            for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals("the AAPL investment listed after the search", listed, list.getAdapter().getCount());
        } finally {
            server.stop();
        }
    }

    /** The page's form posted as the page posts it: its reply. */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The same label and amount, however many trailing zeros the amount is written with. */
    private static boolean sameValue(String shown, String expected) {
        String label = expected.replaceAll("[0-9.]+$", "");
        return shown.startsWith(label) && shown.substring(label.length()).trim().matches("[0-9.]+")
                && Math.abs(Double.parseDouble(shown.substring(label.length()).trim()) - Double.parseDouble(expected.substring(label.length()).trim())) < 0.005;
    }
}
