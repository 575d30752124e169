/*
 * Holds the inputs of one chart-area paint and its output. The bounds, interactivity and series
 * mode come through the constructor, and everything else is set afterwards through setters. A
 * paint can take another paint's look with inheritFrom and its scroll position with
 * copyScrollState; each copies fields one way from the other instance. The edge and label
 * positions are computed from the bounds and paddings on every call, so they follow later padding
 * changes.
 */
package chart;

import android.graphics.RectF;

import app.studies.SeriesMode;

import atws.shared.chart.ChartView;

import studies.ChartDebugSettings;
import studies.PainterDataSet;

/**
 * What one paint of a chart area needs to know: its bounds and paddings, the mode of the chart and
 * of its series, the line width, the fill of line areas and the flags of the paint (snapshot, mini,
 * detail...). A paint leaves its result, the data set it laid out, for hit tests.
 */
public class ChartPaintSettings {

    /**
     * How the area under a line is filled.
     */
    public enum GradientFillType {
        /** Not filled. */
        NONE,
        /** Filled with the gradient between the two gradient colours, top to bottom. */
        CHART_AREA,
        /** Filled with the first gradient colour. */
        BACKGROUND
    }

    /**
     * These bounds are fixed at construction; getRight and getBottom derive the far edges from
     * them.
     */
    private final int m_x;
    private final int m_y;
    private final int m_width;
    private final int m_height;
    private final boolean m_interactive;
    private SeriesMode m_seriesMode;
    /**
     * Starts as read-only, and inheritFrom overwrites it with the other paint's mode.
     */
    private ChartView.Mode m_mode = ChartView.Mode.readonly;
    private int m_leftPadding;
    private int m_rightPadding;
    private int m_topPadding;
    private int m_bottomPadding;
    private int m_axisWidth;
    /**
     * Starts at 1, and setLineWidth never lets it drop below 1.
     */
    private int m_lineWidth = 1;
    private boolean m_paintYAxis;
    private double m_maxValue;
    private boolean m_busy;
    private boolean m_detailMode;
    private boolean m_miniMode;
    private boolean m_snapshot;
    private boolean m_readOnly;
    private boolean m_fixedSize;
    /**
     * The only flag that starts true, and inheritFrom leaves it unchanged.
     */
    private boolean m_showPeak = true;
    private boolean m_secondaryHidden;
    private boolean m_paintAll;
    private float m_scrollOffset;
    private GradientFillType m_gradientFillType = GradientFillType.NONE;
    /**
     * Null until set; ChartPaintUtils.createGradient falls back to its own colours when the first
     * or second entry is missing.
     */
    private int[] m_gradientColors;
    private RectF m_viewport;
    private PainterDataSet m_result;
    /**
     * Each instance starts with its own settings object, but inheritFrom replaces it with the
     * other paint's instance, so both then share it.
     */
    private ChartDebugSettings m_debugSettings = new ChartDebugSettings();

