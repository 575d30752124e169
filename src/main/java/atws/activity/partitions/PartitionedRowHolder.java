/*
 * Title row holder for the positions table. Its title text, binding, click handling and visibility
 * all come from the fragment's refresh controller, reached through the adapter's outer fragment.
 * Clicking the title clears the sort setting.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.RowLayout;

public class PartitionedRowHolder extends BaseFixedColumnTableRowAdapter.TitledGroupHolder {

    public final PositionsPartitionAdapter adapter;

    public PartitionedRowHolder(PositionsPartitionAdapter adapter, View rowView, RowLayout rowLayout, int section) {
        // A qualified super call is needed because the base holder is an inner class, so the
        // adapter serves as its enclosing instance.
        adapter.super(rowView, rowLayout, section);
        this.adapter = adapter;
    }

    @Override
    public String getTitle() {
        return CymeRexFragment.getRefreshHelper(adapter.outerFragment).getRefreshHint();
    }

    @Override
    public void onBindTitle(int position) {
        CymeRexFragment.getRefreshHelper(adapter.outerFragment).bindHint(position);

    }

    @Override
    public void onTitleClick() {
        CymeRexFragment.getRefreshHelper(adapter.outerFragment).clearSortSetting();
    }

    @Override
    public boolean isTitleVisible() {
        return CymeRexFragment.getRefreshHelper(adapter.outerFragment).isSortRefreshable();
    }
}
