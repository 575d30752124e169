package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static atws.activity.jaltavio.WorkingLimitOrderTest.ordersList;
import static atws.activity.jaltavio.WorkingLimitOrderTest.placeWorkingOrder;
import static atws.activity.jaltavio.WorkingLimitOrderTest.px;
import static atws.activity.jaltavio.WorkingLimitOrderTest.rowText;
import static atws.activity.jaltavio.WorkingLimitOrderTest.type;
import static atws.activity.jaltavio.WorkingLimitOrderTest.waitFor;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * A working limit order (placed from the ticket below the market) is opened from its row in the
 * orders list: the ticket shows its price, a new price typed there and submitted modifies it in the
 * stand-in's book, and the row shows the new price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModifyOrderTest {

    @Test
    public void workingOrderModifiedFromItsRow() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
            TransactionHistoryActivity history = placeWorkingOrder(server, user, screens, low);
            ListView list = ordersList(history);

            // a tap on the row opens the ticket on the order, through the app's start screen (the
            // main screen, to which RoRwSwitchLogic hands the ticket's intent; it passes it on at once)
            int at = list.getHeaderViewsCount();
            list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
            Activity through = Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(history)).setup().get();
            StartTour.follow(StartTour.waitForNextStart(through), screens, StartTour.OPEN_MS);
            OrderEditActivity modify = (OrderEditActivity) screens.get(screens.size() - 1);
            EditText price = modify.findViewById(R.id.algoPricePreset);
            waitFor(() -> px(low).equals(price.getText().toString()));
            assertEquals(px(low), price.getText().toString());
            double higher = low + 1;
            type(modify, R.id.algoPricePreset, Double.toString(higher));
            StartTour.record(modify, screens.size() + 1);
            modify.findViewById(R.id.submit_button).performClick();
            waitFor(() -> server.ordersOf(user).get(0)[6].equals(px(higher)));
            assertEquals(1, server.ordersOf(user).size());
            assertEquals(px(higher), server.ordersOf(user).get(0)[6]);
            waitFor(() -> rowText(list).startsWith("BUY 5 LMT @ " + px(higher)));
            assertEquals("BUY 5 LMT @ " + px(higher) + " DAY: Submitted", rowText(list));
            StartTour.record(history, screens.size() + 2);
        } finally {
            server.stop();
        }
    }
}
