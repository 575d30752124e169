package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.studies.CaptureState;
import app.studies.ChartPane;
import app.studies.PriceFormatter;
import app.studies.SeriesMode;
import app.studies.TradePageCounterItem;
import app.studies.ValueRange;
import app.studies.ValueRow;

import chart.ChartLayer;
import chart.ChartPaintSettings;
import chart.ChartPaintUtils;
import chart.PainterBase;

import studies.PainterDataSet;
import studies.PointFactory;

/**
 * Paints one series into a data set: a line through its values, or bars (candles) for the bar
 * modes, the guide lines its layout adds, and the value labels of the y axis. The y scale of the
 * data set maps the values onto pixels; the data set's time span maps the times onto x.
 * <p>
 * Subclasses shape the painting through hooks: which points are drawn (isVisibleAt, canPaint,
 * shouldDrawPoint), how one point is drawn (plotPoint), what is done before and after the points
 * (setupPaint, startPaint, finishPaint) and which guide lines the layout adds (layoutBars).
 */
public class BarGraphPainter extends PainterBase {

    public static final int DEFAULT_TEXT_SIZE = 24;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("dd MMM HH:mm", Locale.US);

    /**
     * The values of one bar, as the chart's balloon shows them.
     */
    public static class BarInfo {

        /**
         * Formatted values of a bar.
         */
        public static class Values {
            private final String m_open;
            private final String m_high;
            private final String m_low;
            private final String m_close;
            private final String m_change;
            private final String m_volume;

            public Values(String open, String high, String low, String close, String change, String volume) {
                m_open = open;
                m_high = high;
                m_low = low;
                m_close = close;
                m_change = change;
                m_volume = volume;
            }

            public String getOpen() {
                return m_open;
            }

            public String getHigh() {
                return m_high;
            }

            public String getLow() {
                return m_low;
            }

            public String getClose() {
                return m_close;
            }

            public String getChange() {
                return m_change;
            }

            public String getVolume() {
                return m_volume;
            }
        }

        private final ValueRow m_row;
        private final Values m_values;

        public BarInfo(ValueRow row, Values values) {
            m_row = row;
            m_values = values;
        }

        public ValueRow getRow() {
            return m_row;
        }

        public Values getValues() {
            return m_values;
        }
    }

    /**
     * The price and time under the chart's cursor.
     */
    public static class CursorValue {
        private final String m_priceText;
        private final String m_timeText;

        public CursorValue(String priceText, String timeText) {
            m_priceText = priceText;
            m_timeText = timeText;
        }

        public String priceText() {
            return m_priceText;
        }

        public String timeText() {
            return m_timeText;
        }
    }

    /**
     * The two texts a painter shows at the start and the end of its strip.
     */
    public static class Labels {
        private String m_first;
        private String m_second;

        public void setTexts(String first, String second) {
            m_first = first;
            m_second = second;
        }

        public String getFirst() {
            return m_first;
        }

        public String getSecond() {
            return m_second;
        }
    }

    protected final TradePageCounterItem m_series;
    protected final boolean m_dataSeries;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    protected final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Labels m_labels = new Labels();
    private final List<int[]> m_guideLines = new ArrayList<>();
    private Canvas m_canvas;
    private ChartLookAndFeel m_colors = ChartLookAndFeel.DEFAULT;
    private float m_scale = 1;
    private boolean m_animated;
    private boolean m_detailMode;
    private int m_labelPadding;
    private long m_startTime = Long.MIN_VALUE;
    private long m_endTime = Long.MAX_VALUE;
    private PainterDataSet m_lastDataSet;

    /**
     * @param series     the series painted
     * @param dataSeries true for the chart's data series, false for a painter of derived values
     * @param parent     the layer this painter lines up with, null for the main layer
     */
    public BarGraphPainter(TradePageCounterItem series, boolean dataSeries, ChartLayer parent) {
        super(parent);
        m_series = series;
        m_dataSeries = dataSeries;
        setupTextPaint(m_textPaint, DEFAULT_TEXT_SIZE);
    }

    public static void setupTextPaint(Paint textPaint, int textSize) {
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
    }

    public static int measureTextWidth(String text, int textSize) {
        Paint p = new Paint();
        setupTextPaint(p, textSize);
        return (int) Math.ceil(p.measureText(text));
    }

