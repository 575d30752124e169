package atws.activity.melneno.restapiwebapp.tradingview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * chart's studies.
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
            FullScreenChartActivity.launch(main, record);
            FullScreenChartActivity chart = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(main)).setup().visible().get();
            WebView web = chart.findViewById(R.id.tws_web_view);
            assertNotNull("the TradingView page's web view", web);
            StartTour.waitForPage(web);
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

            // the page asks for the chart's studies: none are set up for the stock, and the page gets the empty list
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"get_indicators\",\"data\":{}}");
            StartTour.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"indicators\""));
            String indicators = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue("the page gets the chart's studies: " + indicators, indicators.contains("\"action\":\"indicators\""));
        } finally {
            System.clearProperty("standin.features");
            server.stop();
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
