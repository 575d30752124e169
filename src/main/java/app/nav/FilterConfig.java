package app.nav;

import android.content.Context;
import android.graphics.Paint;

import atws.shared.util.BaseUIUtil;

/**
 * How the table cells show their values: the colour a value's sign gives it (positive, negative,
 * neutral), the width of a text, and whether the empty prices of a combo show a dash.
 */
public class FilterConfig {

    private static final FilterConfig s_instance = new FilterConfig();

    private volatile boolean m_dashForEmpty = true;

    public static FilterConfig instance() {
        return s_instance;
    }

    /** Empty prices of combos show " - " while this is set. */
    public void setDashForEmpty(boolean dashForEmpty) {
        m_dashForEmpty = dashForEmpty;
    }

    public boolean isEnabled(Context context) {
        return m_dashForEmpty;
    }

    public boolean showDashForEmpty(Context context) {
        return isEnabled(context);
    }

    /** The theme colour of the value's sign. */
    public int getColor(String text, Context context) {
        return BaseUIUtil.getColorByString(text, context);
    }

    /** The colour of the value's sign; a neutral value keeps the given colour. */
    public int getColor(String text, int neutralColor) {
        if (BaseUIUtil.isNeutralValue(text)) {
            return neutralColor;
        }
        return BaseUIUtil.getColorByString(text, AppFacade.hasAppHost() ? AppFacade.getPlatformAccess().getContext() : null);
    }

    public int textColor(String text, Context context) {
        return getColor(text, context);
    }

    public int colorForText(String text, Context context) {
        return getColor(text, context);
    }

    /** The width of the text drawn with the paint, in pixels. */
    public int measure(String text, Paint paint) {
        if (text == null || paint == null) {
            return 0;
        }
        return (int) Math.ceil(paint.measureText(text));
    }
}
