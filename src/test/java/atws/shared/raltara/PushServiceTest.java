package atws.shared.raltara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.main.HeaderNotificationMgr;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import backend.PushFarm;
import backend.StandInServer;

/**
 * The push socket: the push service that the app binds at its start takes the push farm from the
 * settings (the stand-in's push farm); before a login the app holds no stored session token, so it
 * opens no socket. After the login the app stores the session token of the login's exchange and
 * logs on to the farm with it; a market order placed on the ticket fills at the stand-in, the farm
 * pushes the fill, the app acknowledges it, and the notifications screen's pushed-messages tab
 * (opened from the header as the app does) shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushServiceTest {

    @Test
    public void fillOfAnOrderArrivesAsPushedNoticeAfterLogin() throws Exception {
        StandInServer server = StandInServer.start(0);
        PushFarm farm = PushFarm.start(server);
        String user = StandInServer.defaultUser();
        try {
            StartTour.useStandIn(server);
            StartTour.usePushFarm(farm);
            Application app = RuntimeEnvironment.getApplication();
            // Android's part: the service that the app binds is created and hands out its binder
            ServiceController<TwsPushService> service = Robolectric.buildService(TwsPushService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TwsPushService.class), service.get().binder);
            List<Activity> screens = StartTour.tour();
            assertSame("the service the app bound at its start", service.get(), TwsApp.getInstance().getPushConnection());
            service.bind();
            assertNull("no socket without a stored token", service.get().getSession());

            screens = StartTour.logIn(screens, user, StandInServer.defaultPassword());
            StartTour.waitFor(() -> farm.events().contains("logon " + user));
            assertEquals(List.of("secure", "logon " + user), farm.events());

            Activity main = screens.get(screens.size() - 1);
            Intent intent = BaseOrderEditFragment.createLaunchIntent(main, null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderEntryDataHolder form = ((OrderEditFragment) ticket.getMainFragment()).getOrderHolder();
            StartTour.waitFor(form::isRulesLoaded);
            EditText quantity = ticket.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("3");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            ticket.findViewById(R.id.submit_button).performClick();
            StartTour.waitForNextStart(ticket); // the post-trade screen that the submit opens
            StartTour.waitFor(() -> !server.ordersOf(user).isEmpty() && "Filled".equals(server.ordersOf(user).get(0)[5]));
            String fill = "fill-" + server.ordersOf(user).get(0)[0] + ".";
            StartTour.waitFor(() -> farm.acknowledgedBy(user).stream().anyMatch(id -> id.startsWith(fill)));
            assertTrue("the app acknowledged the pushed fill", farm.acknowledgedBy(user).stream().anyMatch(id -> id.startsWith(fill)));

            HeaderNotificationMgr.handleClick(main, HeaderNotificationMgr.ClickSource.TwsPush);
            StartTour.follow(StartTour.waitForNextStart(main), screens, StartTour.OPEN_MS);
            Activity notices = screens.get(screens.size() - 1);
            ListView list = notices.findViewById(R.id.tws_push_list_view);
            StartTour.waitFor(() -> list != null && list.getChildCount() > 0);
            StartTour.record(notices, screens.size());
            // the row: the pushed notice's title (the stand-in's fill of the order) and its text
            String filled = server.ordersOf(user).get(0)[3];
            assertEquals("Order filled: BUY " + filled + " AAPL", ((TextView) list.getChildAt(0).findViewById(R.id.push_title)).getText().toString());
            assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.push_message)).getText().toString()
                    .startsWith("Order filled: BUY " + filled + " AAPL\nBUY " + filled + " AAPL @ "));
        } finally {
            farm.stop();
            server.stop();
        }
    }
}
