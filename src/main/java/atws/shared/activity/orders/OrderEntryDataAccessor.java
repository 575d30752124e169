/*
 * Adapts a BaseOrderEntryDataHolder to MarketHoursFilter by answering each query from the holder:
 * the order counts as allowed when the holder is ready to submit, the rules are the holder's order
 * rules, and the session status is its current order type item.
 */
package atws.shared.activity.orders;

import orders.OrderRulesResponse;
import orders.OrderTypeSpec;

public class OrderEntryDataAccessor extends MarketHoursFilter {

    public final BaseOrderEntryDataHolder dataHolder;

    public OrderEntryDataAccessor(BaseOrderEntryDataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    @Override
    public boolean isOrderAllowed() {
        return dataHolder.isReadyToSubmit();
    }

    @Override
    public OrderRulesResponse getOrderRulesResponse() {
        return dataHolder.getOrderRules();
    }

    @Override
    public OrderTypeSpec getSessionStatus() {
        return getDataHolder().getOrderTypeItem();
    }

    public BaseOrderEntryDataHolder getDataHolder() {
        return dataHolder;
    }
}