    // ---- state

    public TradePageCounterItem getSeries() {
        return m_series;
    }

    public boolean hasData() {
        return m_series != null && m_series.size() > 0;
    }

    public String getDescription() {
        return m_series != null ? m_series.getName() : null;
    }

    public Labels getLabels() {
        return m_labels;
    }

    /**
     * The legend of the painter; painters without one return null.
     */
    public ChartLegendPainter getLabelPainter() {
        return null;
    }

    public boolean isSettingsMode() {
        return false;
    }

    public void setScale(float scale) {
        m_scale = scale;
    }

    public float getScale() {
        return m_scale;
    }

    public void setAnimated(boolean animated) {
        m_animated = animated;
    }

    public boolean isAnimated() {
        return m_animated;
    }

    public void setDetailMode(boolean detailMode) {
        m_detailMode = detailMode;
    }

    public boolean isDetailMode() {
        return m_detailMode;
    }

    /**
     * Forgets what the last layout computed, so the next paint lays out afresh.
     */
    public void invalidate() {
        m_guideLines.clear();
        m_lastDataSet = null;
    }

    public Canvas getCanvas() {
        return m_canvas;
    }

    public ChartLookAndFeel getColors() {
        return m_colors;
    }

    // ---- layout

    /**
     * Width of the y axis labels of a pane of that height: the widest formatted value plus a
     * margin.
     */
    public int computeLabelWidth(int height, boolean secondary) {
        if (!hasData()) {
            return 0;
        }
        int textSize = Math.round(DEFAULT_TEXT_SIZE * Math.max(0.5f, Math.min(m_scale, 2f)));
        String widest = formatValue((long) (m_series.getMaxValue() * m_series.getMultiplier()));
        return measureTextWidth(widest, textSize) + textSize / 2;
    }

    public int getLabelWidth(PainterDataSet dataSet) {
        return computeLabelWidth(dataSet.getBottomY() - dataSet.getTopY(), false);
    }

    public int getLabelPadding() {
        return m_labelPadding;
    }

    /**
     * Reserves room for the y axis labels when the chart shows them.
     */
    public void layout(ChartPaintSettings settings, int height, boolean secondary) {
        m_labelPadding = settings.isPaintYAxis() ? computeLabelWidth(height, secondary) : 0;
    }

    /**
     * The data set of the painter in the settings' bounds, for the span between the two times.
     */
    public PainterDataSet computeDataSet(ChartPaintSettings settings, long startTime, long endTime, boolean secondary, int height) {
        if (!hasData()) {
            return null;
        }
        m_startTime = startTime;
        m_endTime = endTime;
        int top = settings.getY() + settings.getTopPadding();
        int innerHeight = Math.max(1, height - settings.getTopPadding() - settings.getBottomPadding());
        int width = Math.max(1, settings.getWidth() - settings.getRightPadding());
        PainterDataSet dataSet = new PainterDataSet(settings.getX(), top, width, innerHeight, settings.getLeftPadding(), startTime, endTime);
        dataSet.setDataSize(m_series.size());
        m_lastDataSet = dataSet;
        return dataSet;
    }

    /**
     * The data set for the whole series in the settings' bounds.
     */
    public PainterDataSet createDataSet(ChartPaintSettings settings) {
        if (!hasData()) {
            return null;
        }
        return computeDataSet(settings, m_series.getStartTime(), m_series.getEndTime(), true, settings.getHeight());
    }

    /**
     * Widens the range to the values of the series in the span of the last data set.
     */
    public void updateRange(ValueRange range, int from, int to) {
        if (hasData()) {
            m_series.includeRange(range, m_startTime, m_endTime);
        }
    }

    /**
     * Gives the data set the y scale of the range and the step of its grid lines.
     */
    public void applyRange(PainterDataSet dataSet, ValueRange range) {
        if (dataSet == null) {
            return;
        }
        long min = range.isEmpty() ? 0 : range.getMin();
        long max = range.isEmpty() ? 1 : range.getMax();
        dataSet.setYScale(new CaptureState(min, max, dataSet.getTopY(), dataSet.getBottomY(), dataSet.getScaleMode() == ChartPane.SCALE_LINEAR));
        dataSet.setYSegment(ChartPaintUtils.calculateYSegment(dataSet.getScaleMode(), min, max, m_scale, 0));
    }

