package cymerex;

import android.view.View;

import app.model.ColumnItem;
import app.partition.portfolio.CymeRexRow;
import atws.shared.activity.partitions.CymeRexRowType;

import atws.shared.ui.table.ColumnRenderer;

/**
 * A cell of the partitioned portfolio that styles the row it is in rather than itself: bound to
 * a row, it works out the row view for that kind of row.
 */
public abstract class PartitionCellRenderer extends ColumnRenderer {

    public final View cellView;

    public PartitionCellRenderer(View cellView) {
        super(cellView);
        this.cellView = cellView;
    }

    /**
     * The row view that the cell styles for a row of this kind; null when the kind is left as it
     * is.
     */
    public abstract View getRowView(CymeRexRow row, CymeRexRowType rowType);

    @Override
    public void bindData(ColumnItem data) {
        if (data instanceof CymeRexRow) {
            CymeRexRow row = (CymeRexRow) data;
            getRowView(row, row.resolveType());
        }
    }
}
