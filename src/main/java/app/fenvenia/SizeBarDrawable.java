/*
 * Draws a size bar. The left and right halves are filled from the column's type and secondary
 * colour codes, a separator runs along the bottom, and the column's type label is drawn rotated
 * -90 degrees. setText must be called before draw, since draw reads text. The label's size is
 * fitted to the bar height before drawing.
 */
package app.fenvenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import app.elvenor.OrderRowModel.OrderTypeColumn;
import app.logging.StringUtils;
import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.DimenRes;
import resources.ResourceUtils;
import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

public class SizeBarDrawable extends BaseDrawable {
    public TextPaint paint;
    public OrderTypeColumn text;
    public int textColor;
    public int barColor;
    public int textX;
    public float textY;
    public Paint.FontMetrics metrics;
    public int cachedHeight;
    public String cachedText;
    /**
     * The base text size, read once when the class loads. fitText resets to it before shrinking.
     */
    public static final float TEXT_SIZE = ResourceUtils.getDimension(DimenRes.size_bar_text);

    public SizeBarDrawable(TextPaint paint, Context context) {
        metrics = new Paint.FontMetrics();
        cachedHeight = Integer.MAX_VALUE;
        cachedText = "";
        this.paint = paint;
        textColor = ResourceUtils.getColor(ColorIds2.size_bar_text);
        barColor = BaseUIUtil.getThemeColor(context, ColorIds.size_bar_separator);
    }

    public TextPaint getPaint() {
        return paint;
    }

    /**
     * Resets the size, then shrinks the text to fit 95% of the height, which becomes the text's
     * length once rotated. It centres the text along that height. Example: height 100 and text
     * width 60 give textX 20. textY = size - descent places the baseline so the text sits inside
     * the band.
     */
    public final void fitText(int height, String text) {
        paint.setTextSize(TEXT_SIZE);
        BaseUIUtil.fitTextToSingleLine(paint, text, (int) (height * 0.95));
        paint.getFontMetrics(metrics);
        textX = (int) ((height - paint.measureText(text)) / 2);
        textY = paint.getTextSize() - metrics.descent;
    }

    // Index 0 prefers the primary color; otherwise the secondary one, falling back to 0.
    public final int getFillColor(int index) {
        // -1 marks a missing code. Index 0 with a missing primary falls through to the secondary
        // code, and 0 is returned when both are missing.
        int bidFillColor = text.getTypeCode();
        int askFillColor = text.getSecondaryCode();
        if (index == 0 && bidFillColor != -1) {
            return bidFillColor;
        }
        if (askFillColor != -1) {
            return askFillColor;
        }
        return 0;
    }

    public OrderTypeColumn getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The centre is truncated to an int, so the left half may be one pixel narrower.
        int middle = (int) bounds.exactCenterX();
        paint.setColor(getFillColor(0));
        canvas.drawRect(0.0f, 0.0f, (float) middle, (float) bounds.bottom, paint);
        paint.setColor(getFillColor(1));
        canvas.drawRect((float) middle, 0.0f, (float) bounds.right, (float) bounds.bottom, paint);
        Paint p = separatorPaint;
        p.setColor(barColor);
        // bottom - 1 keeps the line inside the bounds.
        int y = bounds.bottom - 1;
        canvas.drawLine(0.0f, (float) y, (float) bounds.right, (float) y, p);
        String label = text.getTypeLabel();
        if (StringUtils.isNotEmpty(label)) {
            int height = bounds.height();
            if (!(cachedHeight == height && !StringUtils.notEqual(cachedText, label))) {
                fitText(height, label);
            }
            paint.setColor(textColor);
            // save and restore keep the rotation from affecting later drawing on this canvas.
            canvas.save();
            canvas.rotate(-90.0f);
            // After rotate(-90), translating by -height makes text x run upward from the bottom
            // edge, so the label reads bottom to top across the bar height.
            canvas.translate((float) (-height), 0.0f);
            canvas.drawText(label, (float) textX, textY, paint);
            canvas.restore();
        }
    }

    public void setText(OrderTypeColumn text) {
        this.text = text;
    }
}
