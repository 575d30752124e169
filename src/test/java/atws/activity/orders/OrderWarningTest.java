package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import app.dialog3.ButtonMessageDialog;
import atws.StartTour;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import backend.StandInServer;

/**
 * A buy of 5000 AAPL typed into the order entry is worth more than the account's buying power: the
 * stand-in's order rules answer its submit with a warning instead of placing it, which the order
 * message dialog shows with its link and its options; Accept places the order in the book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderWarningTest {

    @Test
    public void orderOverBuyingPowerIsPlacedOnceTheWarningIsAccepted() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            // The quantity is typed only once the form reports its rules loaded, since the warning
            // comes from those rules.
            StartTour.waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("5000");
            // The done action commits the typed quantity, as the keyboard's done key would, before
            // the submit reads it.
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();
            // The warning comes as a dialog rather than a new screen, so the wait polls
            // Robolectric's latest dialog until it is a showing ButtonMessageDialog.
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ButtonMessageDialog && ShadowDialog.getLatestDialog().isShowing());
            ButtonMessageDialog warning = (ButtonMessageDialog) ShadowDialog.getLatestDialog();
            StartTour.record(warning, "OrderWarning", screens.size() + 1);

            String message = ((TextView) warning.findViewById(R.id.message)).getText().toString();
            assertTrue(message, message.matches("This order is worth \\d+\\.\\d\\d USD, more than the buying power of account "
                    + StandInServer.accountOf(user) + ", \\d+\\.\\d\\d USD\\."));
            // For a message starting "This order is worth 950000.00 USD, ...", value becomes
            // 950000.0.
            double value = Double.parseDouble(message.replaceAll("This order is worth ([0-9.]+) .*", "$1"));
            double[] walked = server.priceRange("AAPL");
            // The value must lie within 5000 times AAPL's price range, widened by 1% on each side:
            // with a range of 190 to 192 it must fall between 940500 and 969600.
            assertTrue(value + ": 5000 at AAPL's ask", 5000 * walked[0] * 0.99 < value && value < 5000 * walked[1] * 1.01);
            TextView link = warning.findViewById(R.id.link_text);
            assertTrue("its link", link.isShown() && "More information".equals(link.getText().toString()));
            ViewGroup options = warning.getButtonContainer();
            // The click below relies on Accept being child 0.
            assertEquals(2, options.getChildCount());
            assertEquals("Accept", ((Button) options.getChildAt(0)).getText().toString());
            assertEquals("Decline", ((Button) options.getChildAt(1)).getText().toString());
            assertTrue("the options shown", options.getChildAt(0).isShown() && options.getChildAt(1).isShown());
            // This is checked before any answer, so an order placed without one fails here.
            assertTrue("held until answered", server.ordersOf(user).isEmpty());

            options.getChildAt(0).performClick();
            StartTour.waitFor(() -> !server.ordersOf(user).isEmpty());
            List<String[]> book = server.ordersOf(user);
            assertEquals(1, book.size());
            assertEquals("BUY AAPL", book.get(0)[2] + " " + book.get(0)[4]);
            assertEquals(5000, Double.parseDouble(book.get(0)[3]), 0);
            // Placing the order also starts the post-trade screen, and the test waits for that
            // start before it ends.
            StartTour.waitForNextStart(entry); // the post-trade screen that the placed order opens
        } finally {
            server.stop();
        }
    }
}
