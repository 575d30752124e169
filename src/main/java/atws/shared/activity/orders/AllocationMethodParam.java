/*
 * Spinner for an order's allocation method. It is filled from the order record, and onUpdate makes
 * it read-only when the rules bundle is an allocation preset and the holder is in group
 * allocation.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import account.AllocationMethods;

import android.view.View;

import common.OrderTypeUtil;

import java.util.List;

import orders.OrderData;
import orders.OrderPresets;

public class AllocationMethodParam extends OrderParamItemSpinner {
    public final OrderEntryDataHolder dataHolder;

    public AllocationMethodParam(OrderEntryDataHolder dataHolder,
                          List<AllocationMethods> values,
                          View container,
                          OrderParamListener callback) {
        super(dataHolder.getHost2(),
                values,
                container,
                ViewIds.allocation_method_container,
                ViewIds.allocation_method_label,
                ViewIds.allocation_method_value,
                callback);
        this.dataHolder = dataHolder;
    }

    @Override
    public String formatValue(Object value) {
        return formatMethod((AllocationMethods) value);
    }

    @Override
    public AllocationMethods parseValue(String strVal) {
        // Empty text gives null, meaning no method selected; other text is looked up by its string
        // form.
        return !OrderTypeUtil.isEmpty(strVal) ? AllocationMethods.findByString(strVal) : null;
    }

    @Override
    public AllocationMethods parseValue2(String strVal) {
        return AllocationMethods.INVALID;
    }

    public String formatMethod(AllocationMethods method) {
        return method == null ? null : method.getDisplayValue();
    }

    @Override
    public void applyRecord(Object record) {
        OrderData order = (OrderData) record;
        Object allocationMethod = order.getAllocationMethod();
        // An enum value is used directly; any other non-null value is matched by the first
        // character of its text as the method key, and null leaves the selection unchanged.
        if (allocationMethod instanceof AllocationMethods) {
            setValue((AllocationMethods) allocationMethod);
        } else if (allocationMethod != null) {
            char ch = allocationMethod.toString().charAt(0);
            setValue(AllocationMethods.findByKey(ch));
        }
    }

    @Override
    public void onUpdate() {
        OrderPresets rulesBundle = dataHolder.getRulesBundle();
        // Read-only only when a rules bundle exists, it is an allocation bundle, and the holder is
        // in group allocation; in any other case the spinner is editable again.
        setReadOnly(rulesBundle != null && rulesBundle.isAlloc() && dataHolder.isGroupAllocation());
    }
}
