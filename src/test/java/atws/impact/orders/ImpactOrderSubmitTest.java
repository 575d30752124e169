package atws.impact.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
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
import atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.AppType;

/**
 * The impact flavour's order entry, opened for a contract with the intent the app builds for it:
 * a quantity typed into its form (its quantity row shown, no forecast trader button for a stock, its price panel
 * showing the contract's last and bid prices) and the preview button pressed open the preview sheet, whose
 * submit button shows once the back-end stand-in answered the preview (q); the order submitted
 * from it (d) reaches the stand-in, whose book then holds a buy order of that quantity for the
 * logged-in account; the post-trade screen that opens shows the order and the status the book gives it;
 * the orders screen then lists it, side and quantity, its icon telling the
 * status the stand-in's book gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOrderSubmitTest {

    @Test
    public void orderSubmittedFromPreviewReachesTheBook() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            ImpactOrderEditActivity entry = (ImpactOrderEditActivity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ImpactOrderEditFragment form = (ImpactOrderEditFragment) entry.findOrderEditFragment();
            waitFor(() -> form.getOrderHolder().isRulesLoaded());
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("7");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            StartTour.record(entry, screens.size() + 1);
            // the form as shown: its quantity row, the preview button's word, no forecast trader button on a stock order
            assertTrue("the quantity row is shown", entry.findViewById(R.id.quantity).isShown());
            assertEquals("Preview", ((TextView) entry.findViewById(R.id.oe_preview_button)).getText().toString());
            assertFalse("forecast trader button", entry.findViewById(R.id.open_in_forecast_trader_button).isShown());
            // the price panel takes the record's updates: the stand-in's last and bid prices show, no reload on a streamed quote
            for (int id : new int[] {R.id.lastPriceField, R.id.bidPriceField}) {
                TextView price = entry.findViewById(id);
                assertTrue("a price of the panel", price.isShown() && price.getText().toString().startsWith("$"));
            }
            assertFalse("the reload button", entry.findViewById(R.id.expandedVDRReloadButton).isShown());

            entry.findViewById(R.id.oe_preview_button).performClick();
            waitFor(() -> form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment") != null);
            OrderPreviewBottomSheetDialogFragment preview = (OrderPreviewBottomSheetDialogFragment)
                    form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
            assertNotNull("the preview sheet", preview.getView());
            View submit = preview.getView().findViewById(R.id.submitOrder);
            waitFor(() -> submit.getVisibility() == View.VISIBLE); // once the stand-in's preview came
            assertEquals("the preview's submit button", View.VISIBLE, submit.getVisibility());
            submit.performClick();
            waitFor(() -> !server.ordersOf(StandInServer.defaultUser()).isEmpty());

            // the post-trade screen opens on the submitted order: its status as the stand-in's book gives it
            Intent next = StartTour.waitForNextStart(entry);
            assertEquals(ImpactPostTradeExperienceActivity.class.getName(), next.getComponent().getClassName());
            ImpactPostTradeExperienceActivity post = Robolectric.buildActivity(ImpactPostTradeExperienceActivity.class, next).setup().get();
            TextView status = post.findViewById(R.id.order_status_description);
            waitFor(() -> status.getText().length() > 0);
            StartTour.record(post, screens.size() + 2);
            String shown = status.getText().toString();
            assertTrue(shown, shown.startsWith(server.ordersOf(StandInServer.defaultUser()).get(0)[5] + " 7.00"));
            String order = ((TextView) post.findViewById(R.id.order_description)).getText().toString();
            assertTrue(order, order.startsWith("BUY 7 AAPL"));

            List<String[]> book = server.ordersOf(StandInServer.defaultUser());
            assertEquals("orders in the stand-in's book", 1, book.size());
            assertEquals(StandInServer.accountOf(StandInServer.defaultUser()) + " AAPL BUY", book.get(0)[1] + " " + book.get(0)[4] + " " + book.get(0)[2]);
            assertEquals(7.0, Double.parseDouble(book.get(0)[3]), 1e-9);

            // the orders screen lists it: its row shows the side and quantity, its status icon the status
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            FragmentHostActivity history = (FragmentHostActivity) screens.get(screens.size() - 1);
            ListView list = ((ImpactTransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView();
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            StartTour.record(history, screens.size() + 1);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Buy 7", ((TextView) row.findViewById(R.id.order_description)).getText().toString().substring(0, 5));
            assertTrue(row.findViewById(R.id.order_status_icon).getContentDescription().toString()
                    .endsWith(server.ordersOf(StandInServer.defaultUser()).get(0)[5]));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (and gives the app's threads real time) until the condition holds, at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
