package atws.activity.jaltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static atws.activity.jaltavio.WorkingLimitOrderTest.book;
import static atws.activity.jaltavio.WorkingLimitOrderTest.ordersList;
import static atws.activity.jaltavio.WorkingLimitOrderTest.placeWorkingOrder;
import static atws.activity.jaltavio.WorkingLimitOrderTest.px;
import static atws.activity.jaltavio.WorkingLimitOrderTest.rowText;
import static atws.activity.jaltavio.WorkingLimitOrderTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;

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
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
            TransactionHistoryActivity history = placeWorkingOrder(server, user, screens, low);
            ListView list = ordersList(history);
            assertTrue(rowText(list), rowText(list).endsWith("DAY: Submitted"));

            // the row's context menu: Cancel order, then Yes on the confirmation
            list.showContextMenuForChild(list.getChildAt(list.getHeaderViewsCount()));
            shadowOf(Looper.getMainLooper()).idle();
            ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(history.getString(R.string.CANCEL_ORDER), items.getAdapter().getItem(0).toString());
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
            AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog(); // dialog 12, the cancel question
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
}
