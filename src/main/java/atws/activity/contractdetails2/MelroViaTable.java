/*
 * Adapts a MelroViaTableModel to a fixed-column RecyclerView table owned by a MelroViaSection. The
 * table has no leading row and uses general_gap as both row padding and fixed leading width.
 * Header refreshes and footer updates both call the owner's updateListHeight, so the section
 * resizes after its content changes. headerOffset narrows the table width and the usable width by
 * the same amount.
 */
package atws.activity.contractdetails2;

import resources.StringResources;

import atws.app.R;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.ViewHost;

public class MelroViaTable extends BaseFixedColumnTableModelAdapter {

    public final MelroViaSection owner2;

    public final int headerOffset;

    public MelroViaTable(ViewHost host, MelroViaSection owner, BaseTableModel model, int rowLayout, int headerOffset, RowLayout layout) {
        super(host, model, rowLayout, -1, R.layout.table_header_row, layout);
        this.owner2 = owner;
        this.headerOffset = headerOffset;
    }

    @Override
    public void onRefreshHeader() {
        super.onRefreshHeader();
        notifyOwner();
    }

    @Override
    public int getRowPadding() {
        return StringResources.getDimenPx(R.dimen.general_gap);
    }

    @Override public int getFixedLeadingWidth() {
        return StringResources.getDimenPx(R.dimen.general_gap);
    }

    @Override public int getColumnsViewId() {
        return R.id.row_scrollable;
    }

    @Override
    public BaseTableModel createModel(BaseFixedColumnTableModelAdapter owner2) {
        // Always binds a new MelroViaTableModel to this adapter, which the cast in
        // getModel relies on. The parameter is not used.
        return new MelroViaTableModel(this);
    }

    public MelroViaTableModel getModel() {
        return (MelroViaTableModel) getTableModel();
    }

    /**
     * With no owner, the height update is skipped.
     */
    public final void notifyOwner() {
        MelroViaSection owner2 = this.owner2;
        if (owner2 != null) {
            owner2.updateListHeight();
        }
    }

    @Override
    public int getTableWidth() {
        // Example: a base width of 600 px and a headerOffset of 16 gives 584.
        return super.getTableWidth() - headerOffset;
    }

    @Override
    public void onFooterUpdate() {
        super.onFooterUpdate();
        notifyOwner();
    }

    @Override
    public boolean hasLeadingRow() {
        return false;
    }

    @Override
    public int getUsableWidth() {
        return super.getUsableWidth() - headerOffset;
    }
}
