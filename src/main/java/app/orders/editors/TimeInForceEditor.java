package app.orders.editors;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.RegularTifOrderParam;

import java.util.ArrayList;
import java.util.List;

import orders.OrderData;
import orders.OrderDestination;
import orders.OrderTypeSpec;

/**
 * The time in force field: its choices are the TIFs of the order rules that the host's order type
 * allows, and its value an OrderParamValueHolder of the chosen OrderDestination.
 */
public class TimeInForceEditor extends OrderEntryFieldBinder {

    public TimeInForceEditor(OrderEntryHost host, OrderEditorParams params) {
        super(host, params);
    }

    /** The TIFs of the rules that the current order type allows, in the rules' order. */
    public List<OrderDestination> allowedValues() {
        List<OrderDestination> result = new ArrayList<>();
        List tifs = getOrderRules().getTifs();
        OrderTypeSpec orderType = getHost().getOrderType();
        if (tifs != null) {
            for (Object tif : tifs) {
                OrderDestination destination = (OrderDestination) tif;
                if (RegularTifOrderParam.isTifAllowed(destination.getOrderTypes(), orderType != null ? orderType.token() : null)) {
                    result.add(destination);
                }
            }
        }
        return result;
    }

    /**
     * Takes the choices again from the rules; a value that is no longer allowed gives way to the
     * first allowed TIF (none when nothing is allowed).
     */
    public void updateTifChoices() {
        List<OrderDestination> allowed = allowedValues();
        setOptions(allowed);
        OrderParamValueHolder current = getValue();
        if (current == null || !allowed.contains(current.getValue())) {
            setValueIfChanged(allowed.isEmpty() ? null : new OrderParamValueHolder(allowed.get(0)));
        }
    }

    public OrderParamValueHolder getValue() {
        return (OrderParamValueHolder) getRawValue();
    }

    public void selectValue(OrderParamValueHolder value) {
        setValueIfChanged(value);
    }

    @Override
    public String formatValue(Object value) {
        Object destination = value instanceof OrderParamValueHolder ? ((OrderParamValueHolder) value).getValue() : null;
        return destination instanceof OrderDestination ? ((OrderDestination) destination).getTimeInForce().getDisplayName() : null;
    }

    /** Selects the allowed TIF whose code the order has. */
    @Override
    public void applyOrder(OrderData order) {
        Object code = order != null ? order.getTimeInForce() : null;
        if (code == null) {
            return;
        }
        for (OrderDestination destination : allowedValues()) {
            if (String.valueOf(code).equals(destination.getTimeInForce().getCode())) {
                applyValue(new OrderParamValueHolder(destination));
                return;
            }
        }
    }
}
