package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.logging.Stopwatch;

/**
 * Row of table cells that keeps its last measurement: measuring again with the same specs reuses it
 * until a cell changes (a cell's dismiss() or a layout request clears it). While the partition rows
 * animation runs, rows keep their size whatever the specs. With LayoutTimingLog enabled it counts
 * and times its measures.
 */
public class TableRowCellContainerLayout extends LinearLayout implements Dismissable, IMeasureCacheInvalidate {

    public static boolean animationRunning = false;
    public static final Stopwatch measureTimer = new Stopwatch();
    public static final Stopwatch superMeasureTimer = new Stopwatch();
    public static int sameMeasuredDimCount;
    public static int diffMeasuredDimCount;
    public static int measureSkippedCount;

    private boolean m_measureValid;
    private int m_lastWidthSpec;
    private int m_lastHeightSpec;

    public TableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void resetStats() {
        measureTimer.reset();
        superMeasureTimer.reset();
        sameMeasuredDimCount = 0;
        diffMeasuredDimCount = 0;
        measureSkippedCount = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean timing = LayoutTimingLog.enabled;
        if (timing) {
            measureTimer.start();
        }
        boolean sameSpecs = widthMeasureSpec == m_lastWidthSpec && heightMeasureSpec == m_lastHeightSpec;
        if (m_measureValid && (sameSpecs || animationRunning)) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            if (timing) {
                measureSkippedCount++;
            }
        } else {
            int oldWidth = getMeasuredWidth();
            int oldHeight = getMeasuredHeight();
            if (timing) {
                superMeasureTimer.start();
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (timing) {
                superMeasureTimer.stop();
                if (oldWidth == getMeasuredWidth() && oldHeight == getMeasuredHeight()) {
                    sameMeasuredDimCount++;
                } else {
                    diffMeasuredDimCount++;
                }
            }
            m_lastWidthSpec = widthMeasureSpec;
            m_lastHeightSpec = heightMeasureSpec;
            m_measureValid = true;
        }
        if (timing) {
            measureTimer.stop();
        }
    }

    @Override
    public void requestLayout() {
        m_measureValid = false;
        super.requestLayout();
    }

    /**
     * A cell changed: the next measure is done afresh, here and in the parent rows.
     */
    @Override
    public void dismiss() {
        m_measureValid = false;
        ViewParent parent = getParent();
        if (parent instanceof Dismissable) {
            ((Dismissable) parent).dismiss();
        }
    }

    @Override
    public void invalidateMeasureCache() {
        dismiss();
    }
}
