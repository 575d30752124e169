/*
 * Drawable that fills its bounds with fillColor and outlines them in the theme's colorBarLine
 * color, both through the shared paint.
 */
package app.fenvenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.resources.ColorIds;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

/**
 * 
 * A drawable that draws one outlined solid colored rectangle.
 * 
 */
public class ColorBarDrawable extends BaseDrawable {

  public int fillColor;
  public int lineColor;

  public ColorBarDrawable(Context ctx) {
    lineColor = BaseUIUtil.getThemeColor(ctx, ColorIds.colorBarLine);
  }

  public void setFillColor(int color) {
    fillColor = color;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect r = getBounds();

    sharedPaint.setColor(fillColor);
    canvas.drawRect(r, sharedPaint);

    // drawLines reads x0,y0,x1,y1 groups: left edge down, bottom edge across, right edge up, no
    // top edge; e.g. bounds 0,0,100,20 give h 19 and w 99, with lines starting at 0 rather than
    // r.left.
    int h = r.bottom - 1;
    int w = r.right - 1;
    sharedPaint.setColor(lineColor);
    canvas.drawLines(new float[] { 0, 0, 0, h, 0, h, w, h, w, r.bottom, w, 0 }, sharedPaint);
  }
}
