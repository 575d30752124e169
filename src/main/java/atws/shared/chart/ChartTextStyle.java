package atws.shared.chart;

import android.graphics.Color;

/**
 * The colors of the text drawn in a chart: the main label and the highlighted caption below it.
 */
public class ChartTextStyle {

    /** Dark text for charts on a light background. */
    public static final ChartTextStyle lightStyle = new ChartTextStyle(Color.rgb(0x33, 0x33, 0x33), Color.rgb(0x88, 0x88, 0x88));

    public final int borderColor;
    public final int highlightColor;

    public ChartTextStyle(int borderColor, int highlightColor) {
        this.borderColor = borderColor;
        this.highlightColor = highlightColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }
}
