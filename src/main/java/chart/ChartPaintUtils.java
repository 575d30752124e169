package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.studies.ChartPane;

/**
 * Paint helpers shared by the chart painters.
 */
public final class ChartPaintUtils {

    private ChartPaintUtils() {
    }

    /**
     * The fill of the area under a line: from the first gradient colour at the pane's top to the
     * second at its bottom.
     */
    public static LinearGradient createGradient(ChartPaintSettings settings, ChartPane pane, Shader.TileMode tileMode) {
        int[] colors = settings.getGradientColors();
        int top = colors != null && colors.length > 0 ? colors[0] : 0x40000000;
        int bottom = colors != null && colors.length > 1 ? colors[1] : 0x00000000;
        return new LinearGradient(0, pane.getTopY(), 0, pane.getBottomY(), top, bottom, tileMode);
    }

    /**
     * The value step between grid lines: a round step (1, 2 or 5 times a power of ten) that splits
     * the range into about six parts, and no finer than the chart's own range step.
     */
    public static long calculateYSegment(int scaleMode, long minValue, long maxValue, float dp, long chartRange) {
        long span = Math.abs(maxValue - minValue);
        if (span == 0) {
            return Math.max(1, chartRange);
        }
        int lines = 6;
        double raw = span / (double) lines;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double step;
        if (raw / power < 1.5) {
            step = power;
        } else if (raw / power < 3.5) {
            step = 2 * power;
        } else if (raw / power < 7.5) {
            step = 5 * power;
        } else {
            step = 10 * power;
        }
        return Math.max(Math.max(1, chartRange), (long) Math.ceil(step));
    }
}
