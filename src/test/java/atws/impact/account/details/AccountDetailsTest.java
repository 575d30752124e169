package atws.impact.account.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.app.R;
import backend.StandInServer;
import control.AppType;

/**
 * The second flavour's menu drawer: its Account entry opens the account's details, which show the
 * balances that the stand-in computed for the logged-in account (its net liquidation among them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountDetailsTest {

    @Test
    public void drawerAccountEntryShowsTheAccountsBalances() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name()); // its main screen has the menu drawer
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            // Keeps the last RootContainerActivity of the login's screen list; if none is there,
            // main stays null and the drawer lookup below throws.
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            BaseNavMenu menu = main.delegate.getDrawerMenu();
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1); // lays the drawer's rows out
            ArrayList<View> found = new ArrayList<>();
            menu.recyclerView.findViewsWithText(found, main.getString(R.string.IMPACT_ACCOUNT_TITLE), View.FIND_VIEWS_WITH_TEXT);
            // Drops matches that are not on screen, so only an entry of the opened drawer can be
            // clicked.
            found.removeIf(v -> !v.isShown());
            assertFalse("the drawer's Account entry", found.isEmpty());
            View entry = found.get(0);
            // The match is usually a text inside a row, so this climbs until the parent is the
            // RecyclerView and the click lands on the whole row item.
            while (!(entry.getParent() instanceof RecyclerView)) {
                entry = (View) entry.getParent();
            }
            entry.performClick();
            Intent open = StartTour.waitForNextStart(main);
            assertEquals(AccountDetailsActivity.class.getName(), open.getComponent().getClassName());
            Activity details = Robolectric.buildActivity(AccountDetailsActivity.class, open).setup().visible().get();
            String netLiq = null;
            // At most 300 rounds, each advancing the main looper by 100 ms and sleeping 50 ms of
            // real time; the loop ends early once a value is found.
            for (int i = 0; i < 300 && netLiq == null; i++) { // the balances come from the stand-in
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                List<TextView> texts = shown(details.getWindow().getDecorView());
                // Takes the text right after each "Net liquidation" label in the depth-first order
                // of shown; t + 1 < size keeps the value index inside the list, and a later match
                // overwrites an earlier one.
                for (int t = 0; t + 1 < texts.size(); t++) {
                    netLiq = "Net liquidation".contentEquals(texts.get(t).getText()) ? texts.get(t + 1).getText().toString() : netLiq;
                }
            }
            StartTour.record(details, screens.size() + 2);
            Set<String> sent = server.netLiquidationsSent(user);
            assertFalse("the stand-in's net liquidation " + sent + " shown", netLiq == null);
            // Grouping commas are stripped before the lookup, so a shown "12,345.67" is compared
            // as "12345.67".
            assertTrue("net liquidation " + netLiq + " (sent " + sent + ")", sent.contains(netLiq.replace(",", "")));
        } finally {
            server.stop();
        }
    }

    /**
     * Collects visible TextViews with non-empty text depth-first, each parent before its children;
     * the label-then-value scan relies on this order.
     */
    private static List<TextView> shown(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
