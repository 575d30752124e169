package atws.shared.chart;

import app.studies.TradePageCounterItem;

/**
 * Paints the main series as a line over a filled area, as the area mode shows prices.
 */
public class AreaGraphPainter extends ChartAreaLine {

    /**
     * @param inverted        true for the secondary line colours
     * @param useParentHeight true to keep the plain line width, as in the settings preview
     */
    public AreaGraphPainter(TradePageCounterItem series, boolean inverted, boolean useParentHeight) {
        super(series, inverted, useParentHeight);
    }
}
