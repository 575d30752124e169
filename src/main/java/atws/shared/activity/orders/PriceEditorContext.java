package atws.shared.activity.orders;

import android.view.View;

import control.Record;

import orders.OrderTypeSpec;
import orders.PositionDataHolder;

/**
 * What a price editor of the order entry reads from its screen: the contract and side, the order
 * type and quantity, the position and the screen's views.
 */
public interface PriceEditorContext {
    /** The quantity typed in the text; Double.MAX_VALUE for empty text. */
    double parseQuantity(String text);

    PositionDataHolder getPositionData();

    Double getOrderQuantity();

    Record getRecord();

    char getSide();

    View getContentView();

    View findViewById(int id);

    OrderTypeSpec getOrderType();

    boolean isPositionClose();

    Record getUnderlyingRecord();
}
