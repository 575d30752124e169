package atws.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Keeps the alpha and color filter that callers set, so subclasses implement only draw().
 */
public abstract class BaseDrawable extends Drawable {
    /**
     * Paint that drawables reuse while drawing on the UI thread; each draw sets its colour before use.
     */
    public static final Paint sharedPaint = new Paint();
    public static final Paint separatorPaint = sharedPaint;

    /**
     * This drawable's own paint.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int m_alpha = 255;
    private ColorFilter m_colorFilter;

    @Override
    public void setAlpha(int alpha) {
        if (m_alpha != alpha) {
            m_alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return m_alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return m_colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
