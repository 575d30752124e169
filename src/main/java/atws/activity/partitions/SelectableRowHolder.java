/*
 * Section row holder built by PartitionRowAdapter.createSectionHolder; it keeps the adapter and
 * overrides onClick with no action, so tapping a section row does nothing.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

public class SelectableRowHolder extends CymeRexAdapter.SectionViewHolder {

    public final PartitionRowAdapter adapter;

    public SelectableRowHolder(PartitionRowAdapter adapter, View view, BaseFixedColumnTableRowAdapter.HeaderHolder holder, BaseFixedColumnTableRowAdapter.ColumnGroupHolder columnGroupHolder) {
        adapter.super(view, holder, columnGroupHolder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        //no op
    }
}
