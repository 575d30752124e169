package atws.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import resources.AndroidResources;

import atws.app.R;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnRenderer;

import cymerex.CymeRexTableModel;

/**
 * Adapter for the read-only partition table. Table models come from the fragment, subsection
 * headers are SummaryRowHolder, and section holders ignore clicks.
 */
public class PartitionRowAdapter extends BaseCymeRexFragment.PartitionAdapter {

    public final ReadOnlyPartitionFragment fragment;

    public PartitionRowAdapter(ReadOnlyPartitionFragment fragment, BaseCymeRexFragment parent, CymeRexTableModel tableModel) {
        // The adapter is an inner class of the fragment, so the super call is qualified with the
        // fragment instance.
        fragment.super(parent, tableModel);
        this.fragment = fragment;
    }

    // lets the header holders refresh their row
    public static void notifyRowChanged(PartitionRowAdapter adapter, int position) {
        // The row at the given position is re-bound.
        adapter.notifyItemChanged(position);
    }

    @Override
    public boolean hasFooter(int pos) {
        return false;
    }

    @Override
    public CymeRexTableModel createModel(int i, CymeRexAdapter adapter) {
        // Created as the fragment's inner class, so the partition helper it builds is stored in
        // the fragment's rowModel. The super constructor calls this before the fragment field is
        // set, so the fragment is taken from the adapter's owner.
        return ((ReadOnlyPartitionFragment) getPortfolioActivity()).new PartitionTableModel(adapter, i);
    }

    @Override
    public int getRowPadding() {
        return AndroidResources.getDimen(R.dimen.general_gap);
    }

    @Override
    public ColumnRenderer createSubsectionHolder(View view) {
        return new SummaryRowHolder(this, view);
    }

    @Override
    public void refreshSectionMarkers() {
        // nothing to refresh here
    }

    @Override
    public int getFixedLeadingWidth() {
        // The fixed leading width and the row padding use the same general gap.
        return AndroidResources.getDimen(R.dimen.general_gap);
    }

    @Override
    public CymeRexAdapter.SectionViewHolder createSectionHolder(View view, BaseFixedColumnTableRowAdapter.ColumnGroupHolder columnGroupHolder, BaseFixedColumnTableRowAdapter.HeaderHolder holder) {
        return new SelectableRowHolder(this, view, holder, columnGroupHolder);
    }

    @Override
    public int getGapSize() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3 and 4 wrap the base row holder so their height follows component position
        // visibility. Type 10 uses the fragment's row layout. Any other type falls through to the
        // base adapter.
        switch (viewType) {
            case 3:
            case 4: {
                BaseFixedColumnTableRowAdapter.RowHolder viewHolder = (BaseFixedColumnTableRowAdapter.RowHolder) super.onCreateViewHolder(parent, viewType);
                return fragment.new PartitionRowHolder(this, viewHolder);
            }
            case 10:
                return createSectionViewHolder(parent, viewType, fragment.getRowLayoutId());
            case 9:
            case 14:
            case 15:
                // these row types get an empty placeholder view
                return new PartitionViewHolder(this, new View(parent.getContext()));
        }

        return super.onCreateViewHolder(parent, viewType);
    }
}
