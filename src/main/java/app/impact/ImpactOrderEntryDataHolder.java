package app.impact;

import account.Account;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderFragment;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryDelegate;
import atws.shared.activity.orders.OrderEntryView;
import atws.shared.ui.component.TwsSlider;

import app.logging.StringUtils;

import orders.NewOrderRequest;
import orders.OrderData;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.PositionDataHolder;
import orders.TimeInForce;

import utils.NumberUtils;

/**
 * The order ticket data of the impact flavour. It adds to the classic holder what the impact
 * ticket needs: the preview mode, overnight trading through the time in force, the comparison
 * with a loaded order, the slider look, and restoring a saved ticket.
 */
public class ImpactOrderEntryDataHolder extends OrderEntryDataHolder {

    /** Set once the screen asks for the colour (event contract) look. */
    private boolean colorMode;

    public ImpactOrderEntryDataHolder(OrderEntryView host) {
        super(host);
    }

    /**
     * The rows' account is this holder's own: the screen answers its getAccount from here, so the
     * quantity row built with the holder does not ask the screen before it has its holder.
     */
    @Override
    public Account getAccountModel() {
        return getAccount();
    }

    /**
     * In preview mode the order is reviewed in the preview sheet before it is sent; otherwise the
     * slider sends it.
     */
    public boolean isPreviewMode() {
        return getPreviewMode();
    }

    /**
     * The account row's account, else the order panel's. The impact screen answers its own
     * getAccount from here, so the host (which asks the screen) is not asked again.
     */
    public Account getAccount() {
        Object value = accountItem != null ? accountItem.getRawValue() : null;
        if (value instanceof Account) {
            return (Account) value;
        }
        BaseOrderFragment orderHost = getHost2() instanceof OrderEntryDelegate ? ((OrderEntryDelegate) getHost2()).getOrderHost() : null;
        return orderHost != null ? orderHost.getAccountOrDefault() : null;
    }

    public OrderRulesResponse getOrderRulesResponse() {
        return getOrderRules();
    }

    public OrderData.RulesOrderData getRulesOrderData() {
        OrderData order = getOrder();
        return order instanceof OrderData.RulesOrderData ? (OrderData.RulesOrderData) order : null;
    }

    /**
     * Puts the time in force back after the user declined the overnight choice.
     */
    public void rollbackTif(TimeInForce tif) {
        OrderPresets presets = getPresets();
        if (presets != null && tif != null) {
            presets.setTimeInForce(tif);
            refreshControls();
        }
    }

    /**
     * Overnight trading moves the time in force to the overnight one; turning it off moves an
     * overnight time in force back to DAY. Other times in force stay.
     */
    public void setOvernightTrading(boolean enabled) {
        OrderPresets presets = getPresets();
        if (presets == null) {
            return;
        }
        TimeInForce current = presets.getTimeInForce();
        TimeInForce next = current;
        if (enabled && !isOvernight(current)) {
            next = TimeInForce.OVT;
        } else if (!enabled && isOvernight(current)) {
            next = TimeInForce.DAY;
        }
        if (next != current) {
            presets.setTimeInForce(next);
            markEdited();
            refreshControls();
        }
    }

    /** The ticket trades overnight: its time in force is an overnight one. */
    public boolean isOvernightTrading() {
        OrderPresets presets = getPresets();
        return presets != null && isOvernight(presets.getTimeInForce());
    }

    private static boolean isOvernight(TimeInForce tif) {
        return tif != null && (TimeInForce.OVT.getCode().equals(tif.getCode()) || TimeInForce.OND.getCode().equals(tif.getCode()));
    }

    /**
     * Whether the ticket differs from the loaded order in quantity, limit price or time in force.
     */
    public boolean hasChanges(OrderData order) {
        if (order == null) {
            return true;
        }
        if (!sameNumber(getQuantity(), order.getQuantity()) || !sameNumber(getLimitPrice(), order.getLimitPrice())) {
            return true;
        }
        TimeInForce tif = getOrderTypeDescriptor();
        Object orderTif = order.getTimeInForce();
        String orderTifCode = orderTif instanceof TimeInForce ? ((TimeInForce) orderTif).getCode() : StringUtils.asString(orderTif);
        return tif != null && StringUtils.isNotEmpty(orderTifCode) && !tif.getCode().equals(orderTifCode);
    }

