package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryDataHolder;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.ArrayList;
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
 * on the page opens that option's details, whose Buy opens the order ticket for that option. A spread
 * picked on the page (that call bought, the next one sold) opens the combo's details: its two legs,
 * whose Details button lists them with the stand-in's quotes, its price the legs' difference, and its
 * Buy opens the ticket for the combo.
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

            // a spread picked on the page (that call bought, the next strike's call sold) opens the combo's details:
            // its legs, whose Details lists them with their quotes, and its price from theirs; its Buy opens the ticket for it
            String sold = strikes.getJSONObject(8).getJSONObject("call").getString("conidEx");
            String spread = "265598@SMART;AAPL;USD;" + call + "/+1," + sold + "/-1";
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    new JSONObject().put("action", "select_contract").put("data", new JSONObject().put("conidEx", spread)).toString());
            ContractDetailsActivity2 combo = Robolectric.buildActivity(ContractDetailsActivity2.class, StartTour.waitForNextStart(chain)).setup().visible().get();
            ComboLegsSectionWrapper legs = (ComboLegsSectionWrapper) combo.getSectionById("legs");
            legs.getRootView().findViewById(R.id.sectionTitleContainer).performClick();
            ContractDetailsTest.waitFor(() -> legs.detailsButton != null && legs.detailsButton.isShown() && legs.legsDetailsView.getChildCount() == 2
                    && legs.detailsButton.getGlobalVisibleRect(new android.graphics.Rect()));
            StartTour.record(combo, screens.size() + 5);
            List<String> legTexts = ContractDetailsTest.texts(legs.legsDetailsView, new ArrayList<>());
            assertEquals(List.of("Buy", "1", "AAPL", "Sell", "1", "AAPL"), List.of(legTexts.get(0), legTexts.get(1), legTexts.get(2), legTexts.get(6), legTexts.get(7), legTexts.get(8)));
            legs.detailsButton.performClick();
            QuotesActivity legQuotes = Robolectric.buildActivity(ComboLegsQuotesActivity.class, StartTour.waitForNextStart(combo)).setup().visible().get();
            Record bought = Control.instance().getRecord(call);
            Record sell = Control.instance().getRecord(sold);
            boolean[] quoted = {false}; // the prices move: checked on the texts of one moment
            ContractDetailsTest.waitFor(() -> quoted[0] = ContractDetailsTest.texts(legQuotes.findViewById(R.id.swiper), new ArrayList<>())
                    .containsAll(List.of(bought.lastPrice(), sell.lastPrice())));
            StartTour.record(legQuotes, screens.size() + 6);
            assertTrue(quoted[0]);
            assertFalse("no loading row under the quoted legs", ContractDetailsTest.texts(legQuotes.findViewById(R.id.swiper), new ArrayList<>())
                    .contains(legQuotes.getString(R.string.LOADING)));
            double price = Double.parseDouble(((TextView) combo.findViewById(R.id.priceS)).getText().toString());
            assertEquals(Double.parseDouble(bought.lastPrice()) - Double.parseDouble(sell.lastPrice()), price, 0.05);
            ((List<PageConfigContext>) combo.getMenuItems()).stream().filter(c -> "Buy".equals(c.getAutomationId())).findFirst().get().getAction().run();
            Intent comboOrder = StartTour.waitForNextStart(combo);
            OrderEditActivity comboTicket = Robolectric.buildActivity(OrderEditActivity.class, comboOrder).setup().visible().get();
            OrderEntryDataHolder comboForm = ((OrderEditFragment) comboTicket.getMainFragment()).getOrderHolder();
            ContractDetailsTest.waitFor(comboForm::isRulesLoaded);
            StartTour.record(comboTicket, screens.size() + 7);
            ContractSelectedParcelable spreadOrdered = comboOrder.getParcelableExtra("atws.contractdetails.data");
            assertEquals("BAG", spreadOrdered.getSecTypeCode());
            assertEquals(2, spreadOrdered.getQuoteItem().getConIdEx().getLegs().size());
        } finally {
            server.stop();
        }
    }
}
