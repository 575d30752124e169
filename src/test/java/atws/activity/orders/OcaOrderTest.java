package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import androidx.recyclerview.widget.RecyclerView;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import app.oca.OcaGroupManager;
import atws.StartTour;
import atws.activity.orders.oca.OneCancelsAnotherOrderActivity;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;

/**
 * One-cancels-another from the classic ticket, with the stand-in granting attached orders (feature
 * 247) and its rules naming the security types it groups: the AAPL ticket's OCA entry opens the
 * group's screen, which holds the ticket's order as the group's first (its row shows the contract's
 * label) and offers the entry that adds the other order. Its Add sell order goes through the contract
 * search (AAPL) to that order's ticket, whose submit stages it in the group (two rows); Done hands the
 * group back to the ticket, whose submit sends both orders to the stand-in in one group: the buy, a
 * market order, fills, the stand-in cancels the sell, and the orders list shows both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcaOrderTest {

    @Test
    public void ocaGroupOfTwoReachesTheBookAndAFillCancelsTheOther() throws Exception {
        System.setProperty("standin.features", "247");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderEntryDataHolder form = ((OrderEditFragment) entry.getMainFragment()).getOrderHolder();
            StartTour.waitFor(form::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("5");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            StartTour.waitFor(() -> entry.findViewById(R.id.ocaButton).isShown());
            StartTour.record(entry, screens.size() + 1);
            assertTrue("the ticket offers OCA", entry.findViewById(R.id.ocaButton).isShown());

            entry.findViewById(R.id.ocaButton).performClick();
            Intent next = StartTour.waitForNextStart(entry);
            assertEquals(OneCancelsAnotherOrderActivity.class.getName(), next.getComponent().getClassName());
            // the group's add-order row sets its widths on every layout pass (which asks for another): frames
            // come as the clock advances, not all at once
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            org.robolectric.android.controller.ActivityController<OneCancelsAnotherOrderActivity> groupScreen =
                    Robolectric.buildActivity(OneCancelsAnotherOrderActivity.class, next).setup();
            OneCancelsAnotherOrderActivity group = groupScreen.get();
            RecyclerView list = group.findViewById(R.id.recycler);
            // the group's rows: the ticket's order (its contract's label) and the entry that adds the other order
            StartTour.waitFor(() -> texts(list).toString().contains(group.getString(R.string.ADD_SELL_ORDER)));
            StartTour.record(group, screens.size() + 2);
            assertEquals(form.createParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE).toString(),
                    OcaGroupManager.getInstance().getParent().getOrderData().toString());
            assertTrue(texts(list).toString(), texts(list).toString().contains("Stocks NASDAQ"));
            assertTrue(texts(list).toString(), texts(list).toString().contains(group.getString(R.string.ADD_SELL_ORDER)));

            // the group's other order: Add sell order opens the contract search (AAPL typed and picked), then its
            // ticket (5 typed), whose submit stages the order in the group and goes back to the group's screen
            list.findViewById(R.id.tvSell).performClick();
            // through the app's start screen (the main screen, to which RoRwSwitchLogic hands the search)
            Activity through = Robolectric.buildActivity(atws.activity.main.RootContainerActivity.class, StartTour.waitForNextStart(group)).setup().get();
            Intent searchIntent = StartTour.waitForNextStart(through);
            Activity search = Robolectric.buildActivity(atws.activity.selectcontract.QueryContractActivity.class, searchIntent).setup().visible().get();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("AAPL");
            android.view.View typeAhead = search.findViewById(R.id.type_ahead_pager);
            StartTour.waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            ((android.view.View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            Intent sellIntent = StartTour.waitForNextStart(search);
            assertEquals(OcaGroupManager.getInstance().getParent().localOrderId(), sellIntent.getStringExtra("atws.act.order.oca_group_id"));
            OrderEditActivity sell = Robolectric.buildActivity(OrderEditActivity.class, sellIntent).setup().get();
            StartTour.waitFor(((OrderEditFragment) sell.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText sellQuantity = sell.findViewById(R.id.quantityUnit);
            sellQuantity.requestFocus();
            sellQuantity.setText("5");
            sellQuantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            StartTour.record(sell, "OrderEditActivity-sell", screens.size() + 2);
            sell.findViewById(R.id.submit_button).performClick();
            StartTour.waitFor(sell::isFinishing);
            assertEquals(1, OcaGroupManager.getInstance().getChildList().size());
            groupScreen.pause().stop().restart().start().resume().postResume(); // back from the ticket
            StartTour.waitFor(() -> texts(list).toString().split("Stocks NASDAQ", -1).length == 3);
            StartTour.record(group, "OneCancelsAnotherOrderActivity-two", screens.size() + 2);
            assertEquals(texts(list).toString(), 3, texts(list).toString().split("Stocks NASDAQ", -1).length);
            assertTrue("Done offered for the changed group", group.findViewById(R.id.btnDone).isEnabled());

            // Done: back on the ticket the group holds the sell order; the submit sends both in one group, the
            // buy (a market order) fills and the stand-in cancels the sell; the orders list shows both
            group.findViewById(R.id.btnDone).performClick();
            StartTour.waitFor(group::isFinishing);
            org.robolectric.Shadows.shadowOf(entry).receiveResult(next, org.robolectric.Shadows.shadowOf(group).getResultCode(),
                    org.robolectric.Shadows.shadowOf(group).getResultIntent());
            android.view.View staged = entry.findViewById(R.id.ocaOrdersContainer);
            StartTour.waitFor(() -> staged.isShown() && texts(staged).toString().contains("Stocks NASDAQ"));
            StartTour.record(entry, "OrderEditActivity-group", screens.size() + 1);
            assertTrue("the ticket's OCA row holds the sell order", texts(staged).toString().contains("Stocks NASDAQ"));
            entry.findViewById(R.id.submit_button).performClick();
            StartTour.waitFor(() -> server.ordersOf(user).size() == 2 && "Cancelled".equals(server.ordersOf(user).get(1)[5]));
            StartTour.record(entry, "OrderEditActivity-submitted", screens.size() + 1);
            List<String[]> book = server.ordersOf(user);
            assertEquals("BUY 5.00 AAPL Filled", String.join(" ", book.get(0)[2], book.get(0)[3], book.get(0)[4], book.get(0)[5]));
            assertEquals("SELL 5.00 AAPL Cancelled", String.join(" ", book.get(1)[2], book.get(1)[3], book.get(1)[4], book.get(1)[5]));
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
            android.widget.ListView orders = ((TransactionHistoryFragment) history.getMainFragment()).getOrdersFragment().getListView();
            StartTour.waitFor(() -> texts(orders).toString().contains("Filled") && texts(orders).toString().contains("Cancelled"));
            StartTour.record(history, screens.size() + 1);
            assertTrue(texts(orders).toString(), texts(orders).toString().contains("BUY 5 MKT DAY: Filled"));
            assertTrue(texts(orders).toString(), texts(orders).toString().contains("SELL 5 MKT DAY: Cancelled"));
        } finally {
            server.stop();
            System.clearProperty("standin.features");
        }
    }

    /** The texts the view shows (its TextViews'). */
    private static StringBuilder texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView && view.isShown()) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
