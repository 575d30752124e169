package atws.shared.chart;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The colours of a chart: background, text and axis labels, the main line and its area gradient,
 * up and down bars, markers. A chart in an activity takes them from the activity's theme.
 */
public class ChartLookAndFeel {

    /** The colours of a chart with no theme at hand: dark lines on white. */
    public static final ChartLookAndFeel DEFAULT = new ChartLookAndFeel(Color.WHITE, Color.BLACK, Color.DKGRAY,
            Color.rgb(0x1E, 0x88, 0xE5), Color.argb(0x40, 0x1E, 0x88, 0xE5), false);

    /** The colours of the small charts in expanded table rows: no background of their own. */
    public static final ChartLookAndFeel EXPANDED_ROW = new ChartLookAndFeel(Color.TRANSPARENT, Color.BLACK, Color.GRAY,
            Color.rgb(0x1E, 0x88, 0xE5), Color.argb(0x30, 0x1E, 0x88, 0xE5), true);

    private static final int UP_COLOR = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int DOWN_COLOR = Color.rgb(0xC6, 0x28, 0x28);

    private final int m_backgroundColor;
    private final int m_foregroundColor;
    private final int m_axisLabelColor;
    private final int m_mainColor;
    private final int m_gradientColor;
    private final boolean m_transparentBackground;

    public ChartLookAndFeel(int backgroundColor, int foregroundColor, int axisLabelColor, int mainColor, int gradientColor, boolean transparentBackground) {
        m_backgroundColor = backgroundColor;
        m_foregroundColor = foregroundColor;
        m_axisLabelColor = axisLabelColor;
        m_mainColor = mainColor;
        m_gradientColor = gradientColor;
        m_transparentBackground = transparentBackground;
    }

    /**
     * The colours of the activity's theme: its window background, primary and secondary text and
     * accent.
     */
    public static ChartLookAndFeel getInstance(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary, android.R.attr.colorAccent});
        try {
            int background = a.getColor(0, DEFAULT.m_backgroundColor);
            int foreground = a.getColor(1, DEFAULT.m_foregroundColor);
            int axis = a.getColor(2, DEFAULT.m_axisLabelColor);
            int main = a.getColor(3, DEFAULT.m_mainColor);
            int gradient = Color.argb(0x40, Color.red(main), Color.green(main), Color.blue(main));
            return new ChartLookAndFeel(background, foreground, axis, main, gradient, false);
        } finally {
            a.recycle();
        }
    }

    public int getBackgroundColor() {
        return m_backgroundColor;
    }

    public int backgroundColor() {
        return m_backgroundColor;
    }

    public int foregroundColor() {
        return m_foregroundColor;
    }

    public int getAxisLabelColor() {
        return m_axisLabelColor;
    }

    public int getDebugTextColor() {
        return m_foregroundColor;
    }

    /** Colour of the main series. */
    public int getMainColor() {
        return m_mainColor;
    }

    public int getLineColor() {
        return m_mainColor;
    }

    /** Colour of lines that bring none of their own, such as study lines. */
    public int getDefaultLineColor() {
        return m_axisLabelColor;
    }

    /** Colour of position and order markers. */
    public int getMarkerColor() {
        return m_foregroundColor;
    }

    /** Colour the area under the main line fades to. */
    public int getGradientColor() {
        return m_gradientColor;
    }

    public int getUpColor() {
        return UP_COLOR;
    }

    public int getDownColor() {
        return DOWN_COLOR;
    }

    public boolean isTransparentBackground() {
        return m_transparentBackground;
    }

    /** Whether painted bitmaps keep an alpha channel. */
    public boolean isTranslucent() {
        return m_transparentBackground || Color.alpha(m_backgroundColor) < 255;
    }

    public boolean hasTransparentLegend() {
        return m_transparentBackground;
    }
}
