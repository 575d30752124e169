/*
 * Supplies the market-hours choice on the order ticket. The offered values are the MarketHours
 * constants that pass an OrderEntryDataAccessor built over the data holder. They are wrapped as
 * OrderParamValueHolder options when rules are set, on refreshHours, and in applyOrder if no
 * options exist yet. applyOrder picks OVERNIGHT in simple mode; otherwise it picks EXTENDED or
 * REGULAR from the order's time in force read as a boolean. resolveHolder maps every selection
 * onto the matching option instance. Validity and editability depend on the order type's open
 * flag, the overnight flag and the quantity rules, and updateEditable reports the open flag back
 * to the host.
 */
package app.orders.editors;

import app.impact.ImpactOrderEntryDataHolder;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderEntryDataAccessor;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import resources.StringResources;
import app.logging.StringUtils;
import utils.CommonUtils2;

public class ImpactOrderParamMarketHours extends OrderEntryFieldBinder {

    /**
     * Built once in the constructor from the data holder; getVisibleChoices applies it to every
     * MarketHours constant.
     */
    public final Predicate<MarketHours> hoursFilter;
    public final ImpactOrderEntryDataHolder impactDataHolder;

    /**
     * The host is the field's host (the data holder is not one); the data holder decides which
     * hours are offered and whether the ticket trades overnight.
     */
    public ImpactOrderParamMarketHours(OrderEntryHost host, ImpactOrderEntryDataHolder impactDataHolder, OrderEditorParams params) {
        super(host, params);
        this.impactDataHolder = impactDataHolder;
        hoursFilter = new OrderEntryDataAccessor(impactDataHolder);
    }

    /** The ticket trades overnight (its time in force is an overnight one). */
    public boolean isOvernightMode() {
        return impactDataHolder.isOvernightTrading();
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams params) {
        return new TextFieldEditor(Oe2EditorType.MARKET_HOURS, this, params);
    }

