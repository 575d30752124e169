/*
 * Span whose whole range is drawn in the color given at construction; it changes only how the text
 * is painted, not its layout.
 */
package atws.shared.ui;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Paints the spanned text in one color.
 */
public class ColorSpan extends CharacterStyle implements UpdateAppearance {
    private final int m_color;

    public ColorSpan(int color) {
        m_color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(m_color);
    }
}
