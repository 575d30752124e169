package atws.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Keeps the alpha and color filter that callers set, so subclasses implement only draw().
 */
public abstract class BaseDrawable extends Drawable {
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
