/*
 * Order-entry field for a percentage change, filled from the order data's percent change. It is
 * formatted with fractional, adjustable price rules that are built once. The field keeps a default
 * rules response of its own and ignores any rules set on it later. It becomes read-only when the
 * presets allocate to a group using the percent-change method.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import account.AllocationMethods;

import control.PriceRule;

import orders.OrderData;
import orders.OrderPresets;
import orders.OrderRulesResponse;

public class PctChangeOrderParamItem extends PriceFieldBase {
    public PriceRule formatter;
    public final OrderRulesResponse emptyRules;
    public final OrderEntryDataHolder dataHolder3;

    public PctChangeOrderParamItem(OrderEntryView host, OrderParamListener listener, OrderEntryDataHolder holder) {
        super(holder, host, null, host.findViewById(ViewIds.pctChangeContainer), ViewIds.pctChangeLabel, ViewIds.pctChangeValue, listener, ViewIds.pctChangeMinus, ViewIds.pctChangePlus, ViewIds.pctChangeMinusHolder, ViewIds.pctChangePlusHolder);
        this.emptyRules = OrderRulesResponse.createDefault();
        this.dataHolder3 = holder;
        // Goes through super because this class's setOrderRules ignores its argument, so these
        // default rules stay for the field's lifetime.
        super.setOrderRules(this.emptyRules);
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }

    @Override
    public void applyRecord(Object data) {
        applyValue3(((OrderData) data).getPercentChange());
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
    }

    @Override
    public PriceRule getPriceRules() {
        // Built on the first call and kept. Later calls return the cached rule without asking the
        // base class again.
        if (this.formatter == null) {
            final PriceRule rules = super.getPriceRules();
            PriceRule newRules;
            if (rules != null) {
                newRules = PriceRule.copy(rules);
            } else {
                newRules = PriceRule.newDecimalRule();
            }
            this.formatter = newRules;
            this.formatter.setFractional(true);
            this.formatter.setAdjustable(true);
        }
        return this.formatter;
    }

    public boolean isPercentValid() {
        final Double pct = (Double) this.getValue2();
        // An inclusive range from -200 to 1000: 150.5 passes, while -250 and null fail.
        return pct != null && pct >= -200. && pct <= 1000.;
    }

    @Override
    public void onUpdate() {
        final OrderPresets presets = this.dataHolder3.getPresets();
        // Read-only needs all three together: allocation presets, a group allocation, and the
        // percent-change method.
        this.setReadOnly(presets != null && presets.isAlloc() && this.dataHolder3.isGroupAllocation() && this.dataHolder3.getAllocationMethod() == AllocationMethods.PctChange);
    }
}
