package atws.activity.navmenu.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.app.R;
import backend.StandInServer;
import control.Control;
import portfolio.TradeLaunchpadManager;

/**
 * The classic flavour's account menu: after login the main screen's introduction of the account
 * menu offers "Take me there", which slides the menu drawer in; it shows the logged-in account, its
 * summary (the net liquidation that the stand-in's totals stream sent) and the menu's entries, and its
 * Alerts entry opens the alerts screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountMenuDrawerTest {

    @Test
    public void introductionOpensTheAccountMenuDrawer() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            ArrayList<View> takeMeThere = new ArrayList<>();
            StartTour.waitFor(() -> {
                main.getWindow().getDecorView().findViewsWithText(takeMeThere, main.getString(R.string.TAKE_ME_THERE), View.FIND_VIEWS_WITH_TEXT);
                return !takeMeThere.isEmpty();
            });
            assertFalse("the account menu's introduction", takeMeThere.isEmpty());
            takeMeThere.get(0).performClick();
            BaseNavMenu menu = main.getDrawerMenu();
            for (int i = 0; i < 20 && !menu.getDrawerLayout().isDrawerOpen(Gravity.START); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                StartTour.record(main, 93); // each frame drawn moves the drawer in
            }
            assertTrue("the drawer is open", menu.getDrawerLayout().isDrawerOpen(Gravity.START));
            assertTrue("the shown menu follows the order and alert counters", TradeLaunchpadManager.getInstance().listeners.contains(menu));
            String account = Control.getInstance().currentAccount().getAccountId();
            assertFalse("the menu shows " + account, HelpAndFeedbackTest.shown(main, account).isEmpty());
            // the account's summary, once the stand-in's totals arrive: its net liquidation as sent
            TextView netLiq = null;
            for (long end = System.currentTimeMillis() + 30_000; netLiq == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                List<View> label = HelpAndFeedbackTest.shown(main, main.getString(R.string.NET_LIQ_VALUE));
                netLiq = label.isEmpty() ? null : main.findViewById(R.id.net_liq_element).findViewById(R.id.data);
            }
            StartTour.record(main, 93);
            assertNotNull("the summary's net liquidation", netLiq);
            String user = StandInServer.defaultUser();
            assertTrue(netLiq.getText() + " sent", server.netLiquidationsSent(user).contains(netLiq.getText().toString()));
            List<View> alerts = HelpAndFeedbackTest.shown(main, main.getString(R.string.ALERTS));
            assertFalse("the menu's Alerts entry", alerts.isEmpty());
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            View row = alerts.get(0);
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            Intent open = StartTour.waitForNextStart(main);
            assertEquals("atws.activity.alerts.Alerts2ListActivity", open.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
