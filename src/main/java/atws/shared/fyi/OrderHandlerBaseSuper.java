package atws.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * The count badge of an icon view: a rounded pill with the count in it, sized from the icon size
 * in pixels.
 */
public class OrderHandlerBaseSuper {

    private final int m_size;
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_pill = new RectF();
    private String m_text;
    private boolean m_inEditMode;

    public OrderHandlerBaseSuper(int size) {
        m_size = size;
        m_textPaint.setColor(Color.WHITE);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(size / 3f);
        m_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * A layout editor draws the view: the badge then shows a sample count when it has none.
     */
    public void setInEditMode(boolean inEditMode) {
        m_inEditMode = inEditMode;
    }

    public void setText(String text) {
        m_text = text;
    }

    private String text() {
        return m_text == null && m_inEditMode ? "1" : m_text;
    }

    /**
     * Sets the bounds to the badge's size for that text: as high as half the icon, at least as wide.
     */
    public void measureBounds(Rect bounds, String text) {
        m_text = text;
        int height = m_size / 2;
        int width = Math.max(height, (int) Math.ceil(m_textPaint.measureText(text())) + height / 2);
        bounds.set(0, 0, width, height);
    }

    /**
     * Draws the badge of that height with its top left corner at x, y, in the color.
     */
    public void draw(Canvas canvas, int height, int x, int y, int color) {
        String text = text();
        if (text == null || text.isEmpty()) {
            return;
        }
        int width = Math.max(height, (int) Math.ceil(m_textPaint.measureText(text)) + height / 2);
        m_pill.set(x, y, x + width, y + height);
        m_backgroundPaint.setColor(color);
        canvas.drawRoundRect(m_pill, height / 2f, height / 2f, m_backgroundPaint);
        float baseline = m_pill.centerY() - (m_textPaint.descent() + m_textPaint.ascent()) / 2;
        canvas.drawText(text, m_pill.centerX(), baseline, m_textPaint);
    }
}
