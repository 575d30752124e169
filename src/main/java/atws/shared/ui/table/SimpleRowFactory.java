/*
 * A row factory whose renderer wraps the row's chart container after widening that container to
 * the full screen width. Binding does nothing.
 */
package atws.shared.ui.table;

import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.ScreenMetrics;
import app.model.ColumnItem;
import app.resources.ViewIds;

public class SimpleRowFactory extends TableColumn {
    @Override
    public ColumnRenderer createCell(final View view) {
        View chartContainer = view.findViewById(ViewIds.chart_container);
        // The container is optional; when it is missing, no width is set and the renderer wraps
        // null.
        if (chartContainer != null) {
            ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
            // The width comes from ScreenMetrics, so the chart spans the whole screen whatever the
            // column widths are.
            params.width = ScreenMetrics.getWidth(view.getContext());
        }

        return new ColumnRenderer(chartContainer) {
            @Override
            public void bindData(ColumnItem tableRow) {
            }
        };
    }

}
