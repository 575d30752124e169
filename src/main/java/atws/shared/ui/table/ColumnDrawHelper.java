/*
 * Holds static drawing helpers for table cells. One group computes decimal-point padding from a
 * value and its precision and hands it to views that implement IntListener. Another computes a
 * text size that fits a value into a fixed width. Others set tick direction and padding on
 * FixedColumnTextView, pick a colour by tick direction, and draw an arrow or dot at the start edge
 * of a text view, mirrored for right-to-left layouts. Sizes come from dimension resources read
 * when the class loads.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import contract.Tick;

import app.resources.DimenRes;

import resources.StringResources;

import app.logging.StringUtils;

/**
 * Helper methods for table column drawings.
 */
public abstract class ColumnDrawHelper {

    /**
     * Pixel sizes read at class load: fixedWidth is the target width for calcTextSize, and
     * defaultPadding is used by setColumnPadding and setTickDirection.
     */
    public static final int fixedWidth = StringResources.getDimension(DimenRes.fixedWidth);
    public static final int paddedWidth = StringResources.getDimension(DimenRes.paddedWidth);
    public static final int defaultPadding = StringResources.getDimension(DimenRes.defaultPadding);

    /**
     * Calculates padding that aligns a value on its decimal point.
     *
     * @param rd  item providing the precision, may be null
     * @param val localized text of the value
     */
    public static int getDecimalPadding(final IndexedItem rd, final String val) {
        if (rd != null) {
            // The item's sort key is used as the precision; a null item yields 0.
            int precision = rd.getSortKey();
            return computeDecimalPadding(val, precision);
        }
        return 0;
    }

    public static int computeDecimalPadding(CharSequence val, int precision) {
        int padding = 0;
        // Empty text or an unset precision yields 0.
        if (StringUtils.isNotEmpty(val) && !StringUtils.isUnset(precision)) {
            int dotIdx = val.toString().indexOf('.');
            // Example: "1.2345" with precision 2 gives 6 - 1 - 2 = 3, and "12.5" with precision 2
            // gives 4 - 2 - 2 = 0. No dot, or a dot at index 0, gives 0, and negative results are
            // clamped to 0 on the next line.
            int mostDecimalsAllowed = dotIdx > 0 ? val.length() - dotIdx - precision : 0;
            padding = mostDecimalsAllowed >= 0 ? mostDecimalsAllowed : 0;
        }
        return padding;
    }

    /**
     * The text size (px) at which the value, followed by padding spare digits, fills the fixed
     * column width with the default paint; 0 for an empty value, so the view keeps its own size.
     */
    public static float calcTextSize(String value, int padding) {
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        Paint paint = new Paint();
        // The value's width plus padding widths of the digit zero, measured with a new default
        // Paint.
        float width = paint.measureText(value) + padding * paint.measureText("0");
        // Scales the paint's default size by fixedWidth divided by the measured width; a
        // non-positive width returns 0.
        return width > 0 ? paint.getTextSize() * fixedWidth / width : 0;
    }

    public static void applyDecimalPadding(IndexedItem item, TextView view, String val) {
        // Views that do not implement IntListener get no padding, and nothing else happens.
        if (view instanceof IntListener) {
            int padding = ColumnDrawHelper.getDecimalPadding(item, val);
            ((IntListener) view).onValueSelected(padding);
        }
    }

    public static void setColumnPadding(TextView titleView, int labelColumn) {
        setPaddingPx(titleView, labelColumn, defaultPadding);
    }

    public static void setPaddingPx(TextView titleView, int labelColumn, int paddingPx) {
        if (titleView instanceof FixedColumnTextView) {
            FixedColumnTextView v = (FixedColumnTextView) titleView;
            CharSequence text = titleView.getText();
            v.setTickOffset(paddingPx);
            // Decorates only when labelColumn is 6 and the current text counts as a non-default
            // value; null text is checked as an empty string.
            v.setDecorated(labelColumn == 6 && BaseUIUtil.isNonDefaultValue(text != null ? text.toString() : ""));
        }
    }

    /**
     * The colour of a value by the direction of its last move: green up, red down, grey unchanged.
     */
    public static int valueColor(String value, int direction) {
        Tick tick = Tick.tickByDirection(direction);
        // A null or empty value is grey whatever the direction.
        if (StringUtils.isNullOrEmpty(value) || tick == Tick.NONE) {
            return Color.GRAY;
        }
        return tick == Tick.UP ? Color.GREEN : Color.RED;
    }

    public static void setTickDirection(TextView layout, int direction) {
        setTickDirectionPadding(layout, direction, defaultPadding);
    }

    public static void setTickDirectionPadding(TextView layout, int direction, int paddingPx) {
        if (layout instanceof FixedColumnTextView) {
            FixedColumnTextView v = (FixedColumnTextView) layout;
            v.setTickSpacing(paddingPx);
            v.setTick(Tick.tickByDirection(direction));
        }
    }

    public static void drawArrow(TextView textView, Canvas canvas, int dotSize, int dotMargin) {
        Paint paint = textView.getPaint();
        Rect rect = new Rect();
        textView.getDrawingRect(rect);
        Path arrow = new Path();
        // Draws a four-point diamond dotSize wide, starting dotMargin in from the start edge and
        // centred vertically; integer division halves dotSize, so a size of 7 gives half-steps of
        // 3.
        if (BaseUIUtil.isRtlLayout()) {
            arrow.moveTo(rect.right - dotMargin, rect.centerY());
            arrow.lineTo(rect.right - dotMargin - dotSize / 2, rect.centerY() - dotSize / 2);
            arrow.lineTo(rect.right - dotMargin - dotSize, rect.centerY());
            arrow.lineTo(rect.right - dotMargin - dotSize / 2, rect.centerY() + dotSize / 2);
        } else {
            arrow.moveTo(rect.left + dotMargin, rect.centerY());
            arrow.lineTo(rect.left + dotMargin + dotSize / 2, rect.centerY() - dotSize / 2);
            arrow.lineTo(rect.left + dotMargin + dotSize, rect.centerY());
            arrow.lineTo(rect.left + dotMargin + dotSize / 2, rect.centerY() + dotSize / 2);
        }
        arrow.close();
        // Uses the text view's own paint, so the shape is drawn with that paint's current colour
        // and style.
        canvas.drawPath(arrow, paint);
    }

    public static void drawDot(TextView textView, Canvas canvas, int radius, int color, int offset) {
        Paint p = textView.getPaint();
        // The paint belongs to the text view, so its colour is restored after drawing to leave the
        // text colour unchanged.
        int colorOld = p.getColor();
        p.setColor(color);
        Rect rect = new Rect();
        textView.getDrawingRect(rect);
        if (BaseUIUtil.isRtlLayout()) {
            // The centre sits offset plus radius in from the start edge.
            canvas.drawCircle(rect.right - offset - radius, rect.centerY(), radius, p);
        } else {
            canvas.drawCircle(rect.left + offset + radius, rect.centerY(), radius, p);
        }
        p.setColor(colorOld);
    }
}
