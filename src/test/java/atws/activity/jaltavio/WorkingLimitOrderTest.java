/*
 * Places a buy limit order for AAPL at a price far below the market and checks that it stays
 * working. The test logs in, then opens the order ticket from the last screen reached. It picks
 * LIMIT, types the quantity and price, submits, and then opens the orders page. It checks the
 * server's record of the order and the first row of the orders list. The static helpers for
 * typing, picking from a dialog and polling are public or package-visible for use by other tests.
 */
package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import orders.OrderTypeSpec;

/**
 * A limit order picked on the ticket's order-type row (from the rules' order types) at a price
 * below the market stays working in the stand-in's book, and the orders list shows it as a limit
 * order at that price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkingLimitOrderTest {

    @Test
    public void limitOrderPickedOnTheTicketStaysWorking() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            // Half of the first value of the server's price range for AAPL, rounded down to a
            // whole number: 175.3 gives 87.65, then 87.0. That price is later typed as "87.0" and
            // expected in the list as "87.00".
            double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
            TransactionHistoryActivity history = placeWorkingOrder(server, user, screens, low);
            assertEquals("BUY 5 AAPL Submitted", book(server, user));
            ListView list = ordersList(history);
            // Only the text before the first " DAY" is compared, so the rest of the row after the
            // price is not checked.
            assertEquals("BUY 5 LMT @ " + px(low), rowText(list).substring(0, rowText(list).indexOf(" DAY")));
            StartTour.record(history, screens.size() + 1);
        } finally {
            server.stop();
        }
    }

    /**
     * From the logged-in main screen: the ticket for AAPL, LIMIT picked, quantity 5 and the price typed,
     * submitted; then the orders list, once it shows the order.
     */
    public static TransactionHistoryActivity placeWorkingOrder(StandInServer server, String user, List<Activity> screens, double low) throws Exception {
        // The ticket is launched from the last screen reached, for the contract given here and the
        // side 'B'; book() then expects "BUY".
        Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
        OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        // The order types that pick() lists come from the loaded rules, so clicking the order-type
        // row has to wait until they are loaded.
        waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
        entry.findViewById(R.id.orderTypeContainer).performClick();
        pick("LIMIT");
        type(entry, R.id.quantityUnit, "5");
        type(entry, R.id.algoPricePreset, Double.toString(low));
        StartTour.record(entry, screens.size() + 1);
        entry.findViewById(R.id.submit_button).performClick();
        // At least one order at the server is needed before book() reads element 0 of the user's
        // orders.
        waitFor(() -> !server.ordersOf(user).isEmpty());
        StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (PostTradeTest)

        // follow adds the orders page to screens, so the last screen is then the history activity
        // that is cast below.
        StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens, StartTour.OPEN_MS);
        TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
        ListView list = ordersList(history);
        // rowText reads row 0 only, so the list must hold exactly the one order placed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        StartTour.record(history, screens.size());
        return history;
    }

    static ListView ordersList(TransactionHistoryActivity history) {
        return ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView();
    }

    /**
     * Fields 2 to 5 of the user's first order, joined by spaces. The regex drops a trailing ".0"
     * from the quantity, so "5.0" becomes "5" while "5.5" stays.
     */
    public static String book(StandInServer server, String user) {
        String[] o = server.ordersOf(user).get(0);
        return o[2] + " " + o[3].replaceAll("\\.0+$", "") + " " + o[4] + " " + o[5];
    }

    /**
     * Locale.ROOT keeps the decimal point a '.' on any default locale: 87.0 gives "87.00".
     */
    static String px(double price) {
        return String.format(java.util.Locale.ROOT, "%.2f", price);
    }

    static String rowText(ListView list) {
        // A fresh view for position 0 is built with no view to reuse, so the row's text is read
        // from the adapter rather than from what is on screen.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.text_description)).getText().toString();
    }

    public static void type(Activity screen, int id, String text) {
        // The field takes focus and receives the Done action after its text is set, as happens
        // when a user types and confirms on the keyboard.
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Picks the order type of the code given in the drop-down's list dialog. */
    public static void pick(String text) throws InterruptedException {
        // The list dialog opens after the row click, so this waits for the latest dialog to be an
        // AlertDialog. Each item is cast to OrderTypeSpec and matched on its order type's code,
        // and the first match is clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(((OrderTypeSpec) items.getAdapter().getItem(i)).getOrderType().getCode())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // No code matched, so the error message lists every item's string form to show what was
        // offered.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            all.append(' ').append(items.getAdapter().getItem(i));
        }
        throw new AssertionError("no " + text + " among" + all);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds and runs 100 ms of main-looper tasks between
        // checks. When time runs out it returns without failing, and the caller's next step
        // reports the failure.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
