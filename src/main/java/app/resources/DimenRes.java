package app.resources;

import atws.app.R;

/**
 * Dimensions: DimenRes.chart_margin is R.dimen.chart_margin. The chart bar limit is an integer
 * resource and the wheel text colour a colour resource.
 */
public class DimenRes extends R.dimen {
    public static final int chartMaxBars = R.integer.chartMaxBars;
    public static final int wheelTextColor = R.color.wheelTextColor;
}
