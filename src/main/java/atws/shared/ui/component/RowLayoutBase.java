/*
 * A row layout that times its own invalidate, draw, layout and measure calls with the overlay's
 * stopwatches, when the statistics overlay was enabled at construction. It then paints the counts
 * over its children. statsEnabled is fixed per instance, so toggling UiStatOverlay later affects
 * only rows created afterwards.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import atws.shared.ui.table.MeasurableLinearLayout;

public abstract class RowLayoutBase extends MeasurableLinearLayout {

    public final UiStatOverlay stats;
    public final boolean statsEnabled;

    public RowLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        stats = UiStatOverlay.createIfEnabled(Color.RED);
        statsEnabled = stats != null;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The counts are painted after super draws the children, so the text sits on top of them.
        super.dispatchDraw(canvas);
        if (statsEnabled) {
            stats.drawStats(canvas, this);
        }
    }

    @Override
    public void invalidate() {
        if (statsEnabled) stats.invalidateStat.start();
        super.invalidate();
        if (statsEnabled) stats.invalidateStat.stop();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // onDraw feeds dispatchStat, the counter shown after "d:".
        if (statsEnabled) stats.dispatchStat.start();
        super.onDraw(canvas);
        if (statsEnabled) stats.dispatchStat.stop();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statsEnabled) stats.layoutStat.start();
        super.onLayout(changed, l, t, r, b);
        if (statsEnabled) stats.layoutStat.stop();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (statsEnabled) stats.measureStat.start();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (statsEnabled) stats.measureStat.stop();
    }

}
