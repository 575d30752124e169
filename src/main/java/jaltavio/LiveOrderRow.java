package jaltavio;

import android.content.Context;

import app.base3.BaseOrderRow;
import app.contracts.ComboContract;
import app.nav.ColumnNameProvider;

import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.IndexedItem;
import atws.shared.ui.table.TableColumn2;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import orders.OrderRecord;

import utils.OrderUiUtils;

//
// This class represents row in live orders view
//
public class LiveOrderRow extends BaseOrderRow implements TableColumn2, IndexedItem, ColumnNameProvider {

    /**
     * The row wraps one order record and sits under an optional parent row. Most accessors below
     * return null (or a fallback) when the row has no order.
     */
    public LiveOrderRow( OrderRecord order, BaseOrderRow parent ) {
        super( order, parent );
    }

    @Override
    public String getTooltip() {
        OrderRecord order = getOrder();
        return order != null ? order.getTooltip() : null;
    }

    @Override
    public String getColumnName() {
        return getQuoteKey();
    }

    @Override
    public String toString() {
        OrderRecord order = getOrder();
        return "LiveOrderRow:" + ( order == null ? "null" : order.getDebugDescription() );
    }

    /**
     * Order rows are leaves: never expandable, and they report no child list.
     */
    public boolean isExpandable() { return false; }

    public List getChildRows() {
        return null;
    }

    /** A row that stands in the list without an order of its own: a group, a placeholder or a notice. */
    public boolean isHeader() {
        return isSelectable();
    }

    /** A row that heads an OCA group. */
    public boolean isGroup() {
        return isOcaGroupRow();
    }

    /** The symbols of the orders a group row heads. */
    @SuppressWarnings("unchecked")
    public List<String> getGroupSymbols() {
        return getChildRows();
    }

    @Override
    public String getTitle()
    {
        return getDisplayName();
    }

    @Override
    public ComboContract getFormatter() {
        OrderRecord order = getOrder();
        return order != null ? order.getFormatter() : null;
    }

    public Character getCurrencyCode() {
        OrderRecord order = getOrder();
        return order != null ? order.getCurrencyCode() : null;
    }

    @Override
    public String getKey2() {
        OrderRecord order = getOrder();
        return order != null ? order.getSecondaryKey() : null;
    }

    @Override
    public CharSequence getText( Context context ) {
        OrderRecord order = getOrder();
        // Returns an empty label instead of null when there is no order.
        return order != null ? BaseUIUtil.buildOrderLabel( context, order ) : "";
    }

    @Override
    public String getColumnTooltip( int columnIdx, TableColumn columnItem ) {
        OrderRecord order = getOrder();
        return order != null ? order.getColumnTooltip( columnIdx ) : null;
    }

    public int getColorIndex( Context context ) {
        // The currency code is null when the row has no order, and is passed on as is.
        return OrderUiUtils.getColorForCode( getCurrencyCode(), context );
    }

    @Override
    public String getDescription5() {
        OrderRecord order = getOrder();
        return order != null ? order.getExtendedDescription() : null;
    }

    @Override
    public int getSortKey() {
        OrderRecord order = getOrder();
        // Rows without an order get Integer.MAX_VALUE, so an ascending sort puts them last.
        return order != null ? order.getSortKey() : Integer.MAX_VALUE;
    }

    @Override
    public String getSymbolOnlyString() {
        return getSymbol();
    }

    public String getSymbol() {
        OrderRecord order = getOrder();
        if( order == null ) {
            return null;
        }
        return order.getSymbol();
    }

    /**
     * For a row shown under another order (a non-zero sequence), the first line of its own
     * contract's description; null for other rows.
     */
    public String getChildContractDescription() {
        OrderRecord order = getOrder();
        return order != null && getSequence() != 0 ? order.getDescription1() : null;
    }

    /** A row shown under a parent order. */
    public boolean isChildRow() {
        return parentOrderId() != null;
    }

    /** The key of the parent order's row (its order id), or null. */
    public String getParentKey() {
        Long parentId = parentOrderId();
        return parentId != null ? String.valueOf(parentId) : null;
    }

    /** The key of this row: its order id, as the parent key of its child rows. */
    public String getRowKey() {
        Long id = orderId();
        return id != null ? String.valueOf(id) : null;
    }

    public String getQuoteKey() {
        OrderRecord order = getOrder();
        return order != null ? order.getQuoteKey() : null;
    }
}
