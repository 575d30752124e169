/*
 * Shows each live order row as a text cell made from its commission and amount, and also acts as a
 * selectable sort control. select() steps sortMode2 through SORT_CYCLE, isSelected() is true for
 * any mode other than NONE, and getValueFor() gives the table a Double from the field that mode
 * picks. The cell text and the sort key are worked out separately.
 */
package atws.shared.activity.jaltavio;

import resources.StringResources;

import app.logging.StringUtils;

import app.resources.ColorRes;
import app.resources.StringIds;

import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.SelectableItem;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.ColumnItem;

import orders.OrderRecord;

import align.Alignment;

import ui.color.Color2;

public class OrdersFillQtyColumn extends TextColumnBase implements SelectableItem {

    public static final int FILL_COLOR = StringResources.getColor(ColorRes.fill_qty_column);
    public static final int BUY_COLOR = Color2.rgbOf(30,255,0);//rgb(30,255,0)
    public static final int SELL_COLOR = Color2.rgbOf(252,130,0); //rgb(252,130,0)
    
    /**
     * The order of this list sets the cycle used by select(), and NONE sits last so that a column
     * with no sort starts at FILL.
     */
    public static final List SORT_CYCLE =  new ArrayList(Arrays.asList(FILL_QTY_SORT.FILL, FILL_QTY_SORT.QTY, FILL_QTY_SORT.NONE));
    public FILL_QTY_SORT sortMode2 = FILL_QTY_SORT.NONE;

    public OrdersFillQtyColumn() {
        super("o.qt", FILL_COLOR, 5, StringResources.getString(StringIds.fill_qty_column_name));
        setColorRule(Alignment.DEFAULT);
    }
    
    @Override
    public String getDisplayText() {
        return StringResources.getString(StringIds.fill_qty_display_text);
    }

    @Override
    public Integer[] getFieldIds() {
        // No field ids are requested, because the text comes only from the row's OrderRecord.
        return new Integer[] {};
    }

    @Override
    public String getText(final LiveOrderRow liveorder_) {
        OrderRecord order = liveorder_.getOrder();
        // A filled order shows only the commission, and any other status shows commission and
        // amount joined by a slash, with a null part shown as empty. For example, a null
        // commission and an amount of 100 give "/100".
        if (StringUtils.equals(OrderStatus.FILLED.getId(), order.getOrderStatus())) {
            return (order.getCommission() != null ? String.valueOf(order.getCommission()) : "");
        } else {
            return (order.getCommission() != null ? String.valueOf(order.getCommission()) : "") + "/" + (order.getAmount() != null ? String.valueOf(order.getAmount()) : "");
        }
    }

    public enum FILL_QTY_SORT {
        NONE,
        QTY,
        FILL
    }
    
    @Override
    public boolean canSelect() {
        return true;
    }
    
    @Override
    public boolean isSelected() {
        return !(sortMode2 == null || sortMode2 == FILL_QTY_SORT.NONE);
    }

    @Override
    public void select() {
        // NONE is at index 2, so 3 wraps to 0 and the next mode is FILL; FILL moves to QTY and QTY
        // to NONE. A null mode has index -1 and also moves to FILL.
        int idx = SORT_CYCLE.indexOf(sortMode2);
        idx = (idx + 1) >= SORT_CYCLE.size() ? 0 : idx + 1;
        sortMode2 = (FILL_QTY_SORT)SORT_CYCLE.get(idx);
    }

    @Override
    public void deselect() {
        sortMode2 = FILL_QTY_SORT.NONE;
    }
    
    @Override
    public String toString() {
        return "OrdersFillQtyColumn [sort field=" + sortMode2 + "]";
    }
    
    @Override
    public Object getValueFor(ColumnItem row_) {
        // Every row passed in must be a LiveOrderRow, or the cast throws ClassCastException.
        OrderRecord order = ((LiveOrderRow)row_).getOrder();
        // The result is null when the chosen field is null or when no sort mode is active.
        if (sortMode2 == FILL_QTY_SORT.FILL) {
            return order.getCommission() != null ? order.getCommission().doubleValue() : null; 
        }
        else if (sortMode2 == FILL_QTY_SORT.QTY) {
            return order.getAmount() != null ? order.getAmount().doubleValue() : null; 
        }
        return null;
    }
}
