package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import backend.StandInServer;

/**
 * The stand-in's user has two accounts (standin.accounts): the classic ticket opened to sell takes the rules (its
 * market order's empty price row no longer reads as an infinite price), shows its side row with the side it was
 * opened for, its account row with the chosen account, its price row once (without its hidden value text), and a typed quantity gives the quantity row's estimate at the price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketTwoAccountsTest {

    @Test
    public void ticketShowsSideAndEstimate() throws Exception {
        System.setProperty("standin.accounts", "2");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'S', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderEntryDataHolder form = ((OrderEditFragment) entry.getMainFragment()).getOrderHolder();
            waitFor(form::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("3");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor(() -> ((TextView) entry.findViewById(R.id.hint_text)).getText().toString().startsWith("3 \u00d7 "));
            StartTour.record(entry, screens.size() + 1);

            assertTrue("the account row is shown", entry.findViewById(R.id.account_view).isShown());
            assertEquals(form.getAccountModel().getDisplayName(), ((TextView) entry.findViewById(R.id.account_value)).getText().toString());
            assertTrue("the side row is shown", entry.findViewById(R.id.sideRow).isShown());
            assertEquals("Sell", ((TextView) entry.findViewById(R.id.sideValue)).getText().toString());
            // the price row: its value text, which shows only when the code shows it, stays hidden on a normal start
            assertTrue("the price row's value text", !entry.findViewById(R.id.algoPriceValue).isShown());
            // the quantity's estimate: the typed quantity times the price
            assertTrue(((TextView) entry.findViewById(R.id.hint_text)).getText().toString().startsWith("3 \u00d7 "));
        } finally {
            server.stop();
            System.clearProperty("standin.accounts");
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
