/*
 * A price field bound to the toggle row's views, with the STOP_TYPE spec. Each record's display
 * value fills it, and editing is blocked while the data holder is locked. Empty-as-zero and
 * zero-allowed both come from the holder's treatsEmptyAsZero, in opposite senses. onUpdate sets
 * read-only from whether the holder has a toggle field and is not restricted.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.xml.tags.AlertFieldIds;

import orders.LabeledInt;
import orders.OrderData;

public class OrderParamItemToggle extends PriceFieldBase {
    public OrderParamItemToggle(OrderEntryView orderView, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, orderView, null, orderView.findViewById(ViewIds.toggleRow), ViewIds.toggleNameText, ViewIds.toggleValueText, listener, ViewIds.toggleFieldIcon,
                ViewIds.toggleLabel, ViewIds.toggleValue, ViewIds.toggleFormat);
    }

    @Override
    public boolean isZeroAllowed() {
        // The inverse of isEmptyAsZero: when the holder treats empty as zero, an explicit zero is
        // not allowed, and otherwise it is.
        return !getDataHolder().treatsEmptyAsZero();
    }

    @Override
    public void applyRecord(Object msg) {
        applyValue3(((OrderData) msg).getDisplayValue());
        setEditable(!getDataHolder().isLocked());
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.PRICE.getId();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.STOP_TYPE;
    }

    @Override
    public int getMaxRange() {
        return ViewIds.toggleRange;
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        // Read-only is true only when a toggle field exists and the holder is not restricted.
        setReadOnly(holder.hasToggleField() && !holder.isRestricted());
    }

    @Override
    public boolean showsRecordInDialog() {
        return true;
    }

    @Override
    public boolean isEmptyAsZero() {
        return getDataHolder().treatsEmptyAsZero();
    }
}
