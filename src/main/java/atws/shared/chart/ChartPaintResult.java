package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import chart.ChartPaintSettings;

/**
 * What a chart view shows: a message (while loading, or when the chart cannot be drawn), the
 * bitmap a chart was painted into, or a painter that paints the chart straight onto a canvas.
 */
public class ChartPaintResult {

    /**
     * A chart to paint with its painter, into a bitmap or straight onto the view's canvas.
     */
    public static class BitmapResult extends ChartPaintResult {
        private final boolean m_rthOnly;
        private final boolean m_readOnly;
        private final ChartView.Mode m_mode;

        /**
         * @param rthOnly     true when the chart shows regular trading hours only
         * @param readOnly    true for a chart that takes no touches
         * @param allNeeded   true when all the data the chart needs has arrived
         */
        public BitmapResult(ChartPainter painter, boolean rthOnly, boolean readOnly, boolean allNeeded, ChartView.Mode mode) {
            super(null, painter, null);
            m_rthOnly = rthOnly;
            m_readOnly = readOnly;
            m_mode = mode;
            setAllNeededData(allNeeded);
        }

        public boolean isRthOnly() {
            return m_rthOnly;
        }

        @Override
        public boolean paint(Canvas canvas, int width, int height, ChartLookAndFeel lookAndFeel, float density) {
            ChartPainter painter = getPainter();
            if (painter == null) {
                return true;
            }
            ChartPaintSettings settings = new ChartPaintSettings(0, 0, width, height, !m_readOnly, painter.getGraphType());
            settings.setMode(m_mode);
            settings.setSnapshot(isSnapshot());
            painter.paint(canvas, settings, density, lookAndFeel, true);
            return isCancelled();
        }
    }

    private final String m_text;
    private final Bitmap m_image;
    private final ChartPainter m_painter;
    private final boolean m_keepChart;
    private boolean m_allNeededData = true;
    private volatile boolean m_cancelled;
    private boolean m_animated;
    private boolean m_snapshot;

    /**
     * A message instead of a chart.
     */
    public ChartPaintResult(String text) {
        this(text, false);
    }

    /**
     * A message; with keepChart the chart shown so far stays, for messages that only inform.
     */
    public ChartPaintResult(String text, boolean keepChart) {
        m_text = text;
        m_image = null;
        m_painter = null;
        m_keepChart = keepChart;
    }

    /**
     * A chart painted into the image by the painter; the error text tells what went wrong, null
     * when nothing did.
     */
    public ChartPaintResult(Bitmap image, ChartPainter painter, String errorText) {
        m_text = errorText;
        m_image = image;
        m_painter = painter;
        m_keepChart = false;
    }

    public Bitmap getImage() {
        return m_image;
    }

    public Bitmap getBitmap() {
        return m_image;
    }

    public ChartPainter getPainter() {
        return m_painter;
    }

    public String getText() {
        return m_text;
    }

    public String getMessage() {
        return m_text;
    }

    public String getStatusMessage() {
        return m_text;
    }

    public String getStatusText() {
        return m_text;
    }

    /**
     * The result as a listener that reads the series takes it: the painted series (scaled as
     * given, volume factor 1), the error text, and whether the paint was cancelled.
     */
    public ChartPaintData paintData() {
        BarGraphPainter main = m_painter != null ? m_painter.getMainPainter() : null;
        app.studies.TradePageCounterItem series = main != null ? main.getSeries() : null;
        ChartUiData uiData = series != null ? new ChartUiData(new chart.PriceSeries(new charting.GraphData(series, 1L, null, null))) : null;
        return new ChartPaintData(uiData, getErrorText(), isCancelled());
    }

    /**
     * The message of a result without a chart; null for a chart.
     */
    public String getErrorText() {
        return canPaint() ? null : m_text;
    }

    /**
     * Whether there is a chart to show: an image or a painter.
     */
    public boolean canPaint() {
        return m_image != null || m_painter != null;
    }

    public boolean isReady() {
        return canPaint();
    }

    /**
     * Whether the chart shown so far stays under this result's message.
     */
    public boolean keepsChart() {
        return m_keepChart;
    }

    public boolean hasAllNeededData() {
        return m_allNeededData;
    }

    protected void setAllNeededData(boolean allNeededData) {
        m_allNeededData = allNeededData;
    }

    /**
     * A chart is complete when its painter has all its data.
     */
    public boolean isCompleted() {
        return canPaint() && (m_painter == null || !m_painter.isBusy());
    }

    /**
     * Whether the view must lay out again: a chart that replaced a message.
     */
    public boolean needsRelayout() {
        return canPaint();
    }

    public boolean isAnimated() {
        return m_animated;
    }

    public void setPaintAnimated(boolean animated) {
        m_animated = animated;
        if (m_painter != null) {
            m_painter.setAnimated(animated);
        }
    }

    public boolean isSnapshot() {
        return m_snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    /**
     * Stops a paint in progress: the painting thread drops its result.
     */
    public void cancel() {
        m_cancelled = true;
    }

    public boolean isCancelled() {
        return m_cancelled;
    }

    /**
     * Paints the chart onto the canvas.
     *
     * @return true when the paint was cancelled or there was nothing to paint, so its result must
     * not be shown
     */
    public boolean paint(Canvas canvas, int width, int height, ChartLookAndFeel lookAndFeel, float density) {
        if (m_image != null) {
            canvas.drawBitmap(m_image, null, new android.graphics.Rect(0, 0, width, height), null);
            return m_cancelled;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ChartPaintResult[" + (m_image != null ? "image " + m_image.getWidth() + "x" + m_image.getHeight() : m_painter != null ? "painter" : m_text) + "]";
    }
}
