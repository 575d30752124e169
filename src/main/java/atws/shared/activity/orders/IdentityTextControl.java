/*
 * A spinner-based order field whose value text is parsed back unchanged. Its raw value is handed
 * out cast to the type parameter.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.List;

abstract public class IdentityTextControl<T> extends OrderParamItemSpinner {

    public IdentityTextControl(OrderScreenHost parent, final List values, View baseView,
            int valuesId, int valueId, int hintId, final OrderParamItem.OrderParamListener listener) {
        super(parent, values, baseView, valuesId, valueId, hintId, listener);
    }

    @Override
    public String parseValue2(String aValue) {
        return aValue;
    }

    /**
     * The value as it was entered.
     */
    public T getTextValue() {
        // The cast is unchecked, so a raw value of another type only fails where the caller uses
        // it as T.
        return (T) getRawValue();
    }
}
