/*
 * Receives a chart for a row, passed as a SortOrder value.
 */
package atws.shared.activity.base;

import sorting.SortOrder;

public interface ChartReceiver {
    void submitChart(SortOrder row);
}