    @Override
    public List<MarketHours> getVisibleChoices() {
        // values() is never empty unless the enum has no constants, so the empty-list branch only
        // covers that case.
        final Collection<MarketHours> all = Arrays.asList(MarketHours.values());
        if (!CommonUtils2.isCollectionEmpty(all)) {
            return all.stream()
                    .filter(hoursFilter)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String getHoursError() {
        // Expects the raw value to be a value holder wrapping a MarketHours.
        final OrderParamValueHolder valueHolder = (OrderParamValueHolder) getRawValue();
        final MarketHours hours = (MarketHours) valueHolder.getValue();
        final OrderTypeSpec orderType = getHost().getOrderTypeItem();
        final OrderTypeToken token = orderType != null ? orderType.getOrderType() : null;
        // An error text is returned only when EXTENDED is selected and a known order type lacks
        // the open flag. The message names the order type by its token label and display name;
        // every other case returns null.
        if ((MarketHours.EXTENDED == hours) && orderType != null && !orderType.hasOpenFlag()) {
            return StringResources.getFormattedString(
                    R.string.EXTENDED_MARKET_HOURS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
                    token.getLabel(), token.getDisplayName()
            );
        } else {
            return null;
        }
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.QUANTITY_TYPE;
    }

    @Override
    public String formatValue(Object value) {
        return hoursDisplayName((OrderParamValueHolder) value);
    }

    @Override
    public void setOptions(List options) {
        super.setOptions(options);
        CommonUtils2.logDebug("ImpactOrderParamMarketHours.setData:" + options);
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_market_hours;
    }

    @Override
    public void applyOrder(OrderData order) {
        // Options are built here only if none exist, so options already set by setOrderRules are
        // kept.
        if (CommonUtils2.isCollectionEmpty(getOptions())) {
            final List<OrderParamValueHolder> all = allHoursHolders();
            if (!CommonUtils2.isCollectionEmpty(all))
                setOptions(all);
        }
        final Object value = order.getTimeInForce();
        // A Boolean time in force is used as is. Any other value counts as extended only if its
        // text is "true" in any letter case. For example "TRUE" gives EXTENDED, while "GTC" or
        // null gives REGULAR.
        final boolean isExtended = (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(StringUtils.toStringValue(value));
        // Simple mode ignores the time in force and always selects OVERNIGHT.
        final MarketHours hours = getHost().isSimpleMode() ? MarketHours.OVERNIGHT : (isExtended ? MarketHours.EXTENDED : MarketHours.REGULAR);
        // Resolving against the options makes the stored value the same instance as the matching
        // option, so list lookups by equality find it.
        setValue(resolveHolder(new OrderParamValueHolder(hours), getOptions()));
    }

    /**
     * Holders follow the enum's declaration order, restricted to the constants that pass
     * hoursFilter.
     */
    public final List<OrderParamValueHolder> allHoursHolders() {
        final List<OrderParamValueHolder> list = new ArrayList<>();
        final List<MarketHours> visibleChoices = getVisibleChoices();
        for (MarketHours hours : visibleChoices) {
            list.add(new OrderParamValueHolder(hours));
        }
        return list;
    }

    public String hoursDisplayName(OrderParamValueHolder valueHolder) {
        return ((MarketHours) valueHolder.getValue()).getDisplayName();
    }


    /**
     * Null is never allowed. EXTENDED is allowed when there is no order type or the type has the
     * open flag. OVERNIGHT is allowed in overnight mode, or when the quantity is adjustable and
     * the host is ready to submit. Every other value is allowed.
     */
    public final boolean isHoursAllowed(MarketHours hours) {
        if (hours == null) return false;
        if (hours == MarketHours.EXTENDED) {
            final OrderTypeSpec orderType = getHost().getOrderTypeItem();
            return orderType == null || orderType.hasOpenFlag();
        } else if (hours == MarketHours.OVERNIGHT) {
            return (isOvernightMode()
                    || (getOrderRules().isQuantityAdjustable()
                    && getHost().isReadyToSubmit()
            ));
        } else {
            return true;
        }
    }

    public boolean isExtendedSelected() {
        final OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        // An unset value reads as null, which never equals EXTENDED.
        final MarketHours hours = holder != null ? (MarketHours) holder.getValue() : null;
        return hours == MarketHours.EXTENDED;
    }

    public boolean isValueHolderAllowed(OrderParamValueHolder valueHolder) {
        final MarketHours hours = valueHolder != null ? (MarketHours) valueHolder.getValue() : null;
        return isHoursAllowed(hours);
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValueHolderAllowed((OrderParamValueHolder) value);
    }

    /**
     * The resolved holder is stored through the base applyValue, bypassing this class's override.
     * The text then shows its display name, or is cleared when the holder is null. Nothing is
     * written when there is no binding.
     */
    public void applyHours(OrderParamValueHolder holder) {
        final OrderParamValueHolder resolved = resolveHolder(holder, getOptions());
        super.applyValue(resolved);
        final MarketHours hours = resolved != null ? (MarketHours) resolved.getValue() : null;
        final OrderFieldHolder binding = getBinding();
        if (binding != null) {
            if (hours != null) {
                binding.setText(hours.getDisplayName());
            } else {
                binding.setText("");
            }
        }
    }

    public void refreshHours() {
        // Rebuilding the options re-runs the filter against the data holder's current state;
        // validity is then rechecked against the new list.
        setOptions(allHoursHolders());
        updateValidity();
    }

    /**
     * Lookup has three stages. An equal holder already in options is returned as that option
     * instance. Otherwise, if the wrapped MarketHours is among the visible choices, a fresh holder
     * is built for it. Otherwise the given holder is returned unchanged. Null input returns null.
     */
    public final OrderParamValueHolder resolveHolder(OrderParamValueHolder selected, List options) {
        if (selected == null) return null;
        int indexOf1 = CommonUtils2.isCollectionEmpty(options) ? -1 : options.indexOf(selected);
        if (indexOf1 >= 0)
            return (OrderParamValueHolder) options.get(indexOf1);
        final List<MarketHours> choices = getVisibleChoices();
        final int indexOf2 = CommonUtils2.isNotEmptyList(choices) ? choices.indexOf(selected.getValue()) : -1;
        if (indexOf2 >= 0) {
            return new OrderParamValueHolder(choices.get(indexOf2));
        } else {
            return selected;
        }
    }

    @Override
    public void updateEditable() {
        boolean isExtended = false;
        final OrderTypeSpec orderType = getHost().getOrderTypeItem();
        if (orderType != null) {
            isExtended = orderType.hasOpenFlag();
        }
        // In overnight mode an adjustable quantity locks the field only in simple mode. Outside
        // overnight mode an adjustable quantity alone locks it. In both modes the open flag locks
        // it.
        if (isOvernightMode()) {
            setReadOnly(
                    (getOrderRules().isQuantityAdjustable() && getHost().isSimpleMode())
                            || isExtended
            );
        } else {
            setReadOnly(
                    getOrderRules().isQuantityAdjustable()
                            || isExtended
            );
        }
        // The host is told whether the order type has the open flag, along with this field's
        // editor type. This needs a non-null binding.
        getHost().updateState(isExtended, getBinding().getEditorType());
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        // Options are rebuilt every time rules are set, replacing any earlier list.
        setOptions(allHoursHolders());
    }

    @Override
    public void applyValue(Object value) {
        // A null value is passed on as null, which clears the shown text in applyHours.
        applyHours(value == null ? null : (OrderParamValueHolder) value);
    }


}
