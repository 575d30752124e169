package atws.shared.chart;

import android.view.MotionEvent;

import app.contracts.ComboContract;
import app.studies.ChartData;

/**
 * Who shows a chart: a view that draws it, or a listener that takes the painted series (a web
 * chart). The latter implements the second group; the first group passes to it by default.
 */
public interface ChartTraderListener {

    default ChartLookAndFeel getLookAndFeel() {
        return ChartLookAndFeel.DEFAULT;
    }

    default void onBitmapReady2(ChartData chartData, ChartPaintResult chartPaintResult) {
        onBitmapReady(chartData, chartPaintResult.paintData());
    }

    /** A listener without a view of its own is never destroyed. */
    default boolean isDestroyed(ComboContract comboContract) {
        return false;
    }

    /** A listener without a view has no area to paint a bitmap in. */
    default int getPaintHeight() {
        return 0;
    }

    default int getPaintWidth() {
        return 0;
    }

    default void showProgress(String message, ChartData chartData) {
        onStatus(message, chartData);
    }

    default void onTraderLineTouch(ChartTraderLine line, MotionEvent ev) {
        onLineTouched(line, ev);
    }

    // ---- a listener that takes the painted series (views draw through the methods above and
    // ---- leave these; they take nothing)

    /** The id of the listener's next request of chart data; a view makes none. */
    default int nextRequestId() {
        return 0;
    }

    default void onBitmapReady(ChartData key, ChartPaintData chartPaintData) {
    }

    default void onLineTouched(ChartTraderLine line, MotionEvent event) {
    }

    default void onStatus(String statusText, ChartData key) {
    }

    /** 0 for a view that draws the chart, 1 for a listener that takes the series. */
    default int listenerType() {
        return 0;
    }

    default ChartOverlay overlay() {
        return null;
    }

    default boolean isChartTraderAllowed(ComboContract conidEx) {
        return false;
    }
}
