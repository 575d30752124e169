/*
 * Adapts a table model to a text table and switches between the model's live rows and a local
 * snapshot. onDataReset binds the table by registering this view as the model's listener.
 * onScrollEnd copies the current rows into m_pendingRows before it detaches, so getRowList,
 * refresh and getSourceRows keep serving the last rows while the table is unbound. Requests to
 * expand or scroll to a row go to the hosting activity or fragment when that host implements
 * ExpandCallback, and this UI work is posted onto the list view.
 */
package atws.shared.ui.table;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import app.model.ItemList;
import app.model.ColumnItem;
import utils.CommonUtils2;

/**
 * Combined TableView + TableModel
 * TableView and TableModel instances are responcible to bind each other.
 */
public class BoundTableView extends TextTableView implements TableCallbacks {
	
	/**
	 * Holds ExpandCallback.NONE when the activity or fragment doesn't implement the interface;
	 * scrollToRow checks for that value and skips its work.
	 */
	public final ExpandCallback host;

	/**
	 * Snapshot of the rows that is served while the table is unbound; onScrollEnd fills it.
	 */
	public ItemList m_pendingRows = new ItemList();

	/**
	 * Set alone, this flag is not enough; isBound also requires the model's listener to still be
	 * this view.
	 */
	public boolean m_bound;
	public final BaseTableModel m_model;
	
    public BoundTableView(Activity activity, BaseTableModel model, int titleId, RowLayout layout) {
        super(activity, titleId, layout);
		this.host = activity instanceof ExpandCallback ? (ExpandCallback) activity : ExpandCallback.NONE;
        // createModel runs inside the constructor, so a subclass override runs before that
        // subclass's own fields are initialized.
        m_model = (model != null) ? model : createModel(this);
        onDataChanged();
    }

    public BoundTableView(BaseFragmentHost fragment, BaseTableModel model, int titleId, RowLayout layout) {
        super(fragment, titleId, layout);
		this.host = fragment instanceof ExpandCallback ? (ExpandCallback) fragment : ExpandCallback.NONE;
        m_model = (model != null) ? model : createModel(this);
        onDataChanged();
    }

    public BoundTableView(Activity activity, BaseTableModel model, int titleId, TableColumn... columns) {
        this(activity, model, titleId, new RowLayout(RowLayout.buildColumns(columns)));
    }

    public BoundTableView(BaseFragmentHost fragment, BaseTableModel model, int titleId, TableColumn... columns) {
        this(fragment, model, titleId, new RowLayout(RowLayout.buildColumns(columns)));
    }

    public BaseTableModel createModel(BoundTableView table) {
        return new BaseTableModel(table);
    }

    @Override
    public void onSelectionCleared() {
        // Expansion is reset on the list view's queue, and only when an expander is present.
        if (RowExpander.isPresent(expandLogic))
            postToListView(new Runnable() { @Override public void run() {
                expandLogic.resetExpansion(getRowList());
            }});
    }
    
    @Override
    public BaseTableModel getTableModel() {
        return m_model;
    }

	@Override
	public String getTitleText() {
		return m_model.getTitle();
	}

    public void setSelectedTitle(final String selectedTitle) {
        // Only the first column that offers multiple values is changed, and onDataChanged is
        // announced once for it.
        for (final TableColumn column : getColumns()) {
            if (column.hasMultipleValues()) {
                column.selectValue(selectedTitle);
                onDataChanged();
                break;
            }
        }
    }

    public String getSelectedTitle() {
        String title = null;
        // If several columns offer multiple values, the last one wins; returns null when no column
        // does.
        for (final TableColumn column : getColumns()) {
            if (column.hasMultipleValues())
                title = column.getCurrentValue();
        }
        return title;
    }

    public int getSelectedIndex() {
        // Stays 0 when no column offers multiple values.
        int index = 0;
        for (final TableColumn column : getColumns())
            if (column.hasMultipleValues())
                index = column.getSelectedIndex();
        return index;
    }

	public void runDeferred(boolean postedToList, int retryCount, Runnable command) {
	}

    public final void runDeferredNow(boolean postedToList, int retryCount, final Runnable command) {
        runDeferred(postedToList, retryCount, command);
    }

	@Override
	public boolean runWhenReady(final boolean postedToList, final int retryCount, final Runnable command) {
		return postToListView(new Runnable() { @Override public void run() {
            runDeferredNow(postedToList, retryCount, command);
		}});
	}

    public boolean isBound() {
        // A different listener on the model counts as unbound here, so getRowList falls back to
        // the snapshot.
        return m_bound && m_model.getListener() == this;
    }

    public void refresh() {
        acceptRowList(getRowList());
    }

    public ItemList getRowList() {
        return isBound() ? m_model.getRows() : m_pendingRows;
    }

    public ItemList getRows() {
        return getRowList();
    }

    @Override
    public List getSourceRows() {
        return getRowList();
    }

    @Override
    public void onScrollEnd() {
        final ItemList rows = getRowList();
        // Copies only when the rows come from the model; when unbound, rows is m_pendingRows
        // itself, and clearing it first would wipe the source before addAll.
        if (rows != m_pendingRows) {
            m_pendingRows.clear();
            m_pendingRows.addAll(rows);
        }
        // Unbinds only after the copy, because once unbound getRowList returns the snapshot.
        m_bound = false;
        m_model.setListener(null);
        CommonUtils2.logWithFlag("Table model unbind done", true);
    }

    @Override
    public void onDataReset() {
        // Both the flag and the listener are set before onBind, so isBound is already true while
        // onBind runs.
        m_bound = true;
        m_model.setListener(this);
        m_model.onBind();
        CommonUtils2.logWithFlag("Table model bind done", true);
    }

    @Override
    public void openRowDetails(ColumnItem row) {
        super.openRowDetails(row);
    }

    public ColumnItem getSelectedRow2() {
        return findRow(getRowList());
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

	@Override
	public void onItemUpdated(ExpanderChartCell cell) {
		super.refreshItem(cell);
	}

	@Override
	public void scrollToRow(final int position) {
		// With no ExpandCallback host there is nothing to expand, so no work is posted.
		if (host == ExpandCallback.NONE) {
			return;
		}
		postToListView(new Runnable() { @Override public void run() {
			host.setExpanded(position);
		}});
	}
}
