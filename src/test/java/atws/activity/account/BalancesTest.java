/*
 * A Robolectric test logs in against a fresh StandInServer, follows the account intent, and polls
 * the balances list until two distinct net liquidation values have appeared. It then checks that
 * each of them is among the values the server reports sending for that user. shownValue reads a
 * row's value straight from the list adapter rather than from rendered views, and
 * AccountSwitchTest reuses it.
 */
package atws.activity.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import account.AccountDataRow;
import app.attrs.AccountController;
import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * After login, the account screen (the intent the app builds for it) shows on its balances page
 * the net liquidation value that the stand-in computed from its prices, and shows each new value
 * as the prices move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalancesTest {

    @Test
    public void balancesShowTheStandInsMovingNetLiquidation() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            StartTour.follow(new AccountController().createAccountIntent(screens.get(screens.size() - 1)), screens);
            Activity account = screens.get(screens.size() - 1);
            Set<String> shown = new HashSet<>();
            // Stops at two distinct values or after 30 s; the set collapses repeats, so the same
            // value shown twice counts once.
            for (long end = System.currentTimeMillis() + 30_000; shown.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                String netLiq = shownValue(account, account.getString(R.string.NET_LIQUIDATION));
                if (netLiq != null) {
                    // The text before the first space is the part compared with the server's sent
                    // values.
                    shown.add(netLiq.split(" ")[0]);
                }
            }
            StartTour.record(account, screens.size() + 1);
            // Recording before the assertions means a failing run still captures the screen.
            assertTrue("two values shown: " + shown, shown.size() >= 2);
            assertTrue(shown + " sent by the stand-in", server.netLiquidationsSent(user).containsAll(shown));
        } finally {
            server.stop();
        }
    }

    /** The value of the row of that name in the page shown, or null. */
    static String shownValue(Activity activity, String name) {
        // The list is null when the current page has no account_list, and the loop guard then
        // returns null instead of throwing.
        ListView list = activity.findViewById(R.id.account_list);
        ListAdapter rows = list != null ? list.getAdapter() : null;
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Every adapter item is cast to AccountDataRow.Item, and the first row with an equal
            // name wins.
            AccountDataRow.Item item = (AccountDataRow.Item) rows.getItem(i);
            if (name.equals(item.getName())) {
                return item.getValue();
            }
        }
        return null;
    }
}
