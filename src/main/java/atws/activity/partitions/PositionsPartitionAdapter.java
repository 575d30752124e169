package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.RowLayout;

import cymerex.CymeRexTableModel;

public class PositionsPartitionAdapter extends BaseCymeRexFragment.PartitionAdapter {

    public final CymeRexFragment outerFragment;

    public PositionsPartitionAdapter(CymeRexFragment fragment, BaseCymeRexFragment baseFragment, CymeRexTableModel partitionTable) {
        // PartitionAdapter is an inner class, so the fragment is its enclosing instance. It is
        // also kept typed as CymeRexFragment so its refresh controller can be
        // reached.
        fragment.super(baseFragment, partitionTable);
        this.outerFragment = fragment;
    }

    @Override
    public BaseFixedColumnTableRowAdapter.ColumnGroupHolder createRowListener(RowLayout rowLayout, View rowView, int section) {
        return new PartitionedRowHolder(this, rowView, rowLayout, section);
    }

    @Override
    public void onLayoutChanged(boolean easSorted) {
        super.onLayoutChanged(easSorted);
        // When easSorted is false, the refresh controller is told that sorting is done.
        if (!easSorted) {
            CymeRexFragment.getRefreshHelper(outerFragment).onSortDone();
        }
    }
}
