package atws.shared.ui.table;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * The selected rows of a table adapter, by position. A row whose selection changes is redrawn.
 */
public class RowSelectionModel {
    public final RecyclerView.Adapter adapter;
    public final Set<Integer> selectedRows = new HashSet<>();

    public RowSelectionModel(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void setSelected(int row, boolean selected) {
        boolean changed = selected ? selectedRows.add(row) : selectedRows.remove(row);
        if (changed) {
            adapter.notifyItemChanged(row);
        }
    }
}
