/*
 * Concrete header holder that PartitionRowAdapter uses for subsections; after loading positions,
 * it re-binds its own row at the position stored by bindPosition.
 */
package atws.activity.partitions;

import android.view.View;

public class SummaryRowHolder extends ReadOnlyPartitionFragment.PartitionHeaderHolder {
    public final PartitionRowAdapter adapter;

    public SummaryRowHolder(PartitionRowAdapter adapter, View view) {
        adapter.fragment.super(view);
        this.adapter = adapter;
    }

    @Override
    public void loadPositions() {
        super.loadPositions();
        PartitionRowAdapter.notifyRowChanged(adapter, rowPosition);
    }
}
