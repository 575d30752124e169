/*
 * An order-entry price field bound to the conditional row's views. It fills its value from a
 * record, using the display value or the secondary price depending on the subclass's isPriceMode,
 * and blocks editing while the data holder is locked. onUpdate sets the read-only state from
 * whether the holder has a conditional field and is not restricted.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.xml.tags.AlertFieldIds;

import orders.LabeledInt;
import orders.OrderData;

public abstract class OrderParamItemConditional extends PriceFieldBase {
    public OrderParamItemConditional(OrderEntryView view, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, view, null, view.findViewById(ViewIds.conditionalRow), ViewIds.conditionalNameText, ViewIds.conditionalValueText, listener,
                ViewIds.conditionalFieldIcon, ViewIds.conditionalLabel, ViewIds.conditionalValue, ViewIds.conditionalFormat);
    }

    @Override
    public void applyRecord(Object msg) {
        // The subclass decides the source on each call, so switching modes takes effect on the
        // next record.
        applyValue3(isPriceMode() ? ((OrderData) msg).getDisplayValue() : ((OrderData) msg).getSecondaryPrice());
        setEditable(!getDataHolder().isLocked());
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.PRICE.getId();
    }

    public abstract boolean isPriceMode();

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.CONDITIONAL_TYPE;
    }

    @Override
    public int getMaxRange() {
        return ViewIds.conditionalRange;
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        // Read-only is true only when the holder has a conditional field and is not restricted.
        setReadOnly(holder.hasConditionalField() && !holder.isRestricted());
    }

    @Override
    public boolean showsRecordInDialog() {
        return true;
    }

}
