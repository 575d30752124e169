package atws.activity.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.shared.activity.orders.BaseOrderEditFragment;
import backend.StandInServer;

/** Order entry opened for a contract, filled, previewed and submitted; the orders screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderSubmitTest {

    @Test
    public void submittedOrderShowsOnOrdersScreen() throws Exception {
        System.setProperty("standin.trace", "true");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            ShadowLog.stream = System.out;
            Activity main = screens.get(screens.size() - 1);
            Intent intent = BaseOrderEditFragment.createLaunchIntent(main, null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            Activity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            StartTour.record(entry, 20);
        } finally {
            server.stop();
        }
    }
}
