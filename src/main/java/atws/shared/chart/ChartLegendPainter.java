/*
 * Lays out and draws the chart legend: a row of bar-size labels followed by a gear icon. It also
 * records the rectangles it used so that touches can be mapped back to a bar size or to the gear.
 * draw fills the reused rects list and gearRect, using drawLabel for each label, and reports the
 * legend's right and bottom edges to the LegendModel. hitTest reads the same rectangles, so it
 * only finds something after at least one draw or measure pass. Calling draw with onlyMeasure set
 * computes all the geometry without touching the canvas.
 */
package atws.shared.chart;

import app.resources.DimenRes;
import app.resources.ResourceIds;
import resources.StringResources;
import app.logging.StringUtils;
import studies.LegendModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class ChartLegendPainter {

    public static final int itemPadding;
    /**
     * One drawable shared by every legend instance; draw resets its bounds each time before
     * drawing.
     */
    public static final Drawable gearIcon;
    public static int gearSize;
    public static int gearPadding;


    static {
        gearIcon = StringResources.getDrawable(ResourceIds.gear_icon);
        gearSize = StringResources.getDimensionPixelSize(DimenRes.legend_gear_size);
        gearPadding = StringResources.getDimensionPixelSize(DimenRes.legend_gear_padding);
        // Worked example: with gearSize 20 and gearPadding 8, itemPadding is 28. That padding
        // surrounds each label's text on all sides.
        itemPadding = gearSize + gearPadding;
    }

    public final LegendModel model;
    public final int textPadding;
    /**
     * Holds one Rect per bar size, or a single Rect when the model has no bar-size list. The Rect
     * objects are reused across draws and replaced only when the count changes.
     */
    public ArrayList rects;
    public final Paint paint;
    public Rect fillRect = new Rect();
    public Rect gearRect = new Rect();

    public ChartLegendPainter(LegendModel legendModel) {
        textPadding = StringResources.getDimension(DimenRes.legend_text_size);
        model = legendModel;
        paint = new Paint();
        BarGraphPainter.setupTextPaint(paint, textPadding);
    }

    /**
     * A y of -1 asks for a default top of half the font spacing. x is the left edge of the first
     * label, and each later label starts where the previous one ends.
     */
    public void draw(Canvas canvas, ChartLookAndFeel l, int x, int y, boolean onlyMeasure) {

        if (y == -1) {
            y = (int)(paint.getFontSpacing() / 2.0);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        String selectedBarSize = ChartUtils.translateBarSize(model.getSelectedBarSize());

        List barSizeList = model.getBarSizes();
        // Without a bar-size list, one rect is still needed for the single selected-bar-size
        // label.
        int count = barSizeList != null ? barSizeList.size() : 1;
        if (rects == null) {
            rects = new ArrayList(count);
        }
        if (rects.size() != count) {
            rects.clear();
            // fill with rects
            for (int i = 0; i < count; ++i) {
                rects.add(new Rect());
            }
        }

        int lineHeight = (int)paint.getFontSpacing();
        int descent = paint.getFontMetricsInt().descent;
        // compute painting coordinates
        if (barSizeList != null) {
            for (int i = 0; i < count; ++i) {
                String barSize = ChartUtils.translateBarSize((String)barSizeList.get(i));
                Rect rect = (Rect)rects.get(i);
                drawLabel(canvas, l, rect, x, y, barSize, selectedBarSize, onlyMeasure, lineHeight, descent);
                x += rect.width();
            }

            // The gear is a square as tall as the first label's rect, placed gearPadding to the
            // right of the last label.
            if (count > 0) {
                int spacing = gearPadding / 2;
                Rect rect = (Rect)rects.get(0);
                int height = rect.height();
                int yTop = rect.top;

                // draw gear
                x += gearPadding;
                gearRect.set(x, yTop, x + height, yTop + height);

                if (!onlyMeasure) {
                    Drawable drawable = gearIcon;
                    drawable.setBounds(gearRect);
                    drawable.draw(canvas);
                }

                // update gear hit rect
                gearRect.inset(-spacing - gearPadding, -spacing - gearPadding);
                int more = (gearRect.height() - height) / 2;
                for (int i = 0; i < barSizeList.size(); ++i) {
                    rect = (Rect)rects.get(i);
                    rect.inset(0, -more);
                }

                // The reported bottom uses the label height before the touch area was grown. The
                // reported right edge uses the grown gear rect.
                model.setBottom(yTop + height + 1);
                model.setRight(gearRect.right + 1);
            }
        } else {
            Rect rect = (Rect)rects.get(0);
            drawLabel(canvas, l,  rect, x, y, selectedBarSize, null, onlyMeasure, lineHeight, descent);

            // In the single-label case the bottom excludes the label's lower padding. If the label
            // is empty, drawLabel leaves the rect unchanged, so the reported edges come from its
            // earlier value.
            model.setBottom(rect.bottom - itemPadding + 1);
            model.setRight(rect.right + 1);
        }
    }

    /**
     * Sets rect to the text width plus 2*itemPadding, and the line height plus 2*itemPadding.
     * Example: text 40 wide with line height 30 and itemPadding 28 gives a 96 by 86 rect. Returns
     * null for an empty label without changing rect.
     */
    public final Rect drawLabel(Canvas canvas, ChartLookAndFeel l, Rect rect, int x, int y, String label, String selectedBarSize, boolean onlyMeasure, int lineHeight, int descent) {
        if (StringUtils.isNotEmpty(label)) {
            int width = (int)measureLabel(label);

            int _2ItemPadding = itemPadding * 2;

            rect.set(x, y, x + width + _2ItemPadding, y + lineHeight + _2ItemPadding);
            if (onlyMeasure) {
                return rect;
            }

            // The label matching the selected bar size is drawn with its colours swapped: a
            // foreground-coloured fill behind background-coloured text.
            boolean selected = StringUtils.areEqual(label, selectedBarSize);

            // draw background if needed
            if (!l.hasTransparentLegend() || selected) {
                fillRect.set(rect);
                fillRect.inset(gearPadding, gearPadding);
                paint.setColor(selected ? l.foregroundColor() : l.backgroundColor());
                canvas.drawRect(fillRect, paint);
            }

            // draw text
            paint.setColor(selected ? l.backgroundColor() : l.foregroundColor());
            // Baseline is the rect's top plus itemPadding plus one line height, minus the descent,
            // so descenders stay inside the padded area.
            canvas.drawText(label, x + itemPadding, y + itemPadding + lineHeight - descent, paint);
            return rect;
        }
        return null;
    }

    public final float measureLabel(String label) {
        return paint.measureText(label);
    }

    /**
     * Returns the untranslated bar-size string from the model for a label hit, "GEAR" for the
     * gear, or null. When p is given, it must fall in the same rectangle as the event, so a
     * gesture that starts on one item and ends on another selects nothing.
     */
    public String hitTest(MotionEvent e, PointF p) {
        int x = (int)e.getX();
        int y = (int)e.getY();

        if (rects != null) {
            int size = rects.size();
            for (int i = 0; i < size; ++i) {
                Rect rect = (Rect)rects.get(i);
                boolean contains = rect.contains(x, y);
                if (contains) {
                    if (p != null) {
                        contains = rect.contains((int)p.x, (int)p.y);
                    }

                    if (contains) {
                        List frequencyList = model.getBarSizes();
                        if (frequencyList != null && i < frequencyList.size()) {
                            return (String)frequencyList.get(i);
                        }
                    }
                    // Stops at the first label rect containing the event even when nothing was
                    // returned, then falls through to the gear check.
                    break;
                }
            }

            // check gear
            boolean contains = gearRect.contains(x, y);
            if (contains) {
                if (p != null) {
                    contains = gearRect.contains((int)p.x, (int)p.y);
                }
                if (contains) {
                    return "GEAR";
                }
            }
        }
        return null;
    }
}
