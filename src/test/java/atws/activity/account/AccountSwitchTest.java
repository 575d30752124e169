/*
 * A Robolectric test logs in against a StandInServer set up with two accounts, opens the account
 * screen, switches to the second account through its chooser, and waits until both the app's
 * current account and the balances page reflect it. The static helpers are shared with other
 * tests: pick walks the view tree for the chooser, clicks it and then clicks the matching row of
 * the dialog it opens, and texts collects visible text for substring checks. The system property
 * is set before the server starts and cleared in finally, so later tests in the same JVM do not
 * inherit it.
 */
package atws.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import account.Account;
import app.attrs.AccountController;
import atws.StartTour;
import atws.app.R;
import atws.shared.account.AccountChooserDialog;
import atws.shared.ui.component.AccountChoicerView;
import backend.StandInServer;
import control.Control;

/**
 * The stand-in's user has two accounts (standin.accounts): the account screen's chooser lists both, and picking the
 * second switches the app's account; the chooser then shows it, and the balances show the net liquidation that the
 * stand-in computed for the second account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSwitchTest {

    @Test
    public void pickingTheSecondAccountSwitchesTheAppsAccount() throws Exception {
        System.setProperty("standin.accounts", "2");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            // The second account's id is looked up under the user's "/2" key, the same key later
            // used to ask for that account's net liquidation values.
            String second = StandInServer.accountOf(user + "/2");
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            // The intent is built from the last screen of the login, and the loop below reads the
            // account screen as the new last element of screens.
            StartTour.follow(new AccountController().createAccountIntent(screens.get(screens.size() - 1)), screens);
            Activity account = screens.get(screens.size() - 1);
            pick(account, second);
            // This waits on the app's Control state rather than the UI, and the next assertion
            // reports both ids if the wait timed out.
            StartTour.waitFor(() -> second.equals(accountId()));
            assertEquals(second, accountId());
            Set<String> secondsValues = server.netLiquidationsSent(user + "/2");
            String netLiq = null;
            // Polls for up to 30 s, idling the main looper for 100 ms and then sleeping 50 ms each
            // pass, until the shown value is one sent for the second account; a value of the first
            // account still on screen keeps the loop going.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                    && (netLiq == null || !secondsValues.contains(netLiq)); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                String shownValue = BalancesTest.shownValue(account, account.getString(R.string.NET_LIQUIDATION));
                // Only the text before the first space is kept for comparison with the sent
                // values; a missing row gives null, which also keeps the loop going.
                netLiq = shownValue != null ? shownValue.split(" ")[0] : null;
            }
            assertTrue("net liquidation " + netLiq + " of " + second + " (sent " + secondsValues + ")",
                    secondsValues.contains(netLiq));
            StartTour.record(account, screens.size() + 1);
            ArrayList<View> shown = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the id, ignoring case,
            // anywhere in the window.
            account.getWindow().getDecorView().findViewsWithText(shown, second, View.FIND_VIEWS_WITH_TEXT);
            assertTrue("the screen shows " + second, !shown.isEmpty());
        } finally {
            server.stop();
            System.clearProperty("standin.accounts");
        }
    }

    /** Picks the account in the screen's account chooser. */
    static void pick(Activity screen, String id) {
        // The first chooser found depth-first in the window is used.
        AccountChoicerView chooserView = find(screen.getWindow().getDecorView());
        assertNotNull("the account chooser", chooserView);
        chooserView.performClick();
        // Idling lets the click's dialog be created and shown before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The newest dialog is assumed to be the chooser; any other dialog makes this cast throw.
        AccountChooserDialog chooser = (AccountChooserDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = chooser.listView.getAdapter();
        int at = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            // Keeps the index of the last matching row; at stays -1 when no row has that id.
            at = id.equals(((Account) rows.getItem(i)).getAccountId()) ? i : at;
        }
        assertTrue("the chooser lists " + id, at >= 0);
        // Position and id are both the row index, with no row view passed.
        chooser.listView.performItemClick(null, at, at);
    }

    /**
     * Appends the non-empty text of v and then of its descendants, depth-first, and returns the
     * same list for chaining.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first chooser in depth-first order, or null when the tree has none.
     */
    private static AccountChoicerView find(View v) {
        if (v instanceof AccountChoicerView) {
            return (AccountChoicerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AccountChoicerView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Null when Control has no current account, which keeps the wait in the test running.
     */
    private static String accountId() {
        Account a = Control.getInstance().currentAccount();
        return a != null ? a.getAccountId() : null;
    }
}
