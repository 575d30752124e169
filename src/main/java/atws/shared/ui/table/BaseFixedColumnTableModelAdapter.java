/*
 * Connects a fixed-column table to a BaseTableModel, taking rows, the title and expansion updates
 * from the model while the adapter is the model's listener. onDataReset binds it: it sets the
 * flag, installs the listener and refreshes the model. onScrollEnd unbinds it after copying the
 * current rows into m_emptyItems, so getRows keeps returning that snapshot while unbound.
 * Expansion work goes through the inherited expandLogic, and row expansion reaches the owner only
 * when the owner implements ExpandCallback.
 */
package atws.shared.ui.table;

import android.widget.TextView;

import java.util.List;

import app.model.ItemList;
import app.model.ColumnItem;

/**
 * Fixed-column table adapter whose rows come from a {@link BaseTableModel}.
 * Rows are taken from the model only while the model is bound to this adapter.
 */
public abstract class BaseFixedColumnTableModelAdapter extends BaseFixedColumnTableRowAdapter implements TableCallbacks {

    public final ViewHost m_owner;
    public TextView m_titleView;
    public final ExpandCallback m_callback;
    public final BaseTableModel m_model;
    /**
     * This is only half of the bound test; isBound also requires the model's listener to still be
     * this adapter.
     */
    public boolean m_isBound;
    /**
     * Holds the rows shown while unbound: empty until onScrollEnd copies the model's rows into it,
     * and that snapshot afterwards.
     */
    public ItemList m_emptyItems = new ItemList();

    public BaseFixedColumnTableModelAdapter(ViewHost owner, BaseTableModel model, int footerLayoutId, int fixedColumnId, int headerLayoutId, RowLayout rowLayout) {
        super(owner, footerLayoutId, fixedColumnId, headerLayoutId, rowLayout);

        // An owner that is not an ExpandCallback gets the no-op NONE, which scrollToRow checks so
        // it can skip posting.
        m_callback = (owner instanceof ExpandCallback) ? ((ExpandCallback) owner) : ExpandCallback.NONE;
        m_owner = owner;
        // createModel runs inside the constructor, before subclass fields are assigned, so an
        // override must not depend on them.
        m_model = model != null ? model : createModel(this);
    }

    @Override
    public void onBeforeUpdate() {
        if (m_titleView != null) {
            m_titleView.setText(m_model.getTitle());
        }
    }

    @Override public void onColumnsChanged() {
    }

    @Override
    public android.app.Activity getActivity7() {
        return m_owner.getActivity5();
    }

    /** As in BaseTableAdapter: whether the row at that position can be expanded. */
    @Override
    public boolean isColumnVisible(int position) {
        return isRowVisible(position);
    }

    @Override
    public void onRefreshHeader() {
        super.onFooterUpdate();
    }

    @Override
    public void setSelectedRow(int position) {
        // The position indexes getDisplayedRows and must be in range, and the row at that position
        // must be a ColumnItem.
        super.openRowDetails((ColumnItem) getDisplayedRows().get(position));
    }

    @Override
    public void setColumnOrder(int[] order) {
        for (int position : order) {
            setSelectedRow(position);
        }
    }

    public boolean isBound() {
        // This is false once another listener replaces this adapter on the shared model, even
        // while m_isBound is still true.
        return m_isBound && m_model.getListener() == this;
    }

    public abstract BaseTableModel createModel(BaseFixedColumnTableModelAdapter adapter);

    public ViewHost getOwner() {
        return m_owner;
    }

    public ItemList getRows() {
        return isBound() ? m_model.getItems() : m_emptyItems;
    }

    public final void refreshRows() {
        expandLogic.resetExpansion(getRows());
    }

    public void postModelTask(Runnable task) {
        m_model.postToUi(task);
    }

    public void setTitleView(TextView titleView) {
        m_titleView = titleView;
        m_titleView.setText(m_model.getTitle());
    }

    @Override
    public boolean runWhenReady(final boolean active, final int viewPoint, final Runnable r) {
        // Returns whether the post succeeded; r itself is only handed on to runWhenReady2.
        return postToUiThread(() -> runAfterUpdate(active, viewPoint, r));
    }

    /**
     * Hook reached through runAfterUpdate on the UI thread; this default ignores its arguments and
     * does not run r.
     */
    public void runWhenReady2(boolean b, int i, Runnable r) {}

    public final void runAfterUpdate(boolean active, int viewPoint, Runnable r) {
        runWhenReady2(active, viewPoint, r);
    }

    @Override
    public void onItemUpdated(final ExpanderChartCell item) {
        expandLogic.applyExpanderData(item, getDisplayedRows(), m_owner);
    }

    @Override
    public void onScrollEnd() {
        if (isBound()) {
            // The snapshot is taken before the listener is cleared, because getRows returns the
            // model's items only while bound.
            m_emptyItems.clear();
            m_emptyItems.addItems(getRows());
        }
        m_isBound = false;
        m_model.setListener(null);
        utils.CommonUtils2.logWithFlag("Table model unbind done", true);
    }

    @Override
    public void onSelectionCleared() {
        if (RowExpander.isPresent(expandLogic)) {
            if (!postToUiThread(this::refreshRows)) {
                utils.CommonUtils2.logWarning(String.format("BaseFixedColumnTableModelAdapter.fireExpandedKeyDeleted() runOnUiThread failed. on %s", this));
            }
        }
    }

    @Override
    public void openRowDetails(ColumnItem row) {
        super.openRowDetails(row);
    }

    @Override
    public void onColumnSorted(String column) {
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.forceUpdate(column, getRows());
        }
    }

    public final void notifyRowExpanded(int position) {
        m_callback.setExpanded(position);
    }

    @Override
    public void scrollToRow(int position) {
        if (m_callback == ExpandCallback.NONE) {
            return;
        }
        postToUiThread(() -> notifyRowExpanded(position));
    }

    @Override
    public void onDataReset() {
        // The flag and listener are set before refresh, so the updates it triggers reach this
        // adapter and getRows returns the model's items.
        m_isBound = true;
        m_model.setListener(this);
        m_model.refresh();
        utils.CommonUtils2.logWithFlag("Table model bind done", true);
    }

    @Override
    public BaseTableModel getTableModel() {
        return m_model;
    }

    @Override
    public List getAllRows() {
        return getRows();
    }
}
