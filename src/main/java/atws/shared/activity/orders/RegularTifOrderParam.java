/*
 * Order-entry list parameter for picking the time in force (an OrderDestination) of a regular
 * order. It sorts entries with compareTif, flags or refuses TIFs that do not allow the holder's
 * current order type, and for read-only market orders can force the TIF named in the rule data.
 * Selection changes go through applyTifSelection. A move into or out of an overnight TIF goes to
 * the holder's onOvernightTifChanged; all other changes go to the base change handling.
 * getRawValue may also swap the stored TIF code for the code of the record's cash rule.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import common.StringUtil;
import localization.ResourceStrings;
import orders.LabeledInt;
import orders.OrderData;
import orders.OrderDestination;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;
import app.resources.StringIds;
import utils.AppLog;

public class RegularTifOrderParam extends OrderEntryListBase {

    /**
     * Typed view of compareTif, returned by getComparator for sorting the list.
     */
    public static final Comparator COMPARATOR = (Comparator<OrderDestination>) RegularTifOrderParam::compareTif;

    public RegularTifOrderParam(OrderEntryDataHolder holder, OrderScreenHost accountBuyOrderActivity, ArrayList list, View rootView, OrderParamItem.OrderParamListener listener) {
        super(holder, accountBuyOrderActivity, list, rootView, listener, "OE regular TIF");
    }

    /**
     * True when isCollectionEmpty reports no order-type list, when there is no order type, or when
     * the list contains the type; so a TIF without a list allows every order type.
     */
    public static boolean isTifAllowed(List orderTypes, OrderTypeToken orderType) {
        return AppLog.isCollectionEmpty(orderTypes)
                || OrderTypeToken.isEmptyToken(orderType)
                || orderTypes.contains(orderType);
    }

    /**
     * Acts only for read-only MARKET orders whose rule data names a market TIF. It finds the item
     * with that name in items; if that item is a default TIF, it looks the name up in the rules'
     * TIF list instead. It returns null in every other case, and refreshForceSelectedTif then
     * changes nothing.
     */
    public static OrderDestination getForceSelectedTif(OrderRulesResponse rules, List items, boolean isReadOnly, OrderTypeToken orderType) {
        OrderDestination forceSelected = null;

        if (isReadOnly && OrderTypeToken.MARKET == orderType) {
            OrderPresets ruleData = rules != null ? rules.getRuleData() : null;
            String marketTif = ruleData != null ? ruleData.getMarketTif() : null;
            if (StringUtil.isNotEmpty(marketTif)) {
                AppLog.logDebug("MainOrderTif.getForceSelectedTif:" + marketTif);
                forceSelected = (OrderDestination) OrderUtils.findParamValueHolderByName(items, marketTif).getValue();
                if (OrderDestination.isDefaultTimeInForce(forceSelected)) {
                    // a default TIF is looked up in the TIF list of the rules instead
                    forceSelected = (OrderDestination) OrderUtils.findParamValueHolderByName(rules != null ? rules.getTifs() : null, marketTif).getValue();
                }
            }
        }
        return forceSelected;
    }

    /**
     * Null sorts before any value. Otherwise three comparisons are applied in turn: TIF code,
     * then capability count, then order-type count. For example, equal codes with 2 vs 3
     * capabilities give -1 whatever the order-type counts.
     */
    public static int compareTif(OrderDestination left, OrderDestination right) {
        if (left == null) return right == null ? 0 : -1;
        if (right == null) return 1;

        int ret = 0;

        // All three keys are computed up front, but only the first nonzero one decides the result.
        int code = left.getTimeInForce().getCode().compareTo(right.getTimeInForce().getCode());
        int capabilities = Integer.compare(left.getCapabilities().size(), right.getCapabilities().size());
        int orderTypes = Integer.compare(left.getOrderTypes().size(), right.getOrderTypes().size());

        ret = code != 0 ? code : (capabilities != 0 ? capabilities : orderTypes);

        return ret;
    }

    @Override
    public boolean isChanged() {
        return super.isChanged() || hasChanges();
    }

    @Override
    public String getLabelText() {
        // A warning from the base label takes priority; the order-type check runs only when there
        // is none.
        String codeChangeWarning = super.getLabelText();
        if (StringUtil.isNotEmpty(codeChangeWarning)) {
            return codeChangeWarning;
        }

        OrderDestination tif = (OrderDestination) getValue();
        TimeInForce timeInForce = tif != null ? tif.getTimeInForce() : null;
        List orderTypes = tif != null ? tif.getOrderTypes() : null;
        OrderTypeToken orderType = getHolder().getOrderType();

        // The message is filled with the TIF display name and code, then the order type label and
        // display name.
        if (timeInForce != null && !isTifAllowed(orderTypes, orderType)) {
            return ResourceStrings.format(StringIds.TIF_NOT_ALLOWED,
                    timeInForce.getDisplayName(),
                    timeInForce.getCode(),
                    orderType.getLabel(),
                    orderType.getDisplayName());
        }

        return null;
    }

    @Override
    public boolean isActiveOrder() {
        return getHolder().isActiveOrder();
    }

    @Override
    public LabeledInt getSubscription() {
        return BaseOrderEntryDataHolder.AUX_PRICE_TYPE;
    }

    @Override
    public boolean isValueAllowed() {
        // Both validity checks are delegated to the holder with its order context and the current
        // TIF.
        return getHolder().isTifValueAllowed(getHolder().getOrderContext(), (OrderDestination) getValue());
    }

    @Override
    public Object getOrderValue(OrderData orderDataRecord) {
        return orderDataRecord.getTimeInForce();
    }

    @Override
    public Object getRawValue(OrderData orderData) {
        Object raw = super.getRawValue(orderData);

        BaseOrderEntryDataHolder holder = getHolder();
        OrderRulesResponse rules = getOrderRules();

        // The raw value passes through unchanged unless the holder is read-only, rules exist and
        // the quantity is not adjustable.
        if (holder == null || !holder.isReadOnly() || rules == null || rules.isQuantityAdjustable()) {
            return raw;
        }

        String code = StringUtil.toStringValue(raw);
        // When the record's cash rule has a TIF code that differs, ignoring case, that code
        // replaces the raw value and the switch is logged as an overnight change.
        OrderDestination item = OrderUtils.findCashRuleForRecord(getRecord(), code, getItems());
        if (item != null && !AppLog.equalsIgnoreCase(code, item.getTimeInForce().getCode())) {
            raw = item.getTimeInForce().getCode();
            OrderLogger.info("Overnight detected, changed Time-In-Force=" + item, true);
        }

        return raw;
    }

    @Override
    public boolean isValidForSubmit() {
        return getHolder().isTifValidForSubmit(getHolder().getOrderContext(), (OrderDestination) getValue());
    }

    @Override
    public Object getBrokerValue(OrderData orderDataRecord) {
        return orderDataRecord.getBrokerName();
    }

    @Override
    public boolean isLockedForEdit() {
        // Locked while an override value applies, or whenever the holder is at any stage other
        // than 1.
        return isOverridden() || getHolder().getStage() != 1;
    }

    @Override
    public boolean isRequiredValue() {
        return isOverridden();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Read-only when the side is not allowed and either algo orders are unsupported or the
        // value is invalid; an allowed side always leaves it editable.
        setReadOnly(!getHolder().isAllowedSide() && (!getHolder().supportsAlgoOrders() || !isValid()));
    }

    @Override
    public boolean isValidValue(Object val) {
        return isSelectable((OrderDestination) val);
    }

    @Override
    public boolean canSubmit() {
        return isValidForSubmit();
    }

    @Override
    public void onItemReplaced(Object oldItem, Object newItem) {
        // Replacements are ignored when isSameTif reports the same TIF.
        applyTifChange((OrderDestination) oldItem, (OrderDestination) newItem);
    }

    @Override
    public void onValueChanged(Object oldVal, Object val) {
        // Value changes are routed through applyTifSelection, so overnight TIFs reach the holder
        // before the base handler is considered.
        applyTifSelection((OrderDestination) oldVal, (OrderDestination) val);
    }

    @Override
    public Comparator getComparator() {
        return COMPARATOR;
    }

    /**
     * Determines if the item can be selected.
     */
    @Override
    public boolean isSelectable(OrderDestination val) {
        if (!super.isSelectable(val)) {
            return false;
        }

        // After the base check passes, an item is selectable when it allows the order type, or
        // when it is not a default TIF and the holder is editable. So in read-only mode, a TIF
        // that does not allow the order type is refused.
        List orderTypes = val != null ? val.getOrderTypes() : null;
        return (super.isSelectable(val) && isTifAllowed(orderTypes, getHolder().getOrderType()))
                || (!OrderDestination.isDefaultTimeInForce(val) && !getHolder().isReadOnly());
    }

    @Override
    public boolean isClearable() {
        // A TIF must always be chosen, so the value cannot be cleared.
        return false;
    }

    /**
     * Acts only in read-only mode. It applies the TIF from getForceSelectedTif, restores the
     * selection, then runs the overnight-aware handling against the previous value. The active
     * flag is read before that handling and set back afterwards, so it ends as it was.
     */
    public void refreshForceSelectedTif() {
        if (!getHolder().isReadOnly()) return;

        OrderDestination forceSelected = getForceSelectedTif(getOrderRules(), getItems(), getHolder().isReadOnly(), getHolder().getOrderType());
        if (forceSelected != null) {
            OrderDestination oldVal = (OrderDestination) getValue();

            setValue(forceSelected);

            restoreSelection();

            final boolean active = isActive();
            applyTifSelection(oldVal, (OrderDestination) getValue());

            setActive(active);
        }
    }

    @Override
    public void setItems(List items) {
        OrderDestination currentTif = (OrderDestination) getValue();
        final BaseOrderEntryDataHolder holder = getHolder();
        OrderRulesResponse rules = holder != null ? holder.getOrderRules() : null;
        List tifs = rules != null ? rules.getTifs() : new ArrayList();

        // When the current TIF is pending, not active, not a default TIF and missing from the
        // rules' TIF list, it is appended to the incoming list itself before the base stores it,
        // so it stays available. A null holder or null rules give an empty TIF list, which skips
        // the injection.
        if (isPending() && !AppLog.isCollectionEmpty(items) && !AppLog.isCollectionEmpty(tifs) &&
                !tifs.contains(currentTif) && !OrderDestination.isDefaultTimeInForce(currentTif) && !isActive()) {
            // keep the current TIF in the list even though the rules do not offer it
            items.add(currentTif);
            OrderLogger.debug(String.format("Current %s is out of range, injected", currentTif.getTimeInForce()));
        }

        super.setItems(items);
    }

    public void applyTifChange(OrderDestination oldDest, OrderDestination newDest) {
        if (StringUtil.isSameTif(oldDest, newDest)) {
            return;
        }

        applyTifSelection(oldDest, newDest);
    }

    /**
     * When either side is an overnight TIF, calls the holder's onOvernightTifChanged with whether
     * the new TIF is overnight and the old destination. Otherwise, or with no holder, calls the
     * base onValueChanged directly, bypassing this class's override.
     */
    public void applyTifSelection(OrderDestination oldDest, OrderDestination newDest) {
        final OrderEntryDataHolder holder = getHolder();

        if (holder != null) {
            boolean oldIsOvt = oldDest != null && TimeInForce.isOvt(oldDest.getTimeInForce());
            boolean newIsOvt = newDest != null && TimeInForce.isOvt(newDest.getTimeInForce());

            if (oldIsOvt || newIsOvt) {
                holder.onOvernightTifChanged(newIsOvt, oldDest);
            } else {
                super.onValueChanged(oldDest, newDest);
            }
        } else {
            super.onValueChanged(oldDest, newDest);
        }
    }
}
