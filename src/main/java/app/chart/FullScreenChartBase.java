/*
 * Abstract base type declaring no members, so it adds no state or behavior.
 */
package app.chart;

public abstract class FullScreenChartBase {
}
