package editors;

import app.orders.editors.AbstractPriceOrderParam;
import app.orders.editors.LimitPriceOrderParam;
import app.orders.ui.OrderEntryHost;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.PriceEditorContext;

import control.FractionalPrice;

import orders.OrderRulesResponse;

/**
 * Limit price entered on the order keypad. When the keypad opens on an empty price, it starts from
 * the contract's price for the order side, so the user adjusts a market price rather than typing
 * one.
 */
public class PadLimitPriceOrderParam extends LimitPriceOrderParam {
    private final PriceEditorContext priceContext;

    public PadLimitPriceOrderParam(OrderEntryHost host, OrderEditorParams params, PriceEditorContext priceContext) {
        super(host, params);
        this.priceContext = priceContext;
    }

    @Override
    public void onPriceStart() {
        super.onPriceStart();
        OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        OrderRulesResponse rules = getOrderRules();
        if (rules == null || (holder != null && holder.getValue() != null)) {
            return;
        }
        Double price = AbstractPriceOrderParam.resolvePrice(holder, priceContext.getRecord(), priceContext.getSide(), rules);
        if (price != null) {
            FractionalPrice start = rules.getPriceRules().toPriceOrNull(price);
            if (start != null) {
                setPriceHolder(new OrderParamValueHolder(start));
            }
        }
    }
}
