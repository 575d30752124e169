package editors;

import app.orders.editors.ImpactOrderType;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;

import java.util.ArrayList;
import java.util.List;

import orders.OrderTypeSpec;

/**
 * Order type control of the focused order screen: the impact order types that the rules allow,
 * with a label that subclasses may show instead of the selector.
 */
public class OrderTypeParam extends ImpactOrderType {

    public OrderTypeParam(OrderEntryHost host, OrderEditorParams params) {
        super(host, params);
    }

    /**
     * The order types on offer, in the order of the rules.
     */
    public List<OrderTypeSpec> allowedValues() {
        List<OrderTypeSpec> result = new ArrayList<>();
        List options = getOptions();
        if (options != null) {
            for (Object option : options) {
                Object value = option instanceof OrderParamValueHolder ? ((OrderParamValueHolder) option).getValue() : option;
                if (value instanceof OrderTypeSpec) {
                    result.add((OrderTypeSpec) value);
                }
            }
        }
        return result;
    }

    public void setDisplayText(String text) {
        OrderFieldHolder binding = getBinding();
        if (binding != null) {
            binding.setText(text);
        }
    }

    public void applyValue(OrderParamValueHolder value) {
        setValueAndDisplay(value);
    }

    @Override
    public void applyValue(Object value) {
        applyValue((OrderParamValueHolder) value);
    }
}
