package atws.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main menu's Trade item shows the trade launcher in the main screen, its toolbox laid out;
 * its tools open their screens: Buy goes through the start screen to the contract search for a
 * buy order, the scanner and calendar tools open theirs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeLaunchpadTest {

    @Test
    public void tradeLauncherOpensItsTools() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            idle(1000);
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            idle(1500);
            StartTour.record(main, screens.size() + 1);
            GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
            assertTrue("the toolbox is shown", grid.isShown() && grid.getChildCount() > 2);
            // Buy opens the start screen, which goes on to the contract search for a buy order
            grid.getChildAt(0).performClick();
            idle(300);
            Intent start = shadowOf(main).getNextStartedActivity();
            Activity root = Robolectric.buildActivity(RootContainerActivity.class, start).setup().visible().get();
            idle(1000);
            Intent search = shadowOf(root).getNextStartedActivity();
            assertNotNull("the buy search", search);
            assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
            assertEquals('B', search.getCharExtra("atws.act.contractdetails.orderSide", ' '));
            Activity searchScreen = Robolectric.buildActivity(QueryContractActivity.class, search).setup().visible().get();
            idle(1000);
            StartTour.record(searchScreen, screens.size() + 2);
            Thread.sleep(600);
            assertTrue("the search field", searchScreen.findViewById(R.id.EditTextContractSelect).isShown());
            Map<String, Intent> opened = new HashMap<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tool = grid.getChildAt(i);
                tool.performClick();
                idle(300);
                Thread.sleep(600);
                opened.put(((TextView) tool.findViewById(R.id.text)).getText().toString(), shadowOf(main).getNextStartedActivity());
            }
            assertEquals("atws.activity.scanners.ScannerFiltersActivity", opened.get(main.getString(R.string.STOCK_SCANNER)).getComponent().getClassName());
            assertEquals("atws.activity.calendar.CalendarActivity", opened.get(main.getString(R.string.CALENDAR)).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