    /**
     * Lays out the guide lines of the data set before painting.
     */
    public void prepare(PainterDataSet dataSet) {
        m_guideLines.clear();
        int w = dataSet.getRightX() - dataSet.getLeftX();
        int h = dataSet.getBottomY() - dataSet.getTopY();
        layoutBars(w, h, dataSet.getLeftX(), dataSet.getTopY(), dataSet);
    }

    /**
     * Adds the guide lines of the layout; by default the baseline at the bottom of the pane.
     */
    public void layoutBars(int w, int h, int defWidth, int defHeight, PainterDataSet dataSet) {
        addLine(defWidth, defWidth + w, defHeight + h, defHeight + h, false, true);
    }

    /**
     * A guide line from (x1, y1) to (x2, y2); a line that is not solid is drawn dashed.
     */
    public void addLine(int x1, int x2, int y1, int y2, boolean vertical, boolean solid) {
        m_guideLines.add(new int[]{x1, y1, vertical ? x1 : x2, vertical ? y2 : y1, solid ? 1 : 0});
    }

    // ---- hooks

    public boolean isVisibleAt(ChartPaintSettings settings, float xPos, long index, ChartPane env) {
        return xPos >= env.getLeftX() - env.getBarWidth() && xPos <= env.getRightX() + env.getBarWidth();
    }

    public boolean canPaint(ChartPaintSettings settings, float xPos, ChartPane env) {
        return true;
    }

    public boolean shouldDrawPoint(float xPos, ChartPaintSettings settings, ChartPane env) {
        return canPaint(settings, xPos, env);
    }

    /**
     * Called before the points are painted; the gap is the widest free space between two bars.
     */
    public void onPrepare(ChartPaintSettings settings, int maxAvailableGap, ChartPane env) {
        onLayoutChanged(env.getLeftX(), env.getTopY(), env.getRightX(), env.getBottomY());
    }

    public void onLayoutChanged(int left, int top, int right, int bottom) {
        path.reset();
    }

    /**
     * Whether bars are wide enough to draw their bodies.
     */
    public boolean computeRadius(ChartPaintSettings settings, SeriesMode mode, ChartPane env) {
        return env.getBarWidth() >= 3;
    }

