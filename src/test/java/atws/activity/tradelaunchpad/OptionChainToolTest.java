package atws.activity.tradelaunchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.TextView;
import atws.StartTour;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import utils.FeaturesHelper;

/**
 * The trade launcher's Option Chain tool opens the multi-selection contract search; "AAPL" typed
 * there lists AAPL's stock (the search drops only combos), and the stock picked opens its details,
 * whose Options row opens AAPL's chain: its page gets the stand-in's strikes around AAPL's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionChainToolTest {

    @Test
    public void optionChainToolSearchesTheUnderlyingAndOpensItsChain() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject("{\"features\":[{\"id\":\"COMBO_WEBAPP\",\"state\":1}]}"));
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            waitFor(() -> aapl.lastPrice() != null); // the watchlist's quotes are in
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            TradeLaunchpadTest.idle(1500);
            GridLayout grid = main.findViewById(R.id.toolbox_grid_layout);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tool = grid.getChildAt(i);
                if (main.getString(R.string.OPTION_CHAIN).equals(((TextView) tool.findViewById(R.id.text)).getText().toString())) {
                    tool.performClick();
                }
            }
            Intent searchIntent = StartTour.waitForNextStart(main);
            assertEquals(QueryContractActivity.class.getName(), searchIntent.getComponent().getClassName());
            Intent detailsIntent = TradeLaunchpadTest.pickAapl(searchIntent);
            assertEquals(ContractDetailsActivity2.class.getName(), detailsIntent.getComponent().getClassName());
            assertEquals("265598@NASDAQ", detailsIntent.getStringExtra("atws.activity.conidExchange"));
            ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent).setup().visible().get();
            TextView options = details.findViewById(R.id.primaryText);
            waitFor(() -> options.isShown() && options.hasOnClickListeners());
            StartTour.record(details, screens.size() + 1);
            options.performClick();

            Intent opened = StartTour.waitForNextStart(details);
            assertEquals(WebAppComboActivity.class.getName(), opened.getComponent().getClassName());
            WebAppComboActivity chain = Robolectric.buildActivity(WebAppComboActivity.class, opened).setup().visible().get();
            WebView web = chain.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            assertEquals("AAPL", ((TextView) chain.findViewById(R.id.symbol)).getText().toString());
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("strikes"));
            StartTour.record(chain, screens.size() + 2);
            String script = shadowOf(web).getLastEvaluatedJavascript();
            JSONObject page = new JSONObject(script.substring(script.indexOf("{\"symbol\""), script.lastIndexOf('}') + 1));
            assertEquals("AAPL", page.getString("symbol"));
            JSONArray strikes = page.getJSONObject("strikes").getJSONArray("contracts");
            double[] walked = server.priceRange("AAPL");
            assertTrue(strikes + " around " + walked[0], strikes.getJSONObject(0).getDouble("strike") < walked[0]
                    && walked[1] < strikes.getJSONObject(strikes.length() - 1).getDouble("strike"));
        } finally {
            server.stop();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            TradeLaunchpadTest.idle(100);
        }
    }
}
