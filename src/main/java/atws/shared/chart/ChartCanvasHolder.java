/*
 * Gives access to a chart's canvas and its data subscription.
 */
package atws.shared.chart;

import atws.shared.activity.base.ChartSubscription;

public interface ChartCanvasHolder {
    ChartSubscription getChartSubscription();

    ChartCanvas getChartCanvas();
}