    public void setupPaint(int chartWidth, int chartHeight, int paddingLeft, int paddingRight, float visibleLinesCount) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, m_scale));
        paint.setColor(m_colors.getMainColor());
    }

    public void startPaint(int rightX, int topY, int bottomX, int bottomY, float barWidth) {
        path.reset();
    }

    public PriceFormatter createPoint(long position, long value) {
        return PointFactory.createForLine(position, value, m_series != null ? m_series.getPriceRule() : null);
    }

    /**
     * Colour of a bar: up when it closed at or above its open (or the previous close).
     */
    public int getColor(ValueRow row, boolean prevPoint) {
        return row.close() >= row.open() ? m_colors.getUpColor() : m_colors.getDownColor();
    }

    /**
     * Draws one point of a line: Integer.MAX_VALUE is a gap that breaks the line.
     */
    public void plotPoint(float xPos, int index, int value) {
        if (value == Integer.MAX_VALUE) {
            m_lineBroken = true;
            return;
        }
        if (path.isEmpty() || m_lineBroken) {
            path.moveTo(xPos, value);
        } else {
            path.lineTo(xPos, value);
        }
        m_lineBroken = false;
    }

    private boolean m_lineBroken;

    /**
     * Called after the points: strokes the line built by plotPoint.
     */
    public void finishPaint(ChartPaintSettings settings, ChartPane env, boolean isUpdate) {
        if (m_canvas != null && !path.isEmpty()) {
            m_canvas.drawPath(path, paint);
        }
    }

    public void drawBorder(int x1, int y2, int x2, int y1, int w, int h) {
        if (m_canvas != null) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(m_colors.getAxisLabelColor());
            m_canvas.drawRect(x1, y1, x2, y2, border);
        }
    }

    // ---- painting

    /**
     * Paints the series into the data set.
     *
     * @return false when there was nothing to paint
     */
    public boolean paint(Canvas canvas, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings settings, PainterDataSet dataSet) {
        if (!hasData() || dataSet == null) {
            return false;
        }
        m_canvas = canvas;
        if (theme != null && dataSet.isPrimary()) {
            m_colors = theme;
        }
        m_lastDataSet = dataSet;
        int left = dataSet.getLeftX();
        int top = dataSet.getTopY();
        int right = dataSet.getRightX();
        int bottom = dataSet.getBottomY();
        List<ValueRow> rows = m_series.getRows();
        setupPaint(right - left, bottom - top, dataSet.getLeftPadding(), settings.getRightPadding(), rows.size());
        if (settings.getLineWidth() > 1) {
            paint.setStrokeWidth(settings.getLineWidth());
        }
        drawGuideLines(canvas);
        onPrepare(settings, (int) dataSet.getBarWidth(), dataSet);
        SeriesMode mode = m_series.getSeriesMode() != null ? m_series.getSeriesMode() : settings.getSeriesMode();
        boolean columns = mode == SeriesMode.ZERO_BAR || ValueRow.VOLUME.equals(m_series.getValueType());
        boolean bars = !columns && SeriesMode.usesBarSize(mode) && hasBars(rows);
        boolean bodies = computeRadius(settings, mode, dataSet);
        startPaint(right, top, left, bottom, dataSet.getBarWidth());
        CaptureState yScale = dataSet.getYScale();
        for (int i = 0; i < rows.size(); i++) {
            ValueRow row = rows.get(i);
            long time = row.time();
            if (time < dataSet.getStartTime() || time > dataSet.getEndTime()) {
                continue;
            }
            float x = dataSet.toX(time);
            if (!isVisibleAt(settings, x, i, dataSet) || !shouldDrawPoint(x, settings, dataSet)) {
                continue;
            }
            if (bars) {
                drawBar(canvas, row, x, dataSet.getBarWidth(), yScale, bodies, mode == SeriesMode.CANDLE, i > 0);
            } else if (columns) {
                long value = m_series.valueOf(row);
                if (value != Long.MAX_VALUE) {
                    drawColumn(canvas, x, dataSet.getBarWidth(), yScale.toY(value), yScale.toY(Math.max(0, yScale.getMin())), getColor(row, i > 0));
                }
            } else {
                long value = m_series.valueOf(row);
                plotPoint(x, i, value == Long.MAX_VALUE ? Integer.MAX_VALUE : yScale.toY(value));
            }
        }
        finishPaint(settings, dataSet, false);
        if (dataSet.isPaintAxisLabels() && settings.isPaintYAxis()) {
            drawAxisLabels(canvas, dataSet, right + Math.max(0, settings.getRightPadding() - m_labelPadding));
        }
        settings.setResult(dataSet);
        return true;
    }

    /**
     * Paints only the series, without guide lines and labels, for the small charts.
     */
    public void paintCompact(PainterDataSet dataSet, ChartPaintSettings settings, Canvas canvas) {
        boolean axis = dataSet.isPaintAxisLabels();
        dataSet.setPaintAxisLabels(false);
        m_guideLines.clear();
        paint(canvas, 1, m_colors, settings, dataSet);
        dataSet.setPaintAxisLabels(axis);
    }

    private static boolean hasBars(List<ValueRow> rows) {
        for (ValueRow row : rows) {
            if (row.hasBarData()) {
                return true;
            }
        }
        return false;
    }

    private void drawBar(Canvas canvas, ValueRow row, float x, float barWidth, CaptureState yScale, boolean bodies, boolean candle, boolean hasPrev) {
        if (!row.hasBarData()) {
            return;
        }
        Paint barPaint = new Paint(paint);
        barPaint.setColor(getColor(row, hasPrev));
        int yHigh = yScale.toY(row.high());
        int yLow = yScale.toY(row.low());
        int yOpen = yScale.toY(row.open());
        int yClose = yScale.toY(row.close());
        float half = Math.max(1f, barWidth * 0.35f);
        canvas.drawLine(x, yHigh, x, yLow, barPaint);
        if (candle && bodies) {
            barPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new RectF(x - half, Math.min(yOpen, yClose), x + half, Math.max(Math.max(yOpen, yClose), Math.min(yOpen, yClose) + 1)), barPaint);
        } else {
            canvas.drawLine(x - half, yOpen, x, yOpen, barPaint);
            canvas.drawLine(x, yClose, x + half, yClose, barPaint);
        }
    }

    /**
     * A column from the base to the value, as volumes are drawn.
     */
    public void drawColumn(Canvas canvas, float x, float barWidth, int y, int baseY, int color) {
        Paint columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setStyle(Paint.Style.FILL);
        columnPaint.setColor(color);
        float half = Math.max(0.5f, barWidth * 0.35f);
        canvas.drawRect(x - half, Math.min(y, baseY), x + half, Math.max(y, baseY), columnPaint);
    }

    private void drawGuideLines(Canvas canvas) {
        if (m_guideLines.isEmpty()) {
            return;
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(m_colors.getAxisLabelColor());
        linePaint.setAlpha(80);
        for (int[] line : m_guideLines) {
            linePaint.setPathEffect(line[4] == 1 ? null : new android.graphics.DashPathEffect(new float[]{4, 4}, 0));
            canvas.drawLine(line[0], line[1], line[2], line[3], linePaint);
        }
    }

    private void drawAxisLabels(Canvas canvas, PainterDataSet dataSet, int x) {
        CaptureState yScale = dataSet.getYScale();
        long step = dataSet.getYSegment();
        if (step <= 0) {
            return;
        }
        m_textPaint.setColor(m_colors.getAxisLabelColor());
        long first = (long) Math.ceil(yScale.getMin() / (double) step) * step;
        for (long value = first; value <= yScale.getMax(); value += step) {
            int y = yScale.toY(value);
            canvas.drawText(formatValue(value), x, y + m_textPaint.getTextSize() / 3, m_textPaint);
        }
    }

    /**
     * The series value formatted as a price.
     */
    public String formatValue(long value) {
        long multiplier = m_series != null ? m_series.getMultiplier() : 1;
        return createPoint(0, value).format(value, multiplier);
    }

    // ---- hit test

    /**
     * The row nearest to the x of the point, in the last painted data set; null outside it.
     */
    public ValueRow rowAt(float x) {
        PainterDataSet dataSet = m_lastDataSet;
        if (dataSet == null || !hasData()) {
            return null;
        }
        ValueRow nearest = null;
        float best = Float.MAX_VALUE;
        for (ValueRow row : m_series.getRows()) {
            float distance = Math.abs(dataSet.toX(row.time()) - x);
            if (distance < best) {
                best = distance;
                nearest = row;
            }
        }
        return best <= Math.max(dataSet.getBarWidth(), 20) ? nearest : null;
    }

    /**
     * The time and value of the row under the touch, as text; null when none is there.
     */
    public String getHitInfo(MotionEvent event, PointF point) {
        ValueRow row = rowAt(point != null ? point.x : event.getX());
        if (row == null) {
            return null;
        }
        return TIME_FORMAT.format(new Date(row.time())) + " " + formatValue(m_series.valueOf(row));
    }

    /**
     * The balloon values of the bar under x; null when none is there.
     */
    public BarInfo barInfoAt(float x) {
        ValueRow row = rowAt(x);
        if (row == null) {
            return null;
        }
        String change = row.has(ValueRow.OPEN) && row.has(ValueRow.CLOSE) ? formatValue(row.close() - row.open()) : null;
        String volume = row.has(ValueRow.VOLUME) ? Long.toString(row.volume()) : null;
        return new BarInfo(row, new BarInfo.Values(text(row.open()), text(row.high()), text(row.low()), text(row.close()), change, volume));
    }

    /**
     * The price and time at the point of the last painted data set; null outside it.
     */
    public CursorValue cursorValueAt(float x, float y) {
        PainterDataSet dataSet = m_lastDataSet;
        ValueRow row = rowAt(x);
        if (dataSet == null || row == null) {
            return null;
        }
        return new CursorValue(formatValue(dataSet.getYScale().toValue(y)), TIME_FORMAT.format(new Date(row.time())));
    }

    private String text(long value) {
        return value == Long.MAX_VALUE ? null : formatValue(value);
    }
}
