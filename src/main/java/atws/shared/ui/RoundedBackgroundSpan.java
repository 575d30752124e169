/*
 * Replacement span that draws its text over a filled rounded rectangle. getSize reports the text
 * width, so the line leaves exactly that much room, and draw fills the rectangle before drawing
 * the text on top.
 */
package atws.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text in textColor on a rounded rectangle of backgroundColor, the badge shape.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int m_textColor;
    private final int m_backgroundColor;
    private final float m_cornerRadius;
    private final RectF m_rect = new RectF();

    public RoundedBackgroundSpan(int textColor, int backgroundColor, float cornerRadius) {
        m_textColor = textColor;
        m_backgroundColor = backgroundColor;
        m_cornerRadius = cornerRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the measured text width rounded; fm is left unchanged, so the line height
        // stays as the surrounding text sets it.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its color is restored once the badge
        // is drawn.
        int oldColor = paint.getColor();
        float width = paint.measureText(text, start, end);
        // top and bottom are the line's bounds, so the badge covers the full line height, not just
        // the glyphs.
        m_rect.set(x, top, x + width, bottom);
        paint.setColor(m_backgroundColor);
        canvas.drawRoundRect(m_rect, m_cornerRadius, m_cornerRadius, paint);
        paint.setColor(m_textColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(oldColor);
    }
}
