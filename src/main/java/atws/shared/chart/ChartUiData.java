package atws.shared.chart;

import chart.PriceSeries;

/**
 * The series of a painted chart handed to a listener; null parts were not painted.
 */
public class ChartUiData {

    public final PriceSeries priceSeries;

    public ChartUiData(PriceSeries priceSeries) {
        this.priceSeries = priceSeries;
    }

    public PriceSeries priceSeries() {
        return priceSeries;
    }
}
