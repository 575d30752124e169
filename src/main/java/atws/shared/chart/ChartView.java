package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.logging.Stopwatch;

import atws.app.R;
import atws.shared.ui.component.LayoutTimingLog;

import app.studies.SeriesMode;

/**
 * Shows one chart: the bitmap a chart was painted into, scaled to the view; a chart whose painter
 * paints its series straight onto the view's canvas from the series' points, scaled to the view's
 * size; or the message shown while there is no chart. An interactive chart reports the bar and the
 * price under the finger to its balloon and cursor listeners.
 */
public class ChartView extends View {

    /** Time spent drawing charts, while LayoutTimingLog is enabled. */
    public static final Stopwatch drawTimer = new Stopwatch("ChartView.draw", true);

    private static final String STATE_FLAGS = "atws.chart.state_flags";
    private static final String STATE_INTERACTIVE = "atws.chart.interactive";

    /**
     * The screens a chart is shown in; each decides what the chart paints and whether it has a
     * toolbar.
     */
    public enum Mode {
        readonly(false, false, false, false),
        chartTrader(true, false, true, true),
        tradingView(true, false, true, true),
        contractDetails4(false, false, true, true),
        impactApp(false, false, false, true),
        exitStrategy(false, true, false, false),
        exitStrategyNoParabola(false, true, false, false),
        postTradeExperience(false, true, false, false),
        converter(false, false, false, false),
        priceSelect(false, false, false, false);

        private final boolean m_toolbar;
        private final boolean m_time;
        private final boolean m_extras;
        private final boolean m_volume;

        Mode(boolean toolbar, boolean time, boolean extras, boolean volume) {
            m_toolbar = toolbar;
            m_time = time;
            m_extras = extras;
            m_volume = volume;
        }

        public boolean supportToolbar() {
            return m_toolbar;
        }

        /** Whether the chart paints the time strip of an exit strategy. */
        public boolean paintTime() {
            return m_time;
        }

        /** Whether the chart paints the price axis. */
        public boolean paintPrice() {
            return this != converter;
        }

        /** Whether the chart asks for the extra values (studies). */
        public boolean wantExtras() {
            return m_extras;
        }

        /** Whether the chart asks for volume with a series drawn in the given mode. */
        public boolean wantVolume(SeriesMode seriesMode) {
            return m_volume && seriesMode != null;
        }

        /** The layout that holds the chart, its toolbar and its progress row. */
        public int getChartLayout() {
            return R.layout.chart_panel;
        }
    }

    /**
     * Hears which bar the finger is on.
     */
    public interface BalloonListener {
        void show13(boolean visible);

        void onBarSelected(BarGraphPainter.BarInfo barInfo);
    }

    /**
     * Hears the price and time under the finger while the cursor is shown.
     */
    public interface CursorListener {
        void onCursorModeChanged(boolean cursorMode);

        void onCursorValue(BarGraphPainter.CursorValue cursorValue);
    }

    private final boolean m_main;
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect m_bounds = new Rect();
    private Mode m_mode = Mode.readonly;
    private ChartLookAndFeel m_lookAndFeel = ChartLookAndFeel.DEFAULT;
    private ChartTraderActions m_actions;
    private ChartPaintResult m_result;
    private BalloonListener m_balloonListener;
    private CursorListener m_cursorListener;
    private boolean m_interactive = true;
    private boolean m_cursorMode;
    private long m_stateFlags;

    public ChartView(Context context, boolean main) {
        super(context);
        m_main = main;
        init();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_main = false;
        init();
    }