    public ChartPaintSettings(int x, int y, int width, int height, boolean interactive, SeriesMode seriesMode) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
        m_interactive = interactive;
        m_seriesMode = seriesMode;
    }

    /**
     * Takes the look of another paint: its mode, line width, fill, snapshot and debug settings.
     */
    public void inheritFrom(ChartPaintSettings other) {
        // Bounds, paddings, axis width, series mode, the detail, busy, peak and secondary flags,
        // the scroll offset and the result stay this paint's own.
        m_mode = other.m_mode;
        m_lineWidth = other.m_lineWidth;
        m_gradientFillType = other.m_gradientFillType;
        // The colour array, debug settings and viewport are assigned by reference, so changes made
        // inside them through either paint show in both.
        m_gradientColors = other.m_gradientColors;
        m_snapshot = other.m_snapshot;
        m_miniMode = other.m_miniMode;
        m_readOnly = other.m_readOnly;
        m_paintAll = other.m_paintAll;
        m_debugSettings = other.m_debugSettings;
        m_viewport = other.m_viewport;
    }

    public void copyScrollState(ChartPaintSettings other) {
        // Kept apart from inheritFrom, so the look and the scroll position can be taken
        // separately.
        m_scrollOffset = other.m_scrollOffset;
    }

    public int getX() {
        return m_x;
    }

    public int getY() {
        return m_y;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public int getRight() {
        // The edge just past the area: x 10 with width 200 gives 210.
        return m_x + m_width;
    }

    public int getBottom() {
        return m_y + m_height;
    }

    public boolean isInteractive() {
        return m_interactive;
    }

    public SeriesMode getSeriesMode() {
        return m_seriesMode;
    }

    public ChartView.Mode getMode() {
        return m_mode;
    }

    public void setMode(ChartView.Mode mode) {
        m_mode = mode;
    }

    public int getLeftPadding() {
        return m_leftPadding;
    }

    public void setLeftPadding(int leftPadding) {
        m_leftPadding = leftPadding;
    }

    public int getRightPadding() {
        return m_rightPadding;
    }

    public void setRightPadding(int rightPadding) {
        m_rightPadding = rightPadding;
    }

    public int getTopPadding() {
        return m_topPadding;
    }

    public void setTopPadding(int topPadding) {
        m_topPadding = topPadding;
    }

    public int getBottomPadding() {
        return m_bottomPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        m_bottomPadding = bottomPadding;
    }

    public int getAxisWidth() {
        return m_axisWidth;
    }

    public void setAxisWidth(int axisWidth) {
        m_axisWidth = axisWidth;
    }

    /**
     * Where the y axis label goes: the middle of the axis column at the right edge.
     */
    public float getLabelX() {
        // Float division keeps half pixels: a right edge of 210 with right padding 41 gives 189.5.
        return getRight() - m_rightPadding / 2f;
    }

    public int getLineWidth() {
        return m_lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        // Any width of 0 or below becomes 1, so setLineWidth(-2) stores 1.
        m_lineWidth = Math.max(1, lineWidth);
    }

    public boolean isPaintYAxis() {
        return m_paintYAxis;
    }

    public void setPaintYAxis(boolean paintYAxis) {
        m_paintYAxis = paintYAxis;
    }

    public double getMaxValue() {
        return m_maxValue;
    }

    public void setMaxValue(double maxValue) {
        m_maxValue = maxValue;
    }

    public boolean isBusy() {
        return m_busy;
    }

    public void setBusy(boolean busy) {
        m_busy = busy;
    }

    public boolean isDetailMode() {
        return m_detailMode;
    }

    public void setDetailMode(boolean detailMode) {
        m_detailMode = detailMode;
    }

    public boolean isMiniMode() {
        return m_miniMode;
    }

    public void setMiniMode(boolean miniMode) {
        m_miniMode = miniMode;
    }

    public boolean isSnapshot() {
        return m_snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
    }

    public boolean isFixedSize() {
        return m_fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        m_fixedSize = fixedSize;
    }

    public boolean isShowPeak() {
        return m_showPeak;
    }

    public void setShowPeak(boolean showPeak) {
        m_showPeak = showPeak;
    }

    public boolean isSecondaryHidden() {
        return m_secondaryHidden;
    }

    public void setSecondaryHidden(boolean secondaryHidden) {
        m_secondaryHidden = secondaryHidden;
    }

    /**
     * Paint every point, also those a painter would skip.
     */
    public boolean isPaintAll() {
        return m_paintAll;
    }

    public void setPaintAll(boolean paintAll) {
        m_paintAll = paintAll;
    }

    public float getScrollOffset() {
        return m_scrollOffset;
    }

    public void setScrollOffset(float scrollOffset) {
        m_scrollOffset = scrollOffset;
    }

    public GradientFillType getGradientFillType() {
        return m_gradientFillType;
    }

    public void setGradientFillType(GradientFillType gradientFillType) {
        m_gradientFillType = gradientFillType;
    }

    /**
     * Whether line areas are filled.
     */
    public boolean isAreaFilled() {
        // True for both CHART_AREA and BACKGROUND.
        return m_gradientFillType != GradientFillType.NONE;
    }

    public int[] getGradientColors() {
        return m_gradientColors;
    }

    public void setGradientColors(int... gradientColors) {
        // Keeps the array it is given, not a copy; a call with no arguments stores an empty array,
        // which createGradient treats as missing colours.
        m_gradientColors = gradientColors;
    }

    public RectF getViewport() {
        return m_viewport;
    }

    public void setViewport(RectF viewport) {
        m_viewport = viewport;
    }

    public PainterDataSet getResult() {
        return m_result;
    }

    public void setResult(PainterDataSet result) {
        // Stays null until a paint sets it, and each later call replaces the earlier result.
        m_result = result;
    }

    public ChartDebugSettings getDebugSettings() {
        // There is no setter, so this object changes only by being mutated or through inheritFrom.
        return m_debugSettings;
    }
}
