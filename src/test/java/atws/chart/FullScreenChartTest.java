package atws.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.studies.ValueRow;
import atws.StartTour;
import atws.shared.activity.base.ChartSubscription;
import backend.StandInServer;
import control.Control;
import control.Record;

/**
 * The full-screen chart of a contract, opened as the app opens it for a record, asks the
 * back end for the contract's history and holds the series that the chart draws: the closes of
 * the bars that the stand-in computed and sent; its view paints them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the chart takes its holder's size once: the picture's 1080x1920
public class FullScreenChartTest {

    static final int CONID = 265598;
    /** The contract's record as the stand-in's stored watchlist (shown on the main screen) names it. */
    static final String WATCHLIST_KEY = CONID + "@NASDAQ";

    @Test
    public void chartHoldsTheHistoryOfTheContract() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // the contract's record, subscribed as the contract screen that opens the chart subscribes it
            Record record = Control.instance().getRecord(WATCHLIST_KEY);
            record.subscribe((app.subscription.RecordListener) r -> { });
            for (int i = 0; i < 200 && record.getStudyInfo() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            FullScreenChartActivity.launch(main, record);
            FullScreenChartActivity chart = (FullScreenChartActivity) Robolectric.buildActivity(FullScreenChartActivity.class,
                    StartTour.waitForNextStart(main)).setup().visible().get();
            ChartSubscription subscription = chart.getSubscription4().getChartSubscription();
            for (int i = 0; i < 300 && (subscription.chartData == null || subscription.chartData.getSeries().size() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the chart view paints the series once the panel has its size and the painter's result came
            atws.shared.chart.ChartView view = chart.mNativeChartFragment.chartView.getChartViewInstance();
            for (int i = 0; i < 300 && (view.getChartPaintData() == null || !view.getChartPaintData().canPaint()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("the chart is drawn", view.isShown() && view.getChartPaintData().canPaint());
            StartTour.record(chart, 20);
            // the stand-in streams the last bar as it moves: the chart follows it
            java.util.concurrent.atomic.AtomicReference<List<Long>> sent = new java.util.concurrent.atomic.AtomicReference<>();
            StartTour.waitFor(() -> sent.updateAndGet(was -> server.sentCloses(CONID)).equals(closes(subscription)));
            List<Long> drawn = closes(subscription);
            assertFalse(drawn.isEmpty());
            assertEquals(sent.get(), drawn);
        } finally {
            server.stop();
        }
    }

    static List<Long> closes(ChartSubscription subscription) {
        List<Long> drawn = new ArrayList<>();
        for (ValueRow row : subscription.chartData.getSeries().getRows()) {
            drawn.add(row.close());
        }
        return drawn;
    }
}
