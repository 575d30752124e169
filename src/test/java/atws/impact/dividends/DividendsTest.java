/*
 * Drives the IMPACT flavour from a login against a local StandInServer, through the watchlist's
 * first row, to the contract details and on to the dividends screen, checking what each screen
 * shows. Robolectric only records the intents the app starts, so each next screen is built by hand
 * from the intent StartTour.waitForNextStart returns. The three helpers carry the checks: find
 * digs the watchlist out of nested fragments, texts gathers every visible text under a view, and
 * waitFor advances the main looper until slow content arrives. The server is stopped in the
 * finally block even when an assertion fails.
 */
package atws.impact.dividends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.quotes.ImpactQuotesFragment;
import backend.StandInServer;
import control.AppType;

/**
 * The second flavour's contract details of the watchlist's first row (AAPL) show the dividend the
 * stand-in's quote carries and a link to its history; the link opens the dividends screen, which
 * lists the payments that the stand-in computed for the stock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DividendsTest {

    @Test
    public void detailsLinkListsTheStocksDividends() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = null;
            for (Activity a : screens) {
                // Ends with the last RootContainerActivity among the started screens, or null if
                // none was started.
                main = a instanceof RootContainerActivity ? (FragmentActivity) a : main;
            }
            StartTour.waitForNextStart(main);
            ImpactQuotesFragment<?> watchlist = find(main.getSupportFragmentManager().getFragments());
            // The adapter's first row; position 0 here matches the index passed to onRowSelected
            // below.
            QuotesTableRow row = (QuotesTableRow) watchlist.getAdapter().getRowList().get(0);
            assertEquals("AAPL", row.getRecord().getSymbol());
            watchlist.onRowSelected(row, watchlist.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            // setup() takes the activity through create, start and resume; visible() attaches its
            // window so isShown() can turn true.
            Activity details = Robolectric.buildActivity(ContractDetailsActivity3.class, intent).setup().visible().get();
            View history = details.findViewById(R.id.dividend_history);
            // The history link appears only once the details have loaded, so the test polls for it
            // rather than asserting at once.
            waitFor(() -> history.isShown());
            String amount = server.dividendOf("AAPL");
            // For example, if dividendOf returns "0.26", the label must read exactly "0.26 /
            // Quarterly".
            assertEquals(amount + " / Quarterly", ((TextView) details.findViewById(R.id.div_yield)).getText().toString());
            // Screenshots are numbered after the screens the login started.
            StartTour.record(details, screens.size() + 1);
            history.performClick();
            Intent open = StartTour.waitForNextStart(details);
            assertEquals(DividendsActivity.class.getName(), open.getComponent().getClassName());
            Activity dividends = Robolectric.buildActivity(DividendsActivity.class, open).setup().visible().get();
            ViewGroup list = dividends.findViewById(R.id.dividend_list);
            // The rows arrive after the screen is shown, so the wait lasts until at least one
            // visible text equals the amount.
            waitFor(() -> list.isShown() && texts(list, new ArrayList<>()).contains(amount));
            StartTour.record(dividends, screens.size() + 2);
            List<String> shown = texts(list, new ArrayList<>());
            // Exactly four visible texts must equal the amount; the whole list is the failure
            // message so a miss shows what was on screen.
            assertEquals(shown.toString(), 4, shown.stream().filter(amount::equals).count());
        } finally {
            server.stop();
        }
    }

    /**
     * Collects texts depth-first, parent before children, into out and returns that same list. A
     * hidden ViewGroup is still descended into, but its children report isShown() false, so
     * nothing under it is added; empty texts are skipped.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first ImpactQuotesFragment found depth-first, or null. It descends into a
     * fragment's children only when that fragment is added, because getChildFragmentManager throws
     * on a fragment that is not attached.
     */
    static ImpactQuotesFragment<?> find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            ImpactQuotesFragment<?> found = f instanceof ImpactQuotesFragment ? (ImpactQuotesFragment<?>) f
                    : f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Checks the condition before each round, so a condition that already holds costs nothing.
     * Each round runs 100 ms of looper time and then sleeps 50 ms of real time so other threads
     * can advance. After 60 s of real time it returns quietly and leaves the failure to the
     * caller's next assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
