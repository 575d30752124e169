package atws.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails4.ContractDetailsActions;
import atws.activity.navmenu.accountmenu.AccountMenuItems;
import atws.app.R;
import atws.shared.ui.editor.TwsSpinnerEditor;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A price alert made in the app is held by the back-end stand-in and listed: after login, the
 * watchlist's create-alert action opens the alert conditions of a contract, where a price a tenth
 * under the stand-in's last price is typed; Continue (disclaimer accepted) opens the alert editor,
 * whose Save (an e-mail typed) sends the alert. The stand-in holds it with that contract and price;
 * the alerts screen, opened from the account menu, lists the alert the stand-in sends; a swipe on
 * its row deletes it from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertEditTest {

    @Test
    public void priceAlertIsHeldByTheStandInAndListed() throws Exception {
        StandInServer server = StandInServer.start(0);
        String user = StandInServer.defaultUser();
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            Record record = Control.instance().getRecord("265598@NASDAQ");
            waitFor(() -> record.lastPrice() != null);
            double typed = Math.round(Double.parseDouble(record.lastPrice()) * 90) / 100.0;
            ContractDetailsActions.startPriceAlertForRecord(main, record, null);
            Activity conditions = open(shadowOf(main).getNextStartedActivity());
            waitFor(() -> conditions.findViewById(R.id.priceEditor) != null && ((TwsSpinnerEditor) conditions.findViewById(R.id.priceEditor)).adapter != null);
            ((TwsSpinnerEditor) conditions.findViewById(R.id.priceEditor)).editText.setText(Double.toString(typed));
            StartTour.record(conditions, screens.size() + 1);
            Fragment form = ((FragmentActivity) conditions).getSupportFragmentManager().getFragments().get(0);
            form.requireView().findViewById(R.id.btnDone).performClick();
            waitFor(() -> !form.getChildFragmentManager().getFragments().isEmpty());
            form.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.tv_ok).performClick();
            Fragment editor = ((FragmentActivity) open(shadowOf(conditions).getNextStartedActivity())).getSupportFragmentManager().getFragments().get(0);
            ((TextView) editor.requireView().findViewById(R.id.email)).setText("standin@example.com");
            editor.requireView().findViewById(R.id.btnSaveAlert).performClick();
            waitFor(() -> !server.alertsHeld(user).isEmpty());
            String[] held = server.alertsHeld(user).get(0);
            assertEquals("the alert's contract", "265598@NASDAQ", held[2]);
            assertEquals("the alert's price", typed, Double.parseDouble(held[4]), 1e-9);

            Activity list = open(AccountMenuItems.INSTANCE.buildAccountMenuItems(main).get("ALERTS").getIntent());
            Alerts2ListFragment alerts = (Alerts2ListFragment) ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(0);
            waitFor(() -> alerts.getRvAlerts().getChildCount() > 0 && alerts.getRvAlerts().isShown());
            StartTour.record(list, screens.size() + 2);
            assertEquals("the listed alert", held[1], ((TextView) alerts.getRvAlerts().getChildAt(0).findViewById(R.id.alert_name)).getText().toString());
            assertTrue("the list's toolbar", ((BaseActivity) list).getToolbar().isShown());
            alerts.getListAdapter().onSwipeStart(0);
            waitFor(() -> server.alertsHeld(user).isEmpty());
            assertEquals("alerts held after the delete", 0, server.alertsHeld(user).size());
        } finally {
            server.stop();
        }
    }

    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
