package atws.activity.melneno.restapiwebapp.tradingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.activity.jaltavio.WorkingLimitOrderTest;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import android.webkit.WebView;
import atws.StartTour;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A user whom the server grants the TradingView chart (feature 233) opens a contract's full-screen
 * chart: it is the TradingView web app, whose address carries the chart's parameters and the
 * contract; the page's "get_symbol_data" through the $app bridge is answered with the contract's
 * symbol data, its "get_md_history" with the stand-in's bars of the chart, and its "get_indicators" with the
 * chart's studies. With a limit order of the user's working for the contract, its "subscribe_orders" gets that
 * order, its "modify_order" opens the order's ticket with the page's price, and its "cancel_order" asks and,
 * on Cancel order (beside Keep order), cancels the order in the stand-in's book; its "subscribe_position" gets the account's position;
 * its "save_chart_settings" is what the chart opened again comes with (bar size, chart type). Above the page, the
 * header shows the contract and its last price as the stand-in trades it; its switch turned off (confirmed) brings
 * the classic chart back, whose switch on brings TradingView again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradingViewChartTest {

    @Test
    public void fullScreenChartIsTheTradingViewPage() throws Exception {
        StartTour.useWebView();
        System.setProperty("standin.features", "233");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            Record record = Control.instance().getRecord("265598@NASDAQ");
            record.subscribe((app.subscription.RecordListener) r -> { });
            for (int i = 0; i < 200 && record.contractDetails() == null; i++) {
                idle(50);
                Thread.sleep(50);
            }
            // a buy limit order for AAPL below its price rests in the stand-in's book: the chart's orders
            double below = Math.floor(server.priceRange("AAPL")[0] * 0.9);
            Intent ticket = BaseOrderEditFragment.createLaunchIntent(main, null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, ticket).setup().get();
            StartTour.waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            entry.findViewById(R.id.orderTypeContainer).performClick();
            WorkingLimitOrderTest.pick("LIMIT");
            WorkingLimitOrderTest.type(entry, R.id.quantityUnit, "5");
            WorkingLimitOrderTest.type(entry, R.id.algoPricePreset, Double.toString(below));
            entry.findViewById(R.id.submit_button).performClick();
            String user = StandInServer.defaultUser();
            StartTour.waitFor(() -> !server.ordersOf(user).isEmpty());
            String[] resting = server.ordersOf(user).get(0);
            StartTour.waitForNextStart(entry); // the post-trade screen that the submit opens (PostTradeTest)
            FullScreenChartActivity.launch(main, record);
            FullScreenChartActivity chart = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(main)).setup().visible().get();
            WebView web = chart.findViewById(R.id.tws_web_view);
            assertNotNull("the TradingView page's web view", web);
            StartTour.waitForPage(web);
            // the header above the page (ChartHeaderPanel): the contract, its last price following the stand-in's quotes,
            // the switch back to the classic chart, and the new chart mode's tooltip on it
            android.widget.TextView lastPrice = chart.findViewById(R.id.last_price);
            assertTrue(((android.widget.TextView) chart.findViewById(R.id.symbol)).getText().toString().contains("AAPL"));
            double traded = Math.floor(server.priceRange("AAPL")[1] * 2);
            server.trade("AAPL", traded);
            StartTour.waitFor(() -> Math.abs(parse(lastPrice.getText()) - traded) < traded * 0.05);
            assertTrue(((androidx.appcompat.widget.SwitchCompat) chart.findViewById(R.id.tv_mode)).isChecked());
            StartTour.waitFor(() -> atws.activity.scanners.StockScannerTest.find(chart.getWindow().getDecorView(), "Try our new charts") != null);
            StartTour.record(chart, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            // the code's own address of the TradingView page (TradingViewUrlLogic.applyInitData), with the chart's parameters
            assertTrue(url, url.contains("conid=265598%40NASDAQ") && url.contains("last_bar_size=") && url.contains("last_chart_type="));

            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"get_symbol_data\",\"data\":{}}");
            idle(500);
            String sent = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the contract's symbol data: " + sent, sent.contains("symbol_data") && sent.contains("AAPL"));

            // the page asks for the bars of its chart: the stand-in's chart data comes back as the page's history
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge,
                    "{\"action\":\"get_md_history\",\"data\":{\"requestID\":7,\"period\":\"1d\",\"bar\":\"5m\",\"first_request\":1}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("md_history"));
            String history = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the chart's bars: " + history, history.contains("\"requestID\":7") && history.contains("\"md_history\":{") && history.contains("\"data\":[{"));

            // the page follows the chart: the stand-in streams its last bar, which the page gets as md_update
            send(bridge, "{\"action\":\"get_md_update\",\"data\":{\"requestID\":8,\"resolution\":\"5\"}}");
            StartTour.waitFor(() -> lastClose(shadowOf(web).getLastEvaluatedJavascript()) == last(server.sentCloses(265598)));
            String update = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the moving bar: " + update, update.contains("\"action\":\"md_update\"") && update.contains("\"requestID\":8"));

            // the page asks for the chart's studies: none are set up for the stock, and the page gets the empty list
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"get_indicators\",\"data\":{}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"indicators\""));
            String indicators = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the chart's studies: " + indicators, indicators.contains("\"action\":\"indicators\""));

            // the page subscribes to the chart's orders: it gets the working order, with its side and limit
            send(bridge, "{\"action\":\"subscribe_orders\",\"data\":{\"requestID\":11}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"id\":\"" + resting[0] + "\""));
            String orders = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the working order: " + orders, orders.contains("\"requestID\":11") && orders.contains("\"side\":\"B\""));

            // the page drags the order's line to a new price: the ticket of that order opens with the price
            send(bridge, "{\"action\":\"modify_order\",\"data\":{\"orderId\":\"" + resting[0] + "\",\"price\":\"" + (below - 1) + "\"}}");
            // (the chart's switch logic starts the app's start screen, which opens the parked ticket)
            List<Activity> opened = StartTour.follow(StartTour.waitForNextStart(chart), new java.util.ArrayList<>(), StartTour.OPEN_MS);
            Activity modifyTicket = opened.get(opened.size() - 1);
            assertEquals(OrderEditActivity.class, modifyTicket.getClass());
            assertEquals(Long.parseLong(resting[0]), modifyTicket.getIntent().getLongExtra("atws.act.order.orderId", -1));
            assertEquals(below - 1, modifyTicket.getIntent().getDoubleExtra("atws.act.order.dominant_price", 0), 0.001);
            StartTour.waitFor(((OrderEditFragment) ((OrderEditActivity) modifyTicket).getMainFragment()).getOrderHolder()::isRulesLoaded);
            StartTour.record(modifyTicket, "OrderEditActivity-fromChart", screens.size() + 2);

            // the page's cancel of the order: the question, and on yes the stand-in cancels it
            send(bridge, "{\"action\":\"cancel_order\",\"data\":{\"orderId\":\"" + resting[0] + "\"}}");
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            String asked = ((android.widget.TextView) question.findViewById(android.R.id.message)).getText().toString();
            assertTrue(asked, asked.contains("BUY 5 AAPL LMT @ " + String.format(java.util.Locale.ROOT, "%.2f", below)));
            StartTour.record(question, "CancelOrderQuestion", screens.size() + 3);
            assertEquals(chart.getString(R.string.CANCEL_ORDER), question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Keep order", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartTour.waitFor(() -> "Cancelled".equals(server.ordersOf(user).get(0)[5]));
            assertEquals("Cancelled", server.ordersOf(user).get(0)[5]);

            // the page follows the position: it gets the account's AAPL position in the stand-in
            String[] held = server.positionsOf(user).stream().filter(p -> p[0].equals("AAPL")).findFirst().orElse(null);
            send(bridge, "{\"action\":\"subscribe_position\",\"data\":{\"requestID\":12}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"action\":\"subscribe_position\""));
            String position = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the position: " + position, held != null && position.contains("\"requestID\":12")
                    && position.contains("\"position_size\":\"" + String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(held[1])) + "\""));

            // the page saves its chart settings: the chart opened again comes with them (its address)
            send(bridge, "{\"action\":\"save_chart_settings\",\"data\":{\"last_chart_type\":\"bar\",\"last_bar_size\":\"1h\"}}");
            idle(200);
            chart.finish();
            FullScreenChartActivity.launch(main, record);
            FullScreenChartActivity again = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(main)).setup().visible().get();
            WebView reopened = again.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(reopened);
            String saved = shadowOf(reopened).getLastLoadedUrl();
            assertTrue(url + " then " + saved, !url.contains("last_bar_size=1h&") && saved.contains("last_bar_size=1h") && saved.contains("last_chart_type=bar"));

            // the header's switch turned off asks first; on "I am sure" the classic chart comes back, and its switch on brings TradingView again
            ((androidx.appcompat.widget.SwitchCompat) again.findViewById(R.id.tv_mode)).setChecked(false);
            StartTour.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != question
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(chart.getString(R.string.TV_CHART_OFF_CONFIRM), ((android.widget.TextView) off.findViewById(android.R.id.message)).getText().toString());
            StartTour.record(off, "TradingViewOff", screens.size() + 4);
            off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            FullScreenChartActivity classic = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(again)).setup().visible().get();
            assertTrue(classic.mNativeChartFragment != null && classic.findViewById(R.id.tws_web_view) == null);
            StartTour.record(classic, "ClassicChart", screens.size() + 5);
            ((androidx.appcompat.widget.SwitchCompat) classic.findViewById(R.id.tv_mode)).setChecked(true);
            FullScreenChartActivity tradingView = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(classic)).setup().visible().get();
            assertNotNull("TradingView again", tradingView.findViewById(R.id.tws_web_view));
            StartTour.record(tradingView, "TradingViewAgain", screens.size() + 6);
        } finally {
            System.clearProperty("standin.features");
            server.stop();
        }
    }

    static void send(Object bridge, String json) throws Exception {
        bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, json);
    }

    /** The close of the md_update in the script (in hundredths), -1 when it is none. */
    static long lastClose(String script) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"md_update\":\\{.*\"c\":([0-9.]+)").matcher(String.valueOf(script));
        return m.find() ? Math.round(Double.parseDouble(m.group(1)) * 100) : -1;
    }

    /** The number that a price label shows, NaN when it shows none. */
    static double parse(CharSequence label) {
        try {
            return Double.parseDouble(label.toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static long last(List<Long> closes) {
        return closes.isEmpty() ? -2 : closes.get(closes.size() - 1);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
