package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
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
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import orders.OrderTypeSpec;

/**
 * A limit order below the market, placed from the ticket, works in the stand-in's book; the orders
 * list's row offers Cancel order in its menu, and Yes on the confirmation cancels it: the book and
 * the row show it cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CancelOrderTest {

    @Test
    public void workingOrderCancelledFromItsRow() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
            entry.findViewById(R.id.orderTypeContainer).performClick();
            pick("LIMIT");
            type(entry, R.id.quantityUnit, "5");
            type(entry, R.id.algoPricePreset, Double.toString(low));
            entry.findViewById(R.id.submit_button).performClick();
            waitFor(() -> !server.ordersOf(user).isEmpty());

            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
            ListView list = ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView();
            waitFor(() -> list.getAdapter().getCount() == 1);
            assertTrue(rowText(list), rowText(list).endsWith("DAY: Submitted"));

            // the row's context menu: Cancel order, then Yes on the confirmation
            list.showContextMenuForChild(list.getChildAt(list.getHeaderViewsCount()));
            shadowOf(Looper.getMainLooper()).idle();
            ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(history.getString(R.string.CANCEL_ORDER), items.getAdapter().getItem(0).toString());
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
            // Robolectric's showDialog asks only onCreateDialog(id), so the test builds it as Android does
            assertEquals(Integer.valueOf(12), shadowOf(history).getLastShownDialogId());
            AlertDialog sure = (AlertDialog) history.onCreateDialog(12, null);
            sure.show();
            shadowOf(Looper.getMainLooper()).idle();
            sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the switch logic parks the cancel for the main screen, which runs it
            Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(history)).setup();
            waitFor(() -> rowText(list).endsWith("Cancelled"));
            assertEquals("BUY 5 AAPL Cancelled", book(server, user));
            assertEquals("BUY 5 LMT @ " + px(low) + " DAY: Cancelled", rowText(list));
            StartTour.record(history, screens.size() + 1);
        } finally {
            server.stop();
        }
    }

    private static String book(StandInServer server, String user) {
        String[] o = server.ordersOf(user).get(0);
        return o[2] + " " + o[3].replaceAll("\\.0+$", "") + " " + o[4] + " " + o[5];
    }

    private static String px(double price) {
        return String.format(java.util.Locale.ROOT, "%.2f", price);
    }

    private static String rowText(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.text_description)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void pick(String text) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(((OrderTypeSpec) items.getAdapter().getItem(i)).getOrderType().getCode())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
