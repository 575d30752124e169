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
import backend.StandInServer;

/**
 * One-cancels-another from the classic ticket, with the stand-in granting attached orders (feature
 * 247) and its rules naming the security types it groups: the AAPL ticket's OCA entry opens the
 * group's screen, which holds the ticket's order as the group's first (its row shows the contract's
 * label) and offers the entry that adds the other order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcaOrderTest {

    @Test
    public void ticketsOcaEntryOpensTheGroup() throws Exception {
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
            OneCancelsAnotherOrderActivity group = Robolectric.buildActivity(OneCancelsAnotherOrderActivity.class, next).setup().get();
            RecyclerView list = group.findViewById(R.id.recycler);
            // the group's rows: the ticket's order (its contract's label) and the entry that adds the other order
            StartTour.waitFor(() -> texts(list).toString().contains(group.getString(R.string.ADD_SELL_ORDER)));
            StartTour.record(group, screens.size() + 2);
            assertEquals(form.createParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE).toString(),
                    OcaGroupManager.getInstance().getParent().getOrderData().toString());
            assertTrue(texts(list).toString(), texts(list).toString().contains("Stocks NASDAQ"));
            assertTrue(texts(list).toString(), texts(list).toString().contains(group.getString(R.string.ADD_SELL_ORDER)));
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
