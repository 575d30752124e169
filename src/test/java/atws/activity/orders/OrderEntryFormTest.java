package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.activity.base.OrderSubscriptionController;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import control.Control;
import control.Record;
import orders.OrderRulesResponse;

/**
 * The buy order entry, opened for a contract with the intent the app builds for it (trading being
 * allowed for the stand-in's user), shows its form: account, quantity and price rows. It asks the
 * back-end stand-in for the order rules (c); they reach the form for the logged-in account, priced
 * at the ask the stand-in quotes, and the form takes the order made from them. Its menu opens the
 * trading presets, whose stock size typed on their page the next ticket starts with. From there the
 * orders screen opens with the intent the app builds for its orders page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderEntryFormTest {

    @Test
    public void orderEntryFormTakesTheOrderRules() throws Exception {
        StartTour.useWebView(); // the trading presets' page opens in the app's web view
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            OrderSubscriptionController order = entry.getOrderSubscriptionController();
            Record quote = Control.instance().getRecord("265598@NASDAQ");
            OrderEntryDataHolder form = ((OrderEditFragment) entry.getMainFragment()).getOrderHolder();
            assertNotNull("the entry's form", form);
            assertNotNull("the form's quantity row", form.quantityItem);
            assertEquals(entry.getString(R.string.QUANTITY), ((TextView) entry.findViewById(R.id.quantity).findViewById(R.id.order_field_label)).getText().toString());
            assertNotNull("the form's price row", form.limitPriceItem);
            for (long end = System.currentTimeMillis() + 60_000; (!form.isRulesLoaded() || quote.getAskPrice() == null)
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            StartTour.record(entry, screens.size() + 1);
            OrderRulesResponse rules = form.getOrderRules();
            assertNotNull("the form's order rules", rules);
            assertSame(order.getOrder(), form.getOrder());
            // the rules keep their message's text (as their account id), from which a screen they are handed to rebuilds them
            assertEquals(rules.getLimitPrice(), orders.OrderRulesResponse.fromSnapshot(new orders.OrderKey(rules.getAccountId(), rules.getTimestamp())).getLimitPrice());
            double ask = Double.parseDouble(quote.getAskPrice());
            assertEquals(ask, rules.getLimitPrice(), ask * 0.01);
            // a stock's ticket asks for the stock-only quote fields (bid and ask sizes among them)
            assertTrue(((OrderEditFragment) entry.getMainFragment()).orderTelemetry.createFieldSet().flags().contains(app.impact.icons.MarketDataField.BID_SIZE));

            // the ticket's menu opens the trading presets (through the app's start screen); the stocks'
            // size set on their page is kept by the stand-in, and the next ticket starts from it
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            ((PageConfigContext) entry.getMenuItems().get(0)).getAction().run();
            Robolectric.buildActivity(RootContainerActivity.class, StartTour.waitForNextStart(entry)).setup();
            Activity presets = Robolectric.buildActivity(TradingSettingsActivity.class, StartTour.waitForNextStart(entry)).setup().visible().get();
            WebView page = presets.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(page);
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            Object bridge = shadowOf(page).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"user_input\",\"data\":{\"secType\":\"STK\",\"size\":\"25\"}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"STK\":\"25\""));
            assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("\"STK\":\"25\""));
            Intent nextIntent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            navigation.IntentHelper.prepare(screens.get(screens.size() - 1), nextIntent); // a ticket of its own, as the app starts it
            OrderEditActivity next = Robolectric.buildActivity(OrderEditActivity.class, nextIntent).setup().visible().get();
            TextView quantity = next.findViewById(R.id.hint_text);
            StartTour.waitFor(() -> quantity.getText().toString().startsWith("25 "));
            StartTour.record(next, screens.size() + 2);
            assertTrue(quantity.getText().toString(), quantity.getText().toString().startsWith("25 "));

            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).toIntent(entry), screens);
            assertEquals(TransactionHistoryActivity.class, screens.get(screens.size() - 1).getClass());
        } finally {
            server.stop();
        }
    }
}
