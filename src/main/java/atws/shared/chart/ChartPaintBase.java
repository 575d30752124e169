/*
 * Empty abstract base type with no members of its own.
 */
package atws.shared.chart;

public abstract class ChartPaintBase {
}
