/*
 * A price field for the trailing amount. It fills from each record unless the user is editing it,
 * and it shows or hides an extra row along with itself. It derives its own price rule from the
 * base rule, with fractions turned off, and rebuilds it only when decimals or denominator change.
 * The edit text's width follows the order rules' decimal count. onUpdate sets read-only from
 * whether the data holder has a trailing amount and is not restricted.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import android.view.View;

import control.PriceRule;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;

public abstract class TrailingAmountPriceItem extends PriceFieldBase {
    /**
     * A cached copy of the base rule, with fractional entry turned off.
     */
    public PriceRule priceControl;
    public final View trailingRow;
    public final OrderEntryDataHolder dataHolder;

    public TrailingAmountPriceItem(OrderEntryView view, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, view, null, view.findViewById(ViewIds.trailingAmountRow), ViewIds.trailingAmountNameText, ViewIds.trailingAmountValueText, listener, ViewIds.trailingAmountFieldIcon, ViewIds.trailingAmountLabel, ViewIds.trailingAmountValue, ViewIds.trailingAmountFormat);
        this.trailingRow = view.findViewById(ViewIds.trailingAmountExtraRow);
        this.dataHolder = dataHolder;
    }

    @Override
    public void applyRecord(Object msg) {
        Object value = ((OrderData) msg).getInitialQuantity();
        // An incoming record is skipped while the field has focus or is active, so the user's
        // typing isn't overwritten. The skip is logged only when debug is on.
        if (!getEditTextView().hasFocus() && !isActive()) {
            applyValue3(value);
        } else if (OrderLogger.isDebugEnabled()) {
            OrderLogger.debug(
                    String.format(" ignored update hasFocus=%s , changedByUsr=%s", getEditTextView().hasFocus(), isActive()));
        }
        setEditable(!dataHolder.isLocked());
    }

    @Override
    public PriceRule getPriceRules() {
        PriceRule rule = super.getPriceRules();
        // The copy is rebuilt only when there is no cache yet or the decimals or denominator
        // differ. If the base returns null, the last copy is still returned, and that copy is null
        // before any rule has arrived.
        if (rule != null && (priceControl == null || !StringUtils.areEqual(priceControl.getDecimals(), rule.getDecimals()) ||
                !StringUtils.areEqual(priceControl.getDenominator(), rule.getDenominator()))) {
            priceControl = PriceRule.copy(rule);
            priceControl.setFractional(false);
        }
        return priceControl;
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.TRAILING_AMOUNT.getId();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.TRAIL_TYPE;
    }

    @Override
    public void updateVisibility(boolean show) {
        super.updateVisibility(show);
        // The extra row follows the same show flag as the field.
        this.trailingRow.setVisibility(show
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getMaxRange() {
        return ViewIds.trailingRange;
    }

    @Override
    public void onUpdate() {
        setReadOnly(dataHolder.hasTrailingAmount() && !dataHolder.isRestricted());
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        if (orderRules != null) {
            // For example, 6 decimals gives a width of 5 ems, while 2 or 4 decimals give 4.
            int textLengthLimit = orderRules.getPriceRules().getDecimals() > 4 ? 5 : 4;
            getEditTextView().setEms(textLengthLimit);
        }
    }

    @Override
    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }
}