    private void init() {
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public static void resetStats() {
        drawTimer.reset();
    }

    public boolean isMain() {
        return m_main;
    }

    public void setMode(Mode mode) {
        m_mode = mode;
    }

    public Mode getMode() {
        return m_mode;
    }

    public void setLookAndFeel(ChartLookAndFeel lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
        invalidate();
    }

    public void setActions(ChartTraderActions actions) {
        m_actions = actions;
    }

    public void setBalloonListener(BalloonListener balloonListener) {
        m_balloonListener = balloonListener;
    }

    /**
     * The header that shows the cursor's price and time.
     */
    public void setHeader(CursorListener header) {
        m_cursorListener = header;
    }

    public void setInteractive(boolean interactive) {
        m_interactive = interactive;
    }

    public void setLabelTextSize(float textSize) {
        m_textPaint.setTextSize(textSize);
        invalidate();
    }

    /**
     * Sets or clears state bits of the chart (a dialog over it, a pan in progress...).
     */
    public void setStateFlag(long flag, boolean on) {
        m_stateFlags = on ? m_stateFlags | flag : m_stateFlags & ~flag;
        invalidate();
    }

    public boolean isStateFlagSet(long flag) {
        return (m_stateFlags & flag) != 0;
    }

    /**
     * Shows a new chart or message; a message that keeps the chart leaves the current chart shown.
     */
    public void setChartPaintData(ChartPaintResult result) {
        if (result != null && !result.canPaint() && result.keepsChart() && m_result != null && m_result.canPaint()) {
            return;
        }
        m_result = result;
        invalidate();
    }

    public ChartPaintResult getChartPaintData() {
        return m_result;
    }

    /**
     * Shows the chart and fades it in.
     */
    public void animateChart(ChartPaintResult result) {
        setChartPaintData(result);
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).start();
    }

    /**
     * A failure can be ignored while a chart is shown: the chart stays, for example after a failed
     * pan.
     */
    public boolean canIgnoreError(String errorText) {
        return m_result != null && m_result.canPaint();
    }

    public void saveState(Bundle outState) {
        outState.putLong(STATE_FLAGS, m_stateFlags);
        outState.putBoolean(STATE_INTERACTIVE, m_interactive);
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            m_stateFlags = savedState.getLong(STATE_FLAGS, m_stateFlags);
            m_interactive = savedState.getBoolean(STATE_INTERACTIVE, m_interactive);
        }
    }

    /**
     * Lets go of the chart and the listeners.
     */
    public void release() {
        if (m_result != null) {
            m_result.cancel();
        }
        m_result = null;
        m_actions = null;
        m_balloonListener = null;
        m_cursorListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean timing = LayoutTimingLog.enabled;
        if (timing) {
            drawTimer.start();
        }
        ChartPaintResult result = m_result;
        int width = getWidth();
        int height = getHeight();
        if (result != null && width > 0 && height > 0) {
            if (result.canPaint()) {
                result.paint(canvas, width, height, m_lookAndFeel, getResources().getDisplayMetrics().density);
            } else if (result.getText() != null) {
                drawMessage(canvas, result.getText(), width, height);
            }
        }
        if (timing) {
            drawTimer.stop();
        }
    }

    private void drawMessage(Canvas canvas, String text, int width, int height) {
        m_textPaint.setColor(m_lookAndFeel.foregroundColor());
        m_textPaint.getTextBounds(text, 0, text.length(), m_bounds);
        canvas.drawText(text, width / 2f, (height + m_bounds.height()) / 2f, m_textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ChartPainter painter = m_result != null ? m_result.getPainter() : null;
        if (!m_interactive || painter == null || painter.getMainPainter() == null) {
            return super.onTouchEvent(event);
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (painter.hasMarkers() && painter.onTouchMarker(event, point)) {
            invalidate();
            return true;
        }
        BarGraphPainter main = painter.getMainPainter();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setCursorMode(true);
                BarGraphPainter.BarInfo bar = main.barInfoAt(point.x);
                if (m_balloonListener != null) {
                    m_balloonListener.show13(bar != null);
                    if (bar != null) {
                        m_balloonListener.onBarSelected(bar);
                    }
                }
                BarGraphPainter.CursorValue cursor = main.cursorValueAt(point.x, point.y);
                if (cursor != null && m_cursorListener != null) {
                    m_cursorListener.onCursorValue(cursor);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
                if (event.getEventTime() - event.getDownTime() < 200) {
                    performClick();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setCursorMode(false);
                if (m_balloonListener != null) {
                    m_balloonListener.show13(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void setCursorMode(boolean cursorMode) {
        if (m_cursorMode != cursorMode) {
            m_cursorMode = cursorMode;
            if (m_cursorListener != null) {
                m_cursorListener.onCursorModeChanged(cursorMode);
            }
        }
    }

    /**
     * Asks the owner for older bars: the chart was scrolled past its first bar.
     */
    public void requestPanBackward() {
        if (m_actions != null) {
            m_actions.onPanBackward();
        }
    }
}
