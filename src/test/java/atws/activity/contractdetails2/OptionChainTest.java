package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.contract.selection.ContractSelectedParcelable;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryDataHolder;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import utils.FeaturesHelper;

/**
 * The classic flavour's option chain (a web app, on with the server's A/B features): AAPL's details
 * (its watchlist row) show the Options row, which opens the chain for AAPL; its page loads, the
 * app's handshake names the underlying and the stand-in's chain reaches the page: the next Fridays,
 * the strikes around AAPL's price with their calls and puts and quotes. The call at the money picked
 * on the page opens that option's details, whose Buy opens the order ticket for that option.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionChainTest {

    @Test
    public void optionsRowShowsTheChainAndOpensThePickedOption() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            FeaturesHelper.saveIfChanged(FeaturesHelper.instance(), new JSONObject("{\"features\":[{\"id\":\"COMBO_WEBAPP\",\"state\":1}]}"));
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, StartTour.waitForNextStart(main)).setup().visible().get();
            TextView options = details.findViewById(R.id.primaryText);
            ContractDetailsTest.waitFor(() -> options.isShown() && options.hasOnClickListeners());
            StartTour.record(details, screens.size() + 1);
            assertEquals("Options", options.getText().toString());

            options.performClick();
            Intent opened = StartTour.waitForNextStart(details);
            assertEquals(WebAppComboActivity.class.getName(), opened.getComponent().getClassName());
            WebAppComboActivity chain = Robolectric.buildActivity(WebAppComboActivity.class, opened).setup().visible().get();
            WebView web = chain.findViewById(R.id.tws_web_view);
            ContractDetailsTest.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/option_chains?"));
            assertEquals("AAPL", ((TextView) chain.findViewById(R.id.symbol)).getText().toString());

            // the page has loaded: the app's handshake goes out, the stand-in's chain comes back to the page
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            ContractDetailsTest.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("strikes"));
            StartTour.record(chain, screens.size() + 2);
            String script = shadowOf(web).getLastEvaluatedJavascript();
            JSONObject page = new JSONObject(script.substring(script.indexOf("{\"symbol\""), script.lastIndexOf('}') + 1));
            assertEquals("AAPL", page.getString("symbol"));
            assertEquals(6, page.getJSONObject("chain").getJSONArray("expirations").length());
            JSONArray strikes = page.getJSONObject("strikes").getJSONArray("contracts");
            assertEquals(15, strikes.length());
            double[] walked = server.priceRange("AAPL");
            double low = strikes.getJSONObject(0).getDouble("strike");
            double high = strikes.getJSONObject(14).getDouble("strike");
            assertTrue(low + " .. " + high + " around " + walked[0], low < walked[0] && walked[1] < high);
            for (int i = 0; i < strikes.length(); i++) {
                assertTrue(strikes.getJSONObject(i).toString(), strikes.getJSONObject(i).getJSONObject("call").getDouble("ask") > 0
                        && strikes.getJSONObject(i).getJSONObject("put").getDouble("ask") > 0);
            }

            // the call at the money picked on the page opens that option's details
            String call = strikes.getJSONObject(7).getJSONObject("call").getString("conidEx");
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    new JSONObject().put("action", "select_contract").put("data", new JSONObject().put("conidEx", call).put("secType", "OPT")).toString());
            Intent next = StartTour.waitForNextStart(chain);
            assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
            ContractSelectedParcelable picked = ContractSelectedParcelable.fromIntent(next);
            assertEquals(call.substring(0, call.indexOf('@')), String.valueOf(picked.getContract().conid()));
            assertEquals("OPT", picked.getSecTypeCode());

            // the option's details: its Buy opens the order ticket for that option
            ContractDetailsActivity2 option = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().visible().get();
            ContractDetailsTest.waitFor(() -> !option.getMenuItems().isEmpty());
            StartTour.record(option, screens.size() + 3);
            PageConfigContext buy = ((List<PageConfigContext>) option.getMenuItems()).stream()
                    .filter(c -> "Buy".equals(c.getAutomationId())).findFirst().get();
            buy.getAction().run();
            Intent order = StartTour.waitForNextStart(option);
            assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
            OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, order).setup().visible().get();
            OrderEntryDataHolder form = ((OrderEditFragment) ticket.getMainFragment()).getOrderHolder();
            ContractDetailsTest.waitFor(form::isRulesLoaded);
            StartTour.record(ticket, screens.size() + 4);
            ContractSelectedParcelable ordered = order.getParcelableExtra("atws.contractdetails.data");
            assertEquals(call, ordered.getSymbolName());
            assertEquals("OPT", ordered.getSecTypeCode());
            assertEquals('B', form.getSide());
        } finally {
            server.stop();
        }
    }
}
