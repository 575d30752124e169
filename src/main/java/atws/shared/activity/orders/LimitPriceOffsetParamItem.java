/*
 * An order-entry price field for the limit price offset. It takes its value from an order's price
 * increment and is drawn in the limit-price-offset views with minus and plus buttons. Three
 * behaviours follow one holder flag, isLimitPriceOffsetReadOnly: whether the field is read-only,
 * whether zero is allowed and whether empty counts as zero. So all three switch together on each
 * onUpdate. Formatting uses the base price rules set to fractional. The default value is the
 * side-aware difference between the holder's limit price and reference price.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.xml.tags.AlertFieldIds;

import control.FractionalPrice;
import control.PriceRule;

import orders.LabeledInt;
import orders.OrderData;

import utils.CommonUtils2;

public class LimitPriceOffsetParamItem extends PriceFieldBase {

    public final OrderEntryDataHolder dataHolder2;

    public LimitPriceOffsetParamItem(OrderEntryView host, OrderParamListener listener2, OrderEntryDataHolder holder) {
        super(holder, host, null, host.findViewById(ViewIds.limitPriceOffsetContainer), ViewIds.limitPriceOffsetLabel, ViewIds.limitPriceOffsetValue, listener2, ViewIds.limitPriceOffsetMinus, ViewIds.limitPriceOffsetPlus, ViewIds.limitPriceOffsetMinusHolder, ViewIds.limitPriceOffsetPlusHolder);
        dataHolder2 = holder;
    }

    @Override
    public boolean isZeroAllowed() {
        // Zero is accepted only while the offset is editable. isEmptyAsZero returns the exact
        // opposite, so a read-only field treats empty as zero instead.
        return !getDataHolder().isLimitPriceOffsetReadOnly();
    }

    @Override
    public String toString() {
        return "limitPriceOffset[OrderParamItemPrice]";
    }

    @Override
    public void applyRecord(Object data) {
        // The record must be an OrderData. Its price increment becomes this field's value through
        // applyValue3.
        applyValue3(((OrderData) data).getPriceIncrement());
    }

    @Override
    public PriceRule getPriceRules() {
        PriceRule rules = super.getPriceRules();
        if (rules != null) {
            // The fractional flag is set on the result of PriceRule.copy, not on the rule returned
            // by the base class. When the base gives no rule, a new decimal rule is used, so the
            // rule returned here is always fractional.
            rules = PriceRule.copy(rules);
        } else {
            rules = PriceRule.newDecimalRule();
        }
        rules.setFractional(true);
        return rules;
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.LIMIT_PRICE_OFFSET.getId();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.VOLATILITY_TYPE;
    }

    @Override
    public boolean isEmptyAsZero() {
        return getDataHolder().isLimitPriceOffsetReadOnly();
    }

    @Override
    public int getMaxRange() {
        return ViewIds.limitPriceOffsetRow;
    }

    @Override
    public void onUpdate() {
        setReadOnly(dataHolder2.isLimitPriceOffsetReadOnly());
    }

    @Override
    public Double getDefaultPrice() {
        Double priceForDef = getDataHolder().getLimitPrice();
        Double priceInDef = getDataHolder().getReferencePrice();
        // A missing, zero or maximum value in either price gives 0.0. Otherwise
        // FractionalPrice.diffForSide works out the offset from the order side, the limit price
        // and the reference price.
        if (CommonUtils2.isNullOrZeroOrMax(priceForDef) || CommonUtils2.isNullOrZeroOrMax(priceInDef)) {
            return 0.0;
        }
        return FractionalPrice.diffForSide(getDataHolder().getSide(), priceForDef, priceInDef);
    }
}