    private static boolean sameNumber(Double value, Object other) {
        Double otherValue = other instanceof Number ? Double.valueOf(((Number) other).doubleValue()) : NumberUtils.parseDoubleOrNull(StringUtils.asString(other));
        if (value == null || otherValue == null) {
            return value == null && otherValue == null;
        }
        return Double.compare(value, otherValue) == 0;
    }

    /** The stop price the rules give for the order (the trigger of stop orders). */
    public Double getStopPriceValue() {
        OrderRulesResponse rules = getOrderRules();
        return rules != null ? rules.getStopPrice() : null;
    }

    public Double getLimitValue() {
        return getLimitPrice();
    }

    public void setAmountValue(double value) {
        setAmount(value);
    }

    /** The size is entered as a quantity, not as an amount of money. */
    public boolean isQuantityMode() {
        return getControlType() != ControlType.AMOUNT;
    }

    public Double getQuantityValue() {
        return isQuantityMode() ? getQuantity() : amount;
    }

    public void applyColorMode() {
        colorMode = true;
        refreshControls();
    }

    /** The thumb of the transmit slider for the current side. */
    public int getSliderDrawable() {
        boolean buy = getSide() != 'S';
        if (colorMode) {
            return buy ? R.drawable.ic_impact_order_buy_inverse : R.drawable.ic_impact_order_sell_inverse;
        }
        return buy ? getBuyIconRes() : getSellIconRes();
    }

    public void updateSliderText(TwsSlider slider) {
        slider.setPrimaryText(slider.getContext().getString(getSide() == 'S' ? R.string.SUBMIT_SELL_ORDER : R.string.SUBMIT_BUY_ORDER));
    }

    public void setOrderInternal(OrderData order) {
        setOrderInternal(order, true, null);
    }

    public void updateFields() {
        refreshControls();
    }

    /**
     * Puts a saved ticket back. Unless keepTif, the saved time in force replaces the current one.
     */
    public void restoreFrom(OrderDataParcelable saved, boolean keepTif, OrderRulesType type) {
        if (saved == null) {
            return;
        }
        setOrderWithoutType(saved);
        OrderPresets presets = getPresets();
        if (!keepTif && presets != null && StringUtils.isNotEmpty(saved.getTif())) {
            presets.setTimeInForce(TimeInForce.find(saved.getTif(), true));
            refreshControls();
        }
    }

    /** The order type rows take the current order type mode again. */
    public void updateOrderTypeControls() {
        setDropDownMode(getDropDownMode(), true, false);
    }

    /** The price rows check their values again (after new rules). */
    public void refreshPrices() {
        notifyParametersChanged();
    }

    /** The screen's bottom panel was built again: the rows check their visibility anew. */
    public void onBottomPanelCreated() {
        scheduleVisibilityCheck();
    }

    /** The order's record changed: the rows show its values. */
    public void onRecordUpdated() {
        refreshControls();
    }

    /** The size of the position (its absolute value) becomes the ticket's quantity; no size, no change. */
    public void setQuantityFromOrder(PositionDataHolder position) {
        Double size = position != null ? NumberUtils.parseDoubleOrNull(position.getPosition()) : null;
        if (size != null && size != 0) {
            applyWheelValue(Math.abs(size));
        }
    }

    /**
     * The new order of the ticket: the order data of its fields for the contract (conidEx), with the
     * order it modifies, its parent order, the close flag and its attached order.
     */
    public NewOrderRequest createOrder(String conidEx, Long orderId, Long parentOrderId, Boolean close, OrderDataParcelable attachedOrder) {
        return new NewOrderRequest(conidEx, orderId, parentOrderId, Boolean.TRUE.equals(close),
                createParcelable(OrderDataParcelable.ParcelableContext.TRANSMIT), attachedOrder);
    }
}
