/*
 * Table adapter for order rows that picks a layout holder, view type and layout id by the row's
 * class. Contract-clarification, empty-order and OCA-group rows get their own, and any other row
 * falls back to the base table. The nested OrderSortAdapter sorts only the non-selectable rows,
 * appends selectable ones unsorted at the end, and keeps a three-way sortingEnabled override.
 * Changes to column settings are saved as sorting, and header refreshes restore that sorting
 * before redrawing.
 */
package jaltavio;

import android.content.Context;

import app.base3.JaltaVioTableModel;
import app.model.ColumnItem;
import app.resources.LayoutIds;
import app.sorting.RowSorter;
import sort.TableHelper;

import atws.activity.base.BaseFragmentHost;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.ContractClarificationColumn;
import atws.shared.ui.table.EmptyRowFactory;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.SelectableItem;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TagCellAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import utils.CommonUtils2;
import utils.LongSeries;

/**
 * Live Orders specific adapter.
 */
public class JaltaVioAdapter extends BoundTableView {

	/**
	 * One holder per special row kind, built once in the constructor and shared by all rows of
	 * that kind.
	 */
	public final RowLayout pendingRowsHolder;
	public final RowLayout activeRowsHolder;
	public final RowLayout completedRowsHolder;

    public JaltaVioAdapter(BaseFragmentHost host, OrdersTableRow parentFragment, int headerLayout, RowLayout rowLayout) {
        super(host, parentFragment, headerLayout, rowLayout);

        pendingRowsHolder = new RowLayout(RowLayout.buildColumns(new ContractClarificationColumn()));
        activeRowsHolder = new RowLayout(RowLayout.buildColumns(new EmptyRowFactory()));
        completedRowsHolder = new RowLayout(RowLayout.columnsOf(new TagCellAdapter()));
    }

    /**
     * Convenience constructor that uses the live-orders header and the shared orders layout.
     */
    public JaltaVioAdapter(BaseFragmentHost host, OrdersTableRow parentFragment) {
        this(host, parentFragment, LayoutIds.live_orders_header, LayoutManager.getOrdersLayout());
    }

    /**
     * This and the next two overrides delegate to typed helpers that cast the row, so a row that
     * is not a LiveOrderRow throws ClassCastException.
     */
    @Override
    public int getRowViewType(ColumnItem row) {
        return getViewTypeForRow((LiveOrderRow) row);
    }

    @Override
    public RowLayout getRowLayout(ColumnItem row) {
        return getHolderForRow((LiveOrderRow) row);
    }

    @Override
    public int getRowLayoutId(ColumnItem row) {
        return getLayoutIdForRow((LiveOrderRow) row);
    }

    @Override
    public BaseTableModel createModel(BoundTableView view) {
        return null;
    }

    /**
     * The instanceof checks run in order, and a row that matches none gets the base layout.
     */
    public RowLayout getHolderForRow(LiveOrderRow r) {

        if (r instanceof ContractClarificationRow)
            return pendingRowsHolder;

        if (r instanceof EmptyOrderRow)
			return activeRowsHolder;

        if (r instanceof JaltaVioOCAGroupRow)
			return completedRowsHolder;

        return super.getRowLayout(r);
    }

    /**
     * Types 1 to 3 belong to the special rows. Because getViewTypeCount reports 4, these values
     * and whatever the base returns must stay within 0 to 3.
     */
    public int getViewTypeForRow(LiveOrderRow r) {

        if (r instanceof ContractClarificationRow)
            return 1;

		if (r instanceof EmptyOrderRow)
			return 2;

		if (r instanceof JaltaVioOCAGroupRow)
			return 3;

        return super.getRowViewType(r);
	}

    /**
     * Keep these checks in the same order as in getHolderForRow and getViewTypeForRow, so each row
     * kind gets a matching holder, type and layout.
     */
    public int getLayoutIdForRow(LiveOrderRow r) {

        if (r instanceof ContractClarificationRow)
            return LayoutIds.contract_clarification_row;

        if (r instanceof EmptyOrderRow)
            return LayoutIds.empty_order_row;

        if (r instanceof JaltaVioOCAGroupRow)
            return LayoutIds.oca_group_row;

        return super.getRowLayoutId(r);
    }

	/**
	 * Must change together with the view types that getViewTypeForRow returns.
	 */
	@Override
    public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Ids come from each row's own getId in getItemId.
	 */
	@Override
    public boolean hasStableIds() {
		return true;
	}

	@Override
    public long getItemId(int index) {
		// Any failure, such as an index outside the visible rows or a row of another class, falls
		// back to the base id.
		try {
            return ((LiveOrderRow) getVisibleRows().get(index)).getId();
		} catch (Exception e) {
			return super.getItemId(index);
		}
	}

    /**
     * The rows that the sorter treats as selectable, and moves to the end, are the ones reported
     * as disabled here.
     */
    @Override
	public boolean isEnabled(int position) {
        return !((LiveOrderRow) getVisibleRows().get(position)).isSelectable();
	}

    /**
     * Casts the table model, so it works only when that model is an OrdersTableRow.
     */
    public OrdersTableRow getParentFragment() {
        return (OrdersTableRow) getTableModel();
    }

    public OrderSortAdapter getSortingAdapter() {
        return (OrderSortAdapter) super.getHelper();
    }

	/**
	 * Refreshes with both flags false; onFooterUpdate calls it before the base footer update runs.
	 */
	public void reloadRows() {
        refreshIfNeeded( false, false );
	}

