package atws.shared.chart;

/**
 * A surface that shows the chart of a contract: the native chart panel or the web chart.
 */
public interface ChartCanvas {
}
