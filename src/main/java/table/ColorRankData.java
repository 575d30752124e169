package table;

import androidx.annotation.AttrRes;

/**
 * Colour rank of a table cell: the theme colour attribute of its badge and the badge's alpha
 * (0..255), stronger the farther the value lies from the average.
 */
public class ColorRankData {
    @AttrRes
    private final int m_colorAttr;
    private final int m_alpha;

    public ColorRankData(@AttrRes int colorAttr, int alpha) {
        m_colorAttr = colorAttr;
        m_alpha = alpha;
    }

    @AttrRes
    public int colorAttr() {
        return m_colorAttr;
    }

    public int alpha() {
        return m_alpha;
    }
}
