package chart;

/**
 * Base of the chart painters.
 */
public class PainterBase extends ChartLayer {

    public PainterBase(ChartLayer parentLayer) {
        super(parentLayer);
    }

    /**
     * The shift that centres the bars in their slots: half of one bar's share of the width left
     * after the axis labels and their padding.
     */
    public static int computeBarShift(int labelWidth, int barsPadding, int width, int barCount, double maxValue) {
        int usable = width - labelWidth - barsPadding;
        if (barCount <= 0 || usable <= 0) {
            return 0;
        }
        return Math.round(usable / (2f * barCount));
    }
}
