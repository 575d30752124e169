/*
 * Takes an IMPACT order through to its trade details under Robolectric against a StandInServer.
 * The order entry is built from the intent BaseOrderEditFragment creates for an AAPL contract on
 * NASDAQ. Quantity 4 is entered, preview and submit are clicked, and the test waits until the
 * server reports the user's first order as Filled. It then opens the trades page of the
 * transaction history, clicks the last row that carries a trade, and reads the details screen
 * through row, which walks the view tree for the value beside a label. The private waitFor polls
 * the main looper with a sixty-second limit.
 */
package atws.impact.transactionhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.base.FragmentHostActivity;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.ImpactOrderEditFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.AppType;

/**
 * The second flavour: an order of 4 AAPL submitted from its order entry fills at the stand-in; the
 * trades page of its transaction history lists the fill, and a tap on the row opens the trade's
 * details, whose rows show the stand-in's fill price and the contract's exchange.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactTradeDetailsTest {

    @Test
    public void filledOrderOpensItsTradeDetails() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            // The last screen of the login tour serves as the context for building the order entry
            // intent.
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            ImpactOrderEditActivity entry = (ImpactOrderEditActivity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ImpactOrderEditFragment form = (ImpactOrderEditFragment) entry.findOrderEditFragment();
            // Waits for the order holder's rules before any input is given to the form.
            waitFor(() -> form.getOrderHolder().isRulesLoaded());
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            // Focus, text and the Done editor action together imitate typing the quantity and
            // confirming it on the keyboard.
            quantity.requestFocus();
            quantity.setText("4");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.oe_preview_button).performClick();
            // The preview opens as a bottom sheet, found by its tag in the form's parent fragment
            // manager.
            waitFor(() -> form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment") != null);
            View submit = ((OrderPreviewBottomSheetDialogFragment) form.getParentFragmentManager()
                    .findFragmentByTag("OrderPreviewBottomSheetDialogFragment")).getView().findViewById(R.id.submitOrder);
            // The click waits until the preview's submit button is visible.
            waitFor(() -> submit.getVisibility() == View.VISIBLE);
            submit.performClick();
            // Compares index 5 of the server's order record to "Filled", and only for the user's
            // first order.
            waitFor(() -> !server.ordersOf(user).isEmpty() && "Filled".equals(server.ordersOf(user).get(0)[5]));
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (ImpactOrderSubmitTest follows it)

            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES).toIntent(entry), screens, StartTour.OPEN_MS);
            // The history screen is read as the last entry of screens after follow.
            FragmentHostActivity history = (FragmentHostActivity) screens.get(screens.size() - 1);
            TradesFragment trades = (TradesFragment) ((ImpactTransactionHistoryFragment) history.getMainFragment()).getTradesFragment();
            waitFor(() -> trades.adapter != null && trades.adapter.getCount() > 0);
            StartTour.record(history, screens.size());
            // Scans every row and keeps the last index whose item is a TradesTableRow with a
            // trade; -1 means none was found.
            int at = -1;
            for (int i = 0; i < trades.adapter.getCount(); i++) {
                Object r = trades.adapter.getItem(i);
                at = r instanceof TradesTableRow && ((TradesTableRow) r).getTrade() != null ? i : at;
            }
            assertTrue("a trade row", at >= 0);
            String price = ((TradesTableRow) trades.adapter.getItem(at)).getTrade().getBookId(); // the stand-in's fill price
            // Calls the list callback directly, with null views and the position found above.
            trades.onItemClick(null, null, at, 0);
            Intent open = StartTour.waitForNextStart(history);
            assertEquals(ImpactTradeDetailsActivity.class.getName(), open.getComponent().getClassName());
            StartTour.follow(open, screens, StartTour.OPEN_MS);
            Activity details = screens.get(screens.size() - 1);
            // Waits until the average price row contains the price; String.valueOf turns a missing
            // row into the text "null", which keeps the wait going.
            waitFor(() -> String.valueOf(row(details.getWindow().getDecorView(), details.getString(R.string.AVG_PX_LABEL_LONG))).contains(price)); // the trade's rows
            StartTour.record(details, screens.size() + 1);
            assertNotNull("the average price row", row(details.getWindow().getDecorView(), details.getString(R.string.AVG_PX_LABEL_LONG)));
            assertTrue(row(details.getWindow().getDecorView(), details.getString(R.string.AVG_PX_LABEL_LONG)).contains(price));
            // The exchange row must equal the exchange given in the order's contract.
            assertEquals("NASDAQ", row(details.getWindow().getDecorView(), details.getString(R.string.EXCHANGE)));
        } finally {
            server.stop();
        }
    }

    /** The value shown beside the row name, in the details' row layout. */
    public static String row(View v, String name) {
        // A view matches when its name child equals the label and it also has a value child.
        // findViewById also searches descendants, so an outer container holding one matching pair
        // returns that pair's value before the walk goes deeper.
        TextView label = v.findViewById(R.id.name);
        if (label != null && name.contentEquals(label.getText()) && v.findViewById(R.id.value) != null) {
            return ((TextView) v.findViewById(R.id.value)).getText().toString();
        }
        // Otherwise the children are searched depth first in index order; null means no row has
        // that label.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String found = row(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round gives 100 ms of looper time and 50 ms of real sleep, and the loop returns
        // without failing after 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
