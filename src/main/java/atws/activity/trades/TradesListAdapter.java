/*
 * List adapter for the trades table: rebuildItems turns each trade of the TradesDataModel into a
 * row, may add a contract clarification header, then refilters, sorts and hands the trades to the
 * owning TradesFragment. TradesSortingAdapter orders rows by the current TradeSortMethod with
 * fallback comparisons for a definite order. Header rows use their own layout and view type 1,
 * data rows type 0, matching the view type count of 2. Nothing is built until setDataModel
 * supplies a model, and a positive answer from the header triggers a fresh rebuild.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import app.logging.StringUtils;
import app.model.ColumnItem;
import app.trades.Trade;

import atws.app.R;
import atws.shared.ui.table.ContractClarificationColumn;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.ListTableView;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableEventListener;

import contract.clarification.ClarificationCache;

import control.TradeAction;

import crypto.ContractClarificationOrigin;

import sort.TableHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import resources.StringResources;

import trades.TradeSortMethod;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.TimeFormatUtils;

public class TradesListAdapter extends ListTableView {
    /**
     * Looked up while fields initialize, after the base constructor has run, and attached to this
     * adapter in the constructor.
     */
    public final ListView listView = (ListView) findViewByIdInRow(R.id.trades_list);

    public final TradesFragment fragment;

    public TradeSortMethod sortMethod;

    public TradesDataModel dataModel;

    public final RowLayout notificationRowType;

    public TradesListAdapter(TradesFragment fragment) {
        this(fragment,
                R.layout.cell_container_with_divider,
                LayoutManager.getTradesNewLayout());
    }

    public TradesListAdapter(TradesFragment fragment,
                             int fastListRowLayout,
                             RowLayout fastListItemLayout) {
        super(fragment, fastListRowLayout, fastListItemLayout);
        listView.setAdapter(this);
        this.fragment = fragment;
        // Header rows render with a single clarification column instead of the normal trades
        // layout.
        this.notificationRowType = new RowLayout(RowLayout.buildColumns(new ContractClarificationColumn()));
    }

    @Override
    public TableHelper createHelper(Context context) {
        return new TradesSortingAdapter(context, this, false);
    }

    @Override
    public int getRowViewType(ColumnItem row) {
        return getRowType((TradesTableRow) row);
    }

    @Override
    public RowLayout getRowLayout(ColumnItem row) {
        return getRowRenderer((TradesTableRow) row);
    }

    @Override
    public int getRowResId(ColumnItem item) {
        return getRowLayoutRes((TradesTableRow) item);
    }

    public class TradesSortingAdapter extends TableHelper {
        public final Calendar calendar = Calendar.getInstance();

        public TradesSortingAdapter(Context context, TableEventListener columnAdapter, boolean isComboSpread) {
            super(context, columnAdapter, isComboSpread);
        }

        @Override
        public List sortRows(List rows) {
            try {
                final Comparator<TradesTableRow> primary;
                switch (getSortMethod(TradesListAdapter.this)) {
                    case BUYS_AND_SELLS: {
                        primary = comparatorBySide(true);
                        break;
                    }
                    case SELLS_AND_BUYS: {
                        primary = comparatorBySide(false);
                        break;
                    }
                    case ALPHABETICAL_SYMBOL: {
                        primary = symbolComparator(true);
                        break;
                    }
                    case ALPHABETICAL_SYMBOL_REVERSED: {
                        primary = symbolComparator(false);
                        break;
                    }
                    // Other methods sort by time alone; a null method throws inside the switch and
                    // ends in the base sort through the catch.
                    default:
                        primary = defaultComparator();
                }
                rows.sort(typeComparator()
                        .thenComparing(primary)
                        .thenComparing(defaultComparator())
                        .thenComparingInt(Object::hashCode));
                return rows;
            } catch (Exception e) {
                CommonUtils2.logException(e);
                return super.sortRows(rows);
            }
        }

        /**
         * Rows that are not DataRow instances sort before data rows; two data rows compare by
         * their row type, and two other rows tie.
         */
        public final Comparator<TradesTableRow> typeComparator() {
            return (a, b) -> {
                boolean aIsData = (a instanceof TradesTableRow.DataRow);
                boolean bIsData = (b instanceof TradesTableRow.DataRow);
                if (aIsData && bIsData) {
                    return Integer.compare(
                            ((TradesTableRow.DataRow) a).getRowType(),
                            ((TradesTableRow.DataRow) b).getRowType()
                    );
                }
                if (aIsData) return 1;   // notifications first
                if (bIsData) return -1;
                return 0;
            };
        }

        public final Comparator<TradesTableRow> comparatorBySide(final boolean buysFirst) {
            return (a, b) -> compareSide(buysFirst, a, b);
        }

        public final Comparator<TradesTableRow> defaultComparator() {
            return (a, b) -> compareTime(a, b);
        }

        public final Comparator<TradesTableRow> symbolComparator(final boolean asc) {
            return (a, b) -> compareBySymbol(asc, a, b);
        }

        /**
         * asc decides which row is first, so false gives reverse String.compareTo order; if either
         * symbol is null the rows tie and the later comparators decide.
         */
        public static int compareBySymbol(boolean asc, TradesTableRow a, TradesTableRow b) {
            TradesTableRow firstRow = asc ? a : b;
            TradesTableRow secondRow = asc ? b : a;

            String symbol1 = firstRow.getPayload();
            String symbol2 = secondRow.getPayload();

            if (symbol1 != null && symbol2 != null) {
                return symbol1.compareTo(symbol2);
            }

            return 0;
        }

        /**
         * Buys and sells take ranks 1 and 2 in the requested order; any other action ranks at its
         * order plus 2, capped at Integer.MAX_VALUE so the addition cannot overflow. Example: an
         * action with order 5 ranks 7, after both sides.
         */
        public final int sortRank(TradesTableRow t, boolean buysFirst) {
            TradeAction ta = TradeAction.fromCode(t.getTrade().getLiquidityFlag());

            if (ta == TradeAction.BUY) {
                return buysFirst ? 1 : 2;
            }

            if (ta == TradeAction.SELL) {
                return buysFirst ? 2 : 1;
            }

            return ta.getOrder() >= (Integer.MAX_VALUE - 2)
                    ? Integer.MAX_VALUE
                    : ta.getOrder() + 2;
        }

        public final int compareSide(boolean buysFirst, TradesTableRow a, TradesTableRow b) {
            return Integer.compare(sortRank(a, buysFirst), sortRank(b, buysFirst));
        }

        /**
         * Converts the trade's secondary code to local time with the adapter's single calendar and
         * reads the millis right away.
         */
        public final long getTradeTimeMillis(TradesTableRow row) {
            String tSecondaryCode = row.getTrade().getSecondaryCode();
            return TimeFormatUtils.toLocalCalendar(tSecondaryCode, calendar).getTimeInMillis();
        }

        /**
         * b is compared before a so newer trades come first; with a at 2000 and b at 1000 the
         * result is negative and a leads.
         */
        public final int compareTime(TradesTableRow a, TradesTableRow b) {
            long tb = getTradeTimeMillis(b);
            long ta = getTradeTimeMillis(a);
            return Long.compare(tb, ta);
        }
    }

    public static TradeSortMethod getSortMethod(TradesListAdapter adapter) {
        return adapter.sortMethod;
    }

    /**
     * Only trades with a non-empty trade type count; the first of them supplies the symbol, and a
     * header is added only when the clarification cache allows a request for that symbol from the
     * position list origin.
     */
    public void addNotificationItem(List rows, List trades) {
        List<Trade> byConidEx = CollectionUtils.filter(trades, trade -> hasSymbol((Trade)trade));
        if (CommonUtils2.isCollectionNotEmpty(byConidEx)) {
            String symbol = byConidEx.get(0).getTradeType();
            if (ClarificationCache.getInstance().canRequest(symbol, ContractClarificationOrigin.POSITION_LIST)) {
                rows.add(new TradesTableRow.ContractHeaderRow(symbol, this::onNotificationResult));
            }
        }
    }
    public static boolean hasSymbol(Trade trade) {
        return StringUtils.isNotEmpty(trade.getTradeType());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns false here, so rebuildItems adds no empty-message row unless a subclass overrides
     * this.
     */
    public boolean isEmptyMessageEnabled() {
        return false;
    }

    /**
     * The text of the row shown while there are no trades.
     */
    public String getEmptyMessage() {
        return StringResources.getString(R.string.NO_TRADES_TO_SHOW);
    }

    /**
     * Sorts the rows by the current sort method and shows them.
     */
    public void applySorting() {
        updateRowList();
        notifyDataSetChanged();
    }

    /**
     * Shows the rebuilt rows: filters them again and updates the footer.
     */
    public void updateRows() {
        refreshAndNotify();
    }

    public void resetSorting() {
        applySorting();
    }

    /**
     * Only a different method triggers a re-sort; the result reports whether the method changed.
     */
    public boolean setSortMethod(TradeSortMethod sortMethod) {
        boolean changed = false;
        if (this.sortMethod != sortMethod) {
            this.sortMethod = sortMethod;
            applySorting();
            changed = true;
        }
        return changed;
    }

    /**
     * Does nothing until setDataModel has supplied a model. Source rows are cleared and rebuilt
     * from a copy of the model's trades; an empty list gets no clarification header, and the list
     * view is focusable only when trades exist. Filtering and the footer update run before
     * sorting, and the fragment receives the trade list last.
     */
    public void rebuildItems() {
        if(dataModel == null){
            return;
        }
        List<TradesTableRow> sourceRows = getSourceRows();
        sourceRows.clear();
        List<Trade> allTrades = dataModel.getTrades();
        List<Trade> trades = new ArrayList<>(allTrades);
        for (Trade trade : trades) {
            sourceRows.add(new TradesTableRow(trade));
        }

        if (trades.isEmpty()) {
            if (isEmptyMessageEnabled()) {
                sourceRows.add(new TradesTableRow.NoDataRow(getEmptyMessage()));
            }
        } else {
            addNotificationItem(sourceRows, trades);
        }

        listView.setFocusable(!trades.isEmpty());
        updateRows();
        resetSorting();
        fragment.onDataChanged(trades);
    }

    public void setDataModel(TradesDataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public boolean isEnabled(final int position) {
        TradesTableRow row = (TradesTableRow) getItem(position);
        return !row.isSelectable();
    }

    public int getRowType(TradesTableRow row) {
        if (row instanceof TradesTableRow.ContractHeaderRow) return 1;
        return 0;
    }

    public RowLayout getRowRenderer(TradesTableRow row) {
        if (row instanceof TradesTableRow.ContractHeaderRow) return notificationRowType;
        return super.getRowLayout(row);
    }

    public int getRowLayoutRes(TradesTableRow row) {
        if (row instanceof TradesTableRow.ContractHeaderRow) {
            return R.layout.crypto_inline_notification_row_wrapper;
        }
        return super.getRowResId(row);
    }

    /**
     * Called back by the contract header row; a positive result rebuilds all rows, and the list is
     * redrawn either way.
     */
    public final void onNotificationResult(final boolean isPositive) {
        if (isPositive) {
            rebuildItems();
        }
        notifyDataSetChanged();
    }
}
