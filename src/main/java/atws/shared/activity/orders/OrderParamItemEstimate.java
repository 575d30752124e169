/*
 * A quantity row that shows an estimate and is never edited by the user. It runs in cash mode and
 * stays read-only whatever is requested. Its row is hidden while the secondary part stays visible.
 * Values arrive either from a record's percentage through applyRecord or from a price estimate
 * through refreshEstimate. refreshEstimate converts the estimate to a rounded quantity with
 * OrderUtils and leaves the field alone while the editor has focus.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.logging.StringUtils;
import resources.StringResources;
import app.resources.StringIds;

import control.TradeAction;

import java.util.ArrayList;

import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import utils.CommonUtils2;

public abstract class OrderParamItemEstimate extends OrderParamItemQty {
    public OrderParamItemEstimate(OrderEntryDataHolder dataHolder, Activity activity, ArrayList currItemN, View rowView, int textId, int buttonId, int unitId, int cashId, int switchId, int hintId, OrderParamItem.OrderParamListener l, OrderFormState formState) {
        super(dataHolder, activity, currItemN, rowView, textId, buttonId, unitId, cashId, switchId, hintId, l, formState, null);
    }

    @Override
    public void applyRecord(Object record) {
        // The percentage may arrive as a Double or as some other object; a non-Double is parsed
        // from its string form, and null is parsed as an empty string.
        Object o = ((OrderData) record).getPercentage();
        setQty(o instanceof Double ? (Double) o : parseValue(o != null ? o.toString() : ""));

        updateUnit(getOrderRules());
    }

    @Override
    public void updateRoundedQty(boolean cashQty, Double cash) {

    }

    @Override
    public void updateVisibility(boolean orderSupported) {
        super.updateVisibility(orderSupported);
        setSecondaryVisibility(true);
        setRowHidden(true);
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.ESTIMATED;
    }

    /**
     * The argument is ignored: the estimate field stays read-only.
     */
    @Override
    public void setReadOnly(boolean isReadonly) {
        super.setReadOnly(true);
    }

    @Override
    public boolean isCashMode() {
        return true;
    }

    @Override
    public boolean isReadOnly2() {
        return !super.isReadOnly2();
    }

    @Override
    public void onUpdate() {
        // The flag computed here, buy action or limit order, goes through this class's
        // setReadOnly, which pins the field read-only in every case.
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderTypeToken ct = dataHolder != null ? dataHolder.getOrderType() : null;
        setReadOnly(
                (dataHolder != null ? dataHolder.getActionCode() : TradeAction.UNKNOWN.getCode()) == 'B'
                        || ct == OrderTypeToken.LIMIT);
    }

    @Override
    public boolean canEditWith(OrderTypeSpec spec) {
        return true;
    }

    @Override
    public void onEstimateChanged(Double estimate) {
    }

    @Override
    public void updateUnit(OrderRulesResponse response) {
        OrderEntryDataHolder dataHolder = getDataHolder();
        if (dataHolder == null) {
            return;
        }
        // The picker label depends only on whether the order type is LIMIT; the rules response
        // passed in is not read.
        boolean isLimit = dataHolder.getOrderType() == OrderTypeToken.LIMIT;

        String sharesText = isLimit ? StringResources.getString(StringIds.limitPickerLabel) : StringResources.getString(StringIds.defaultPickerLabel);

        getPicker().setText(sharesText);
        updateCashView();
    }

    @Override
    public boolean isSharesSwitchEnabled() {
        return true;
    }

    /**
     * Recomputes the quantity from an estimated price. Nothing changes when there is no data
     * holder, when the estimate fails isValidPrice, or when the editor has focus, so a value being
     * typed is not overwritten. When touched is true the field is also marked active and reset
     * after the new quantity is set.
     */
    public void refreshEstimate(Double estimate, boolean touched) {
        OrderEntryDataHolder dataHolder = getDataHolder();

        if (dataHolder != null && isValidPrice(estimate)) {
            if (dataHolder.isEditorFocused()) {
                CommonUtils2.logDebug("OrderParamItemEstimateQty.refreshEstimate: editor has focus, don't refresh estimate");
                return;
            }
            double roundedQty = OrderUtils.getRoundedQuantity(getOrderRules(), dataHolder.getQuantity(), dataHolder.isRoundedQuantity(), estimate);
            // The quantity is written only when the rounded value is valid and differs from the
            // current raw value, so an unchanged estimate causes no update.
            if (isValidPrice(roundedQty) && !StringUtils.objectEquals(roundedQty, getRawValue())) {
                setQty(roundedQty);
                if (touched) {
                    setActive(true);
                    onReset();
                }
            }
        }
    }
}
