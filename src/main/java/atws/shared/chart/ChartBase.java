/*
 * Empty abstract base type for charts; it declares no members.
 */
package atws.shared.chart;

public abstract class ChartBase {
}