	@Override
    public TableHelper createHelper(Context c) {
        return new OrderSortAdapter( c, this);
	}

    /**
     * After the base applies the column, its header name and direction are saved under a null key,
     * and onRefreshHeader restores them with the same key. The method always reports true.
     */
    @Override
    public boolean applyColumnSettings( TableColumn column, Boolean isAsc, boolean val2, boolean canDirectRefreshAdapter ) {
        super.applyColumnSettings( column, isAsc, val2, canDirectRefreshAdapter );
        saveSorting( null, column.getHeaderName(), isAsc );
        return true;
    }

    @Override
    public void onFooterUpdate() {
        reloadRows();
        super.onFooterUpdate();
    }

    /**
     * Sorting is restored before the full refresh, so the rows are redrawn with the saved sort
     * applied.
     */
    @Override
    public void onRefreshHeader() {
        restoreSorting( null );
        refreshAll();

        super.onRefreshHeader();
    }

    /**
     * Allowed when there is no parent, no rows or no sorter. Otherwise it is allowed only when at
     * least one of the sorter's sort column keys is among the model's active columns. It is
     * refused when the model reports no active columns or the sort column list is empty.
     */
    @Override
    public boolean isDirectRefreshAllowed() {
        List rows = getRows2();
        boolean ok = true;
        OrdersTableRow parent = getParentFragment();
        OrderSortAdapter sorter = getSortingAdapter();
        if( parent != null && !rows.isEmpty() && sorter != null ) {
            JaltaVioTableModel model = (JaltaVioTableModel) parent.getSubscription();
            Set modelColumns = model.getColumns().getActiveColumnKeys();
            if( modelColumns != null ) {
                List visibleColumns = sorter.getSortColumnKeys();
                ok = visibleColumns.stream().anyMatch(column -> modelColumns.contains( column ));
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Sorter that can override the base sorting switch through sortingEnabled and keeps selectable
     * rows out of the sort.
     */
    public static class OrderSortAdapter extends TableHelper {
		public OrderSortAdapter(Context c, BaseTableAdapter a) {
            super( c, a );
		}

		@Override
		public void onColumnClicked(TableColumn cl) {
			// For a selectable column other than the current sort column, select is called. For
			// the current column it is called only when getSortType() is -1, and sortingEnabled
			// then becomes FALSE if the column ends up unselected, or null otherwise. A
			// non-selectable column clears the override and deselects the previous sort column
			// when that column can be selected.
			TableColumn sameCol = getSortColumn();
            Boolean currentAscending = null;
            if (cl instanceof SelectableItem && ((SelectableItem) cl).canSelect()) {
                SelectableItem s = (SelectableItem) cl;
                if (sameCol == cl) { // same column clicked
                    if( getSortType() == -1 ) {
                        s.select();
                        sortingEnabled = !s.isSelected() ? Boolean.FALSE : currentAscending;
                    }
                } else {
                    s.select();
                }
            } else {
                sortingEnabled = null;
                if (sameCol instanceof SelectableItem) {
                    SelectableItem s = (SelectableItem) sameCol;
                    if( s.canSelect() ) {
                        s.deselect();
                    }
                }
            }
            // Let TableAdapter implement its logic
			super.onColumnClicked(cl);
		}

        /**
         * Static wrapper over compareItems, used by the comparator that createRowComparator
         * builds.
         */
        public static int compareRows( OrderSortAdapter adapter, int sortType, ColumnItem r1, ColumnItem r2 ) {
            return adapter.compareItems( sortType, r1, r2 );
        }

        /**
         * A non-null sortingEnabled overrides the base setting, and null defers to it.
         */
        @Override
        public boolean isSortingEnabled() {
            return sortingEnabled != null ? sortingEnabled : super.isSortingEnabled();
        }

        /**
         * it will put all selectable rows to the end of the list
         */
        @Override
        public List sortRows(List allRows) {
            // The comparator is given a copy of the non-selectable rows before applySort runs,
            // while selectable rows keep their original relative order. For example,
            // [A(selectable), C, B] becomes the sorted [B, C] followed by A.
            RowSorter rowComparator = createRowComparator();

            List nonSelectableRows = new ArrayList();
            List selectableRows = new ArrayList();
            for( Iterator i = allRows.iterator(); i.hasNext(); ) {
                LiveOrderRow r = (LiveOrderRow) i.next();
                if( r.isSelectable() ) {
                    selectableRows.add(r);
                } else {
                    nonSelectableRows.add(r);
                }
            }
            rowComparator.setRows( new ArrayList(nonSelectableRows) );
            List newList = new ArrayList( applySort( nonSelectableRows, rowComparator ) );
            if( CommonUtils2.hasItems( selectableRows) ) {
                newList.addAll( selectableRows );
            }
            return newList;
        }

        public RowSorter createRowComparator() {
            return new RowSorter() {
                @Override
                public int compare(LongSeries aobj, LongSeries aobj1) {
                    // Without a sort column the base RowSorter order applies. The casts require
                    // every compared row to be a LiveOrderRow.
                    if( OrderSortAdapter.this.hasSortColumn() ) {
                        return compareRows( OrderSortAdapter.this, OrderSortAdapter.this.getSortType(), (LiveOrderRow) aobj, (LiveOrderRow) aobj1);
                    }
                    return super.compare(aobj, aobj1);
                }
            };
        }

        /**
         * Three-way override read by isSortingEnabled: TRUE, FALSE, or null for the base default.
         */
        public Boolean sortingEnabled;
	}

}
