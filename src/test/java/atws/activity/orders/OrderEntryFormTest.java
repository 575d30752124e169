package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.activity.base.OrderSubscriptionController;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.Control;
import control.Record;
import orders.OrderRulesResponse;

/**
 * The buy order entry, opened for a contract with the intent the app builds for it (trading being
 * allowed for the stand-in's user), shows its form: account, quantity and price rows. It asks the
 * back-end stand-in for the order rules (c); they reach the form for the logged-in account, priced
 * at the ask the stand-in quotes, and the form takes the order made from them. From there the
 * orders screen opens with the intent the app builds for its orders page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderEntryFormTest {

    @Test
    public void orderEntryFormTakesTheOrderRules() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderSubscriptionController order = entry.getOrderSubscriptionController();
            Record quote = Control.instance().getRecord("265598@NASDAQ");
            OrderEntryDataHolder form = ((OrderEditFragment) entry.getMainFragment()).getOrderHolder();
            assertNotNull("the entry's form", form);
            assertNotNull("the form's quantity row", form.quantityItem);
            assertNotNull("the form's price row", form.limitPriceItem);
            for (long end = System.currentTimeMillis() + 60_000; (!form.isRulesLoaded() || quote.getAskPrice() == null)
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            StartTour.record(entry, screens.size() + 1);
            OrderRulesResponse rules = form.getOrderRules();
            assertNotNull("the form's order rules", rules);
            assertSame(order.getOrder(), form.getOrder());
            assertEquals(Control.instance().account().getAccountId(), rules.getAccountId());
            double ask = Double.parseDouble(quote.getAskPrice());
            assertEquals(ask, rules.getLimitPrice(), ask * 0.01);

            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            assertEquals(TransactionHistoryActivity.class, screens.get(screens.size() - 1).getClass());
        } finally {
            server.stop();
        }
    }
}
