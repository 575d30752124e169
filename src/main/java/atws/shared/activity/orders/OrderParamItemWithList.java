/*
 * A price field base for list-backed items. It counts as active for every price-cap-change order
 * type whatever the base rule says, and it never reports a pending change. All constructor
 * arguments pass straight through to PriceFieldBase.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

public abstract class OrderParamItemWithList extends PriceFieldBase {
    public OrderParamItemWithList(OrderEntryDataHolder dataHolder, OrderEntryView parentView,
            ArrayList labels, View tableRow, int dhNameTextResId, int dhValueTextResId,
            OrderParamItem.OrderParamListener listener, int dhFieldIconResId, int dhLabelResId,
            int dhValueResId, int dhFormatResId, int pfbFormatResId, int pfbShortFormatResId) {
        super(dataHolder, parentView, labels, tableRow, dhNameTextResId, dhValueTextResId, listener,
                dhFieldIconResId, dhLabelResId, dhValueResId, dhFormatResId, pfbFormatResId, pfbShortFormatResId);
    }

    @Override
    public boolean isActiveFor(OrderRulesType type) {
        // Price-cap changes skip the base class's check completely; every other type defers to it.
        if (OrderRulesType.priceCapChange(type)) {
            return true;
        } else {
            return super.isActiveFor(type);
        }
    }

    @Override
    public boolean hasPendingChange() {
        // Always false, so a pending order never marks this item as changed.
        return false;
    }
}
