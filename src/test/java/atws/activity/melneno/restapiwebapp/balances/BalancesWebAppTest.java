/*
 * Opens the portfolio's Balances tab after login and checks the web app fragment it hosts. Web
 * view support is switched on before the server starts. The portfolio tab is opened, and the tab
 * whose text equals the Balances string is selected. Because fragments nest, find and portfolio
 * search the fragment tree depth first, starting from the activity's fragment manager. The test
 * checks the loaded address, then sends the ready message through the $app bridge and expects the
 * spinner to go from visible to gone.
 */
package atws.activity.melneno.restapiwebapp.balances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import atws.StartTour;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portfolio's Balances tab hosts the balances web app: it asks the session for the
 * portfolio_balances link and loads the stand-in's page with the app's parameters (the account,
 * privacy mode, platform); the page's "ready" message through the $app bridge takes the loading
 * spinner away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalancesWebAppTest {

    @Test
    public void balancesTabLoadsTheBalancesPage() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            StartTour.waitForNextStart(main);
            TabLayout tabs = portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getTabLayout();
            // Every tab is checked and each one carrying the Balances text is selected;
            // contentEquals is used because the tab text is a CharSequence.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (main.getString(R.string.BALANCES).contentEquals(tabs.getTabAt(i).getText())) {
                    tabs.getTabAt(i).select();
                }
            }
            // Advancing the main looper by one second lets the selected tab's fragment be created
            // before it is searched for.
            idle(1000);
            BalancesWebAppFragment balances = find(((FragmentActivity) main).getSupportFragmentManager().getFragments(), null);
            assertNotNull("the Balances tab shows the balances web app", balances);
            WebView web = balances.getView().findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            StartTour.record(main, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            // The address must start with the portfolio_balances path and acctId, followed by
            // further parameters after '&'; those others are only checked for presence.
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/portfolio_balances?acctId="
                    + StandInServer.accountOf(StandInServer.defaultUser()) + "&"));
            assertTrue(url, url.contains("privacyMode=false") && url.contains("platform=aTWS"));

            View spinner = balances.getSpinnerView();
            assertEquals(View.VISIBLE, spinner.getVisibility());
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            // sendJSON is called by reflection because the bridge is known here only as the object
            // registered under "$app".
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"ready\"}");
            idle(500);
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            server.stop();
        }
    }

    /**
     * Searches fragments and their children depth first, carrying found through each call, so a
     * later match replaces an earlier one; it returns the last match in tree order, or null when
     * there is none.
     */
    static BalancesWebAppFragment find(List<Fragment> fragments, BalancesWebAppFragment found) {
        for (Fragment f : fragments) {
            found = f instanceof BalancesWebAppFragment ? (BalancesWebAppFragment) f : find(f.getChildFragmentManager().getFragments(), found);
        }
        return found;
    }

    /**
     * Unlike find, returns the first PortfolioContainerFragment met depth first, or null when the
     * tree holds none.
     */
    static PortfolioContainerFragment portfolio(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            PortfolioContainerFragment p = f instanceof PortfolioContainerFragment ? (PortfolioContainerFragment) f : portfolio(f.getChildFragmentManager().getFragments());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by ms, running whatever is posted in that span, without any
     * real sleep.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
