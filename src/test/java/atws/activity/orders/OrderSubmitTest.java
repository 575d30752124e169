package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.base3.BaseOrderRow;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.Control;
import orders.OrderRecord;

/**
 * A buy order typed into the order entry (quantity, the rules' limit price; its quantity row and
 * the preset order type's word shown) and sent with its
 * submit button is previewed and submitted to the back-end stand-in, whose book then holds it for
 * the account, side and quantity typed; the orders screen (transaction history, orders page) then
 * lists it, from the stand-in's orders reply, with the status the stand-in's book gives it: its row
 * shows the symbol, and the side, quantity and status. Before the submit, the ticket's conditions row
 * opens the order conditions screen, which offers the price condition of the stand-in's rules: its
 * contract picked in the search that the screen opens (MSFT typed), >= and a price above MSFT's typed;
 * back on the ticket the condition shows, and the stand-in's order carries it and stays working until
 * MSFT trades at that price, then fills.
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
            // the ticket's rows as shown: the quantity row and the order type the rules preset
            assertTrue("the quantity row is shown", entry.findViewById(R.id.quantity).isShown());
            assertEquals("Market", ((TextView) entry.findViewById(R.id.orderTypeRow).findViewById(R.id.orderTypeValue)).getText().toString());
            View typeValue = entry.findViewById(R.id.orderTypeRow).findViewById(R.id.orderTypeValue);
            assertTrue("the order type's word beside its label", typeValue.getLeft() < typeValue.getRootView().getWidth() / 2);
            // order conditions: the ticket's conditions row (the stand-in's rules offer the
            // price condition, the order type allows submit conditions) opens the conditions screen, which offers it
            View addConditions = entry.findViewById(R.id.conditions_add_button);
            assertTrue("the ticket's conditions entry", addConditions.isShown());
            addConditions.performClick();
            Intent open = StartTour.waitForNextStart(entry);
            Activity conditions = Robolectric.buildActivity(atws.activity.orders.orderconditions.OrderConditionsActivity.class, open).setup().visible().get();
            RecyclerView rows = conditions.findViewById(R.id.rvList);
            waitFor(() -> rows.isShown() && rowWith(rows, R.id.availableItemContainer) != null);
            StartTour.record(conditions, screens.size() + 1);
            assertEquals(atws.activity.orders.orderconditions.OrderConditionType.LAST_PRICE.availableConditionRowTitle(),
                    ((TextView) rowWith(rows, R.id.availableItemContainer).findViewById(R.id.tvLabel)).getText().toString());
            // the price condition: its contract picked in the search the screen opens (MSFT typed), >= and a price typed
            rowWith(rows, R.id.availableItemContainer).findViewById(R.id.availableItemContainer).performClick();
            Intent searchIntent = StartTour.waitForNextStart(conditions);
            Activity search = Robolectric.buildActivity(atws.activity.selectcontract.QueryContractActivity.class, searchIntent).setup().visible().get();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("MSFT");
            View typeAhead = search.findViewById(R.id.type_ahead_pager);
            waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            ((View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            waitFor(search::isFinishing);
            assertTrue("the search returns the pick", search.isFinishing());
            shadowOf(conditions).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            waitFor(() -> rowWith(rows, R.id.orderConditionsInputCell) != null);
            StartTour.record(conditions, "OrderConditionsActivity-picked", screens.size() + 1);
            View cell = rowWith(rows, R.id.orderConditionsInputCell);
            cell.findViewById(R.id.second_option).performClick(); // >=
            double above = Math.ceil(server.priceRange("MSFT")[1] * 1.05); // MSFT's last price at or above: not yet
            EditText price = shownEditText(rowWith(rows, R.id.orderConditionsInputCell).findViewById(R.id.orderConditionsInputCell));
            price.setText(String.valueOf((int) above));
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(conditions, "OrderConditionsActivity-typed", screens.size() + 1);
            conditions.findViewById(R.id.btnDone).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View accept = conditions.getWindow().getDecorView().getRootView().findViewById(R.id.tv_ok);
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (accept == null && d.isShowing()) {
                    accept = d.findViewById(R.id.tv_ok); // the modification disclaimer
                }
            }
            if (accept != null) {
                accept.performClick();
            }
            waitFor(conditions::isFinishing);
            shadowOf(entry).receiveResult(open, shadowOf(conditions).getResultCode(), shadowOf(conditions).getResultIntent());
            // back on the ticket its conditions row shows the condition
            View conditionRows = entry.findViewById(R.id.conditions_container);
            waitFor(() -> conditionRows.isShown() && !shownWith(conditionRows, "MSFT").isEmpty());
            StartTour.record(entry, "OrderEditActivity-condition", screens.size() + 1);
            assertTrue("MSFT's condition on the ticket", !shownWith(conditionRows, "MSFT").isEmpty());
            assertTrue("its operator and price", !shownWith(conditionRows, "\u2265 " + (int) above + ".00").isEmpty());
            entry.findViewById(R.id.submit_button).performClick();
            waitFor(() -> !server.ordersOf(user).isEmpty());
            StartTour.record(entry, screens.size() + 1);
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (PostTradeTest)

            List<String[]> book = server.ordersOf(user);
            assertEquals(1, book.size());
            String[] order = book.get(0);
            assertEquals(Control.instance().account().getAccountId(), order[1]);
            assertEquals("BUY", order[2]);
            assertEquals(7, Double.parseDouble(order[3]), 0);
            // the order carries the condition (MSFT's last price >= the price typed) and waits for it
            assertTrue(order[9], order[9].contains("\"conid_ex\":\"272093") && order[9].contains(">=") && order[9].contains(String.valueOf((int) above)));
            for (long end = System.currentTimeMillis() + 2_500; System.currentTimeMillis() < end; Thread.sleep(100)) {
                assertEquals("working while MSFT stays below", "Submitted", server.ordersOf(user).get(0)[5]);
            }
            // the orders screen lists it working, then filled once MSFT trades at the price
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
            ListAdapter list = ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView().getAdapter();
            waitFor(() -> list.getCount() == 1);
            StartTour.record(history, "TransactionHistoryActivity-working", screens.size() + 1);
            assertEquals("Submitted", shownOrder(list).getOrderStatus());
            server.trade("MSFT", above * 1.01);
            waitFor(() -> list.getCount() == 1 && "Filled".equals(shownOrder(list).getOrderStatus()));
            assertEquals("Filled", server.ordersOf(user).get(0)[5]);
            StartTour.record(history, screens.size() + 1);
            assertEquals(order[4], shownOrder(list).getSymbol());
            assertEquals(server.ordersOf(user).get(0)[5], shownOrder(list).getOrderStatus());
            // the row drawn: its symbol, and side, quantity and status
            View row = list.getView(0, null, ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView());
            assertEquals("AAPL", ((TextView) row.findViewById(R.id.text_symbol)).getText().toString());
            assertEquals("BUY 7 MKT DAY: " + server.ordersOf(user).get(0)[5], ((TextView) row.findViewById(R.id.text_description)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** The list's first row that shows the view with the id (null if none). */
    private static View rowWith(RecyclerView rows, int id) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown views within the view whose text contains the text. */
    private static java.util.ArrayList<View> shownWith(View view, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return found;
    }

    /** The first shown text field within the view. */
    private static EditText shownEditText(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = shownEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static OrderRecord shownOrder(ListAdapter list) {
        return ((BaseOrderRow) list.getItem(0)).getOrder();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
