/*
 * Table row cell container that, when UiStatOverlay.createIfEnabled returns a tracker, times its
 * draw, invalidate, layout and measure passes with begin/end pairs and paints the collected stats
 * over its children.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout
{
  private final UiStatOverlay statTracker;
  private final boolean tracking;

  public UiStatTableRowCellContainerLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    statTracker = UiStatOverlay.createIfEnabled(Color.RED);
    // The tracker exists only when stats are enabled; every override checks this flag, so without
    // a tracker each just calls super.
    tracking = statTracker != null;
  }

  @Override protected void dispatchDraw(Canvas canvas)
  {
    // Stats are drawn after the children so they sit on top.
    super.dispatchDraw(canvas);
    if (tracking) {
      statTracker.drawStats(canvas, this);
    }
  }

  @Override public void draw(Canvas canvas)
  {
    // The whole draw pass is timed under dispatchStat.
    if (tracking)
      statTracker.dispatchStat.begin();
    super.draw(canvas);
    if (tracking)
      statTracker.dispatchStat.end();
  }

  @Override public void invalidate()
  {
    if (tracking)
      statTracker.invalidateStat.begin();
    super.invalidate();
    if (tracking)
      statTracker.invalidateStat.end();
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    if (tracking)
      statTracker.layoutStat.begin();
    super.onLayout(changed, left, top, right, bottom);
    if (tracking)
      statTracker.layoutStat.end();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (tracking)
      statTracker.measureStat.begin();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (tracking)
      statTracker.measureStat.end();
  }
}
