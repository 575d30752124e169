package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.Control;

/**
 * A buy order typed into the order entry (quantity, the rules' limit price) and sent with its
 * submit button is previewed and submitted to the back-end stand-in, whose book then holds it for
 * the account, side and quantity typed; the orders screen lists it with the stand-in's status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderSubmitTest {

    @Test
    public void typedOrderReachesTheBookAndTheOrdersScreen() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderEntryDataHolder form = ((OrderEditFragment) entry.getMainFragment()).getOrderHolder();
            waitFor(form::isRulesLoaded);

            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("7");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();
            waitFor(() -> !server.ordersOf(user).isEmpty());
            StartTour.record(entry, screens.size() + 1);

            List<String[]> book = server.ordersOf(user);
            assertEquals(1, book.size());
            String[] order = book.get(0);
            assertEquals(Control.instance().account().getAccountId(), order[1]);
            assertEquals("BUY", order[2]);
            assertEquals(7, Double.parseDouble(order[3]), 0);

            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            Activity orders = screens.get(screens.size() - 1);
            waitFor(() -> StartTour.visibleText(orders.getWindow().getDecorView(), new java.util.ArrayList<>()).contains(order[5]));
            StartTour.record(orders, screens.size() + 1);
            List<String> shown = StartTour.visibleText(orders.getWindow().getDecorView(), new java.util.ArrayList<>());
            assertTrue(shown + " lists the order of " + order[4], shown.contains(order[4]) && shown.contains(order[5]));
        } finally {
            server.stop();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
