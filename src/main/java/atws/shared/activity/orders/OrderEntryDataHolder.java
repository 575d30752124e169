package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import account.Account;
import account.AllocationMethods;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.wheel.PriceEditorField;

import control.PriceRule;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import orders.AlgoConfigResponse;
import orders.OrderData;
import orders.OrderDestination;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TypedOrderList;

import org.json.JSONObject;

import resources.StringResources;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * The classic order ticket's model: the contract (through the host's record), the side, the order
 * type, prices, quantity, time in force and account of the order being entered, and the parameter
 * rows that show and edit them. A row is built for each part of the ticket that the host's layout
 * has; the row keeps its value and the holder reads the order from its rows.
 */
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderStatusHandler, OrderParamItem.OrderParamListener {

    /**
     * The texts of the yes/no choice rows (switches shown as lists).
     */
    public static final String TRUE_TEXT = StringResources.getString(StringIds.yes);
    public static final String FALSE_TEXT = StringResources.getString(StringIds.no);

    public final OneCancelsAnotherController ocaController;

    public final OrderParamItemAccount accountItem;
    public final PriceEditorField quantityItem;
    public final BasicOrderEntryPanel orderTypeItem;
    public final AlgoPriceField limitPriceItem;
    public final PriceOrderParamItem trailStopItem;
    public final LimitPriceOffsetParamItem limitOffsetItem;
    public final PctChangeOrderParamItem pctChangeItem;
    public final OrderParamItemAmount amountItem;
    public final OrderParamItemToggle toggleItem;

    public OrderTypeSpec orderTypeSpec;
    public Double amount;
    public boolean edited;
    public boolean detached;
    public boolean selectedLots;

    public OrderEntryDataHolder(OrderEntryView host) {
        super(host);
        ocaController = getAttachedPanel();
        Activity activity = host.getActivity();
        accountItem = host.findViewById(ViewIds.account_selector) != null ? addRow(new OrderParamItemAccount(this, host, this)) : null;
        View quantityRow = host.findViewById(ViewIds.quantity);
        quantityItem = quantityRow != null ? addRow(createQuantityRow(activity, quantityRow)) : null;
        View orderTypeRow = host.findViewById(ViewIds.orderTypeRow);
        orderTypeItem = orderTypeRow != null ? addRow(new BasicOrderEntryPanel(host, new ArrayList<>(), orderTypeRow, this, this) {
            @Override
            public Object parseValue2(String text) {
                return parseValue(text);
            }
        }) : null;
        limitPriceItem = host.findViewById(ViewIds.algoPriceContainer) != null ? addRow(new AlgoPriceField(host, this, this)) : null;
        trailStopItem = host.findViewById(ViewIds.trailStopContainer) != null ? addRow(new PriceOrderParamItem(host, this, this)) : null;
        limitOffsetItem = host.findViewById(ViewIds.limitPriceOffsetContainer) != null ? addRow(new LimitPriceOffsetParamItem(host, this, this)) : null;
        pctChangeItem = host.findViewById(ViewIds.pctChangeContainer) != null ? addRow(new PctChangeOrderParamItem(host, this, this)) : null;
        amountItem = host.findViewById(ViewIds.h0) != null ? addRow(new OrderParamItemAmount(host, this, this)) : null;
        toggleItem = host.findViewById(ViewIds.toggleRow) != null ? addRow(new OrderParamItemToggle(host, this, this)) : null;
    }

    /**
     * The ticket's quantity field (OrderParamItemQty); OrderParamItemQuantity is a row shown only
     * for discretionary order types.
     */
    protected PriceEditorField createQuantityRow(Activity activity, View quantityRow) {
        return new OrderParamItemQty(this, activity, new ArrayList(), quantityRow, ViewIds.quantity_text, ViewIds.quantityButton,
                ViewIds.quantityUnit, ViewIds.quantityCash, ViewIds.quantitySwitch, ViewIds.hint_text, this, null, null) { };
    }

    private <I extends OrderParamItem> I addRow(I item) {
        add(item);
        return item;
    }

    /**
     * The algo whose id is given, among the algos of the rules; null when none has it.
     */
    public static AlgoConfigResponse.Algo findOrderTypeById(Collection algos, String id) {
        if (algos != null) {
            for (Object o : algos) {
                if (o instanceof AlgoConfigResponse.Algo && StringUtils.equalsStrings(((AlgoConfigResponse.Algo) o).id, id)) {
                    return (AlgoConfigResponse.Algo) o;
                }
            }
        }
        return null;
    }

    /**
     * The side code ('B' or 'S') of a side given as a char, a TradeAction code string or a side name.
     */
    public static char toSideChar(Object side) {
        if (side instanceof Character) {
            return (Character) side;
        }
        String text = StringUtils.asString(side);
        return StringUtils.isNotEmpty(text) ? Character.toUpperCase(text.charAt(0)) : '\0';
    }

    private static Double rowValue(OrderParamItem item) {
        Object value = item != null ? item.getRawValue() : null;
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    // ---- what a row changed

    @Override
    public void onChange(Object item, Object newVal) {
        markEdited();
        if (item == accountItem) {
            onAccountChanged(true);
        } else if (item == orderTypeItem && newVal instanceof OrderTypeSpec) {
            orderTypeSpec = (OrderTypeSpec) newVal;
        }
        notifyParametersChanged();
        notifyChanged();
    }

    @Override
    public void onAccountChanged(boolean fromUserInteraction) {
        Account account = getAccountModel();
        if (account != null) {
            getHost2().updateAccount(account);
        }
    }

    /**
     * The order in the rows changed: the screen is told.
     */
    @Override
    public void notifyChanged() {
        getHost2().notifyChanged();
    }

    public void markEdited() {
        edited = true;
    }

    public boolean isModified() {
        return edited;
    }

    @Override
    public void applyOrder(OrderTypeSpec orderType, boolean ignoreCurrent) {
        if (ignoreCurrent || orderTypeSpec == null || !orderTypeSpec.equals(orderType)) {
            orderTypeSpec = orderType;
            markEdited();
            refreshControls();
        }
    }

    public void setAmount(double value) {
        amount = value;
        if (amountItem != null) {
            amountItem.setValue(value);
        }
        setControlType(ControlType.AMOUNT);
        markEdited();
    }

    /**
     * A time in force into or out of overnight trading moves the ticket to the contract's overnight
     * variant or back; without a ticket screen the previous time in force is kept.
     */
    public void onOvernightTifChanged(boolean overnight, OrderDestination oldDestination) {
        markEdited();
        if (orderFragment != null) {
            orderFragment.setLoading4(overnight);
        } else if (oldDestination != null && getPresets() != null) {
            getPresets().setTimeInForce(oldDestination.getTimeInForce());
        }
    }

    /**
     * The order's cash-quantity flag (OrderData.isConfirmed) becomes the ticket's quantity mode.
     */
    public void setStatus(Boolean cashQuantity) {
        controlModel.setCashQuantityMode(cashQuantity);
    }

    /**
     * The quantity sheet switched between shares and cash: the mode flips and the rows are redrawn.
     */
    public void refreshOrderState() {
        controlModel.setCashQuantityMode(!controlModel.isCashQuantityMode());
        refreshControls();
    }

    /**
     * A quantity picked on the quantity sheet (the position) becomes the ticket's quantity.
     */
    public void applyWheelValue(double quantity) {
        if (quantityItem != null) {
            quantityItem.setValueAndNotify(quantity);
        }
    }

    /**
     * The ticket's screen is shown again: the rows are shown and their visibility checked.
     */
    public void onScreenShown() {
        setVisible(true);
        scheduleVisibilityCheck();
    }

    /**
     * A row took new order rules: every row checks its value against them again.
     */
    public void onRulesLoaded() {
        notifyParametersChanged();
    }

    /**
     * The rules' presets fill the rows not set yet: the preset order type and its limit price (else
     * the rules' price). The time in force and the default size are read from the presets.
     */
    @Override
    public void applyOrderRules(OrderRulesResponse orderRules, char buySellSide) {
        super.applyOrderRules(orderRules, buySellSide);
        showSide();
        OrderPresets presets = getPresets();
        OrderPreset preset = presets != null ? presets.getPreset() : null;
        if (orderTypeSpec == null && preset != null && preset.getOrderType() != null) {
            orderTypeSpec = new OrderTypeSpec(preset.getOrderType());
        }
        if (orderTypeItem != null) {
            OrderTypeSpec type = getOrderTypeItem();
            orderTypeItem.setItems(new ArrayList(getOrderTypes()));
            // the rules' own entry of the type, with its flags (conditions allowed, swap)
            orderTypeSpec = orderTypeItem.resolveSelected(type);
            orderTypeItem.setValue(orderTypeSpec);
        }
        if (conditionsController != null) {
            // the conditions row follows the rules' available conditions and the order type's flags
            conditionsController.setOrderRules2(orderRules);
        }
        Double limit = preset != null && preset.getLimitPrice() != null ? preset.getLimitPrice() : orderRules.getLimitPrice();
        if (limitPriceItem != null && limit != null && getLimitPrice() == null) {
            limitPriceItem.setValue(limit);
        }
        if (ocaController != null) {
            // the one-cancels-another row follows the rules' security types
            ocaController.onUpdate();
        }
        onRulesLoaded();
    }

    public void clearSelectedLots() {
        selectedLots = false;
    }

    public boolean hasAccountInfo() {
        return selectedLots;
    }

    public void hideProgress() {
        getHost2().dismissProgress();
    }

    public void updateFloatingView() {
        getHost2().refreshLayout();
    }

    // ---- the order as the rows show it

    @Override
    public OrderEntryView getHost2() {
        return host;
    }

    public OrderEntryView getEntryView() {
        return host;
    }

    public Record getContractInfo() {
        return host.getRecord();
    }

    @Override
    public Account getAccountModel() {
        Object value = accountItem != null ? accountItem.getRawValue() : null;
        return value instanceof Account ? (Account) value : host.getAccount();
    }

    public String getAccountNumber() {
        Account account = getAccountModel();
        return account != null ? account.getCurrency() : null;
    }

    public boolean isGroupAllocation() {
        return Account.isAllocationGroup(getAccountModel());
    }

    public AllocationMethods getAllocationMethod() {
        Account account = getAccountModel();
        String method = account != null ? account.allocationMethod() : null;
        return StringUtils.isNotEmpty(method) ? AllocationMethods.findByString(method) : AllocationMethods.INVALID;
    }

    public AllocationMethods allocationMethod() {
        return getAllocationMethod();
    }

    public boolean isAllocationAllowed() {
        OrderPresets presets = getPresets();
        // an order for one account allocates nothing; a group's needs the rules' allocation flag
        return !isGroupAllocation() || presets == null || presets.isAlloc();
    }

    public char getSide() {
        return side;
    }

    @Override
    public void setSideChar(char side) {
        super.setSideChar(side);
        markEdited();
        showSide();
    }

    /** The side row shows the ticket's side (buy or sell). */
    private void showSide() {
        View sideValue = host.findViewById(ViewIds.sideValue);
        if (sideValue instanceof TextView) {
            ((TextView) sideValue).setText(TradeAction.fromCode(side).name);
        }
    }

    @Override
    /**
     * The order type chosen on the ticket, else the one of the order it holds, else the default
     * order type of its rules' presets.
     */
    public OrderTypeSpec getOrderTypeItem() {
        if (orderTypeSpec != null) {
            return orderTypeSpec;
        }
        OrderTypeSpec held = orderTypeOf(getOrder());
        OrderPresets presets = getPresets();
        OrderTypeToken preset = presets != null && presets.getPreset() != null ? presets.getPreset().getOrderType() : null;
        return held != null || preset == null || OrderTypeToken.isEmptyToken(preset) ? held : new OrderTypeSpec(preset.getCode());
    }

    /**
     * The order type an order carries, as the order-type rows read it (an OrderTypeSpec or an
     * OrderTypeToken); null for none.
     */
    static OrderTypeSpec orderTypeOf(OrderData order) {
        Object type = order != null ? order.getPortfolioRules() : null;
        if (type instanceof OrderTypeSpec) {
            return (OrderTypeSpec) type;
        }
        return type instanceof OrderTypeToken && !OrderTypeToken.isEmptyToken((OrderTypeToken) type)
                ? new OrderTypeSpec(((OrderTypeToken) type).getCode()) : null;
    }

    public OrderTypeSpec getOrderTypeSpec() {
        return getOrderTypeItem();
    }

    public List getOrderTypes() {
        OrderRulesResponse rules = getOrderRules();
        return rules != null ? rules.getRules(true) : new TypedOrderList();
    }

    public OrderTypeDropDownMode getAlgoStrategy() {
        return getDropDownMode();
    }

    @Override
    public TimeInForce getOrderTypeDescriptor() {
        OrderPresets presets = getPresets();
        return presets != null ? presets.getTimeInForce() : null;
    }

    public Double getQuantity() {
        Double quantity = rowValue(quantityItem);
        if (quantity == null) {
            OrderPresets presets = getPresets();
            quantity = presets != null ? presets.getSize() : null;
        }
        return quantity;
    }

    public Double getLimitPrice() {
        Double limit = rowValue(limitPriceItem);
        // an empty price row of a market order reads as the price rules' max value: no price
        return limit != null && PriceRule.isMaxValue(limit) ? null : limit;
    }

    public Double getAlgoPrice() {
        return getLimitPrice();
    }

    @Override
    public Double getStopPrice() {
        Double stop = rowValue(trailStopItem);
        return stop != null ? stop : (getOrderRules() != null ? getOrderRules().getStopPrice() : null);
    }

    public Double getReferencePrice() {
        OrderRulesResponse rules = getOrderRules();
        Double price = rules != null ? rules.getLimitPrice() : null;
        return price != null ? price : getLast();
    }

    public Double getUpperLimit() {
        OrderPresets presets = getPresets();
        Double max = presets != null ? presets.getPriceMax() : null;
        return max != null ? max : Double.valueOf(Integer.MAX_VALUE);
    }

    public Double getBid() {
        Record record = host.getRecord();
        return record != null ? NumberUtils.parseDoubleOrNull(record.getBid()) : null;
    }

    public Double getAsk() {
        Record record = host.getRecord();
        return record != null ? NumberUtils.parseDoubleOrNull(record.getAsk()) : null;
    }

    private Double getLast() {
        Record record = host.getRecord();
        return record != null ? NumberUtils.parseDoubleOrNull(record.getLastPrice()) : null;
    }

    public Double getMultiplier() {
        Record record = host.getRecord();
        Double multiplier = record != null ? NumberUtils.parseDoubleOrNull(record.getMultiplier()) : null;
        return multiplier != null ? multiplier : Double.valueOf(1);
    }

    public OrderPresets getPresets() {
        return getRulesBundle();
    }

    public boolean getPreviewMode() {
        return isPreviewable();
    }

    public CharSequence buildHintText(OrderRulesResponse rules, boolean withQuantity, boolean withPrice) {
        StringBuilder hint = new StringBuilder();
        Double quantity = getQuantity();
        if (withQuantity && quantity != null) {
            hint.append(OrderRulesResponse.formatPlain(quantity));
        }
        Double price = getLimitPrice() != null ? getLimitPrice() : getReferencePrice();
        if (withPrice && price != null && quantity != null) {
            // decimal product: 5 x 188.86 is 944.3, not the double's 944.3000000000001
            double total = java.math.BigDecimal.valueOf(quantity).multiply(java.math.BigDecimal.valueOf(price)).multiply(java.math.BigDecimal.valueOf(getMultiplier())).doubleValue();
            hint.append(" \u00d7 ").append(OrderRulesResponse.formatPlain(price)).append(" = ").append(OrderRulesResponse.formatPlain(total));
            String unit = rules != null ? rules.getUnitName() : null;
            if (StringUtils.isNotEmpty(unit)) {
                hint.append(' ').append(unit);
            }
        }
        return hint;
    }

    // ---- what the rows may do

    public boolean isRestricted() {
        Account account = getAccountModel();
        return Account.isRestricted(account) || isReadOnly();
    }

    public boolean isLocked() {
        return host.isLocked() || isEditLocked() && hasValidOrder();
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isEditorFocused() {
        for (OrderParamItem item : this) {
            if (item.m_isShowingDialog()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReadOnlyOrder() {
        return isReadOnly();
    }

    public boolean isCashAllowed() {
        Account account = getAccountModel();
        return account != null && account.supportsCashQuantity();
    }

    public boolean isRoundedQuantity() {
        Account account = getAccountModel();
        return account == null || !account.supportsFractions();
    }

    public boolean isOddLotAllowed() {
        Double quantity = getQuantity();
        return quantity != null && quantity % 100 != 0;
    }

    public boolean allowsEmptyPrice() {
        return OrderTypeToken.MARKET.equals(getOrderType()) || getDropDownMode().isAlgoMarket();
    }

    public boolean treatsEmptyAsZero() {
        return isTrailStopOrder();
    }

    public boolean isTrailStopOrder() {
        OrderTypeToken type = getOrderType();
        return OrderTypeToken.TRAILING_STOP.equals(type) || OrderTypeToken.TRAILING_STOP_LIMIT.equals(type);
    }

    public boolean isTrailAmountEditable() {
        return !isReadOnly() && !isLocked();
    }

    public boolean hasTrailingAmount() {
        return isTrailStopOrder();
    }

    public boolean hasToggleField() {
        OrderTypeSpec spec = getOrderTypeItem();
        return spec != null && spec.hasOpenFlag();
    }

    public boolean hasConditionalField() {
        OrderTypeSpec spec = getOrderTypeItem();
        return spec != null && spec.hasConditions();
    }

    public boolean isPriceReadOnly() {
        return isReadOnly() || allowsEmptyPrice();
    }

    public boolean isPriceEditAllowed() {
        return !isLocked() && isOrderEditableOrNew();
    }

    public boolean isPriceEditable() {
        return !allowsEmptyPrice();
    }

    public boolean isLimitPriceOffsetReadOnly() {
        return isReadOnly() || !OrderTypeToken.MIDPRICE.equals(getOrderType());
    }

    private boolean isOrderEditableOrNew() {
        OrderData order = getOrder();
        return order == null || order.needsReview();
    }

    // ---- the screen around the holder

    @Override
    public void destroy() {
        detached = true;
        super.destroy();
    }

    @Override
    public void refreshControls() {
        for (OrderParamItem item : this) {
            item.refreshControls();
        }
        notifyParametersChanged();
    }

    @Override
    public boolean supportsMultiLeg() {
        return host.getRecord() != null && SecurityType.isBag(SecurityType.fromCode(host.getRecord().getSecType()));
    }

    @Override
    public boolean supportsAlgoOrders() {
        OrderTypeSpec spec = getOrderTypeItem();
        return spec != null && spec.hasAlgoFlag();
    }

    @Override
    public Double parseNumber(String text) {
        return ruleSet != null ? ruleSet.parseBoxed(text) : NumberUtils.parseDoubleOrNull(text);
    }

    /**
     * Each row that is asked for must hold a valid value; a skipped part is not checked.
     */
    @Override
    public boolean validate(boolean skipPrice, boolean skipQuantity, boolean skipTif, boolean ignoreRef) {
        for (OrderParamItem item : this) {
            if ((skipPrice && (item == limitPriceItem || item == trailStopItem)) || (skipQuantity && item == quantityItem)) {
                continue;
            }
            if (item.isActive() && !item.isValidValue(item.getRawValue())) {
                return false;
            }
        }
        if (!skipTif && getOrderTypeDescriptor() == null) {
            return false;
        }
        return ignoreRef || getOrderTypeItem() != null;
    }

    @Override
    public JSONObject toOrderJson(OrderRulesType type, boolean explicit) {
        OrderTypeSpec spec = getOrderTypeItem();
        TimeInForce tif = getOrderTypeDescriptor();
        Double quantity = getQuantity();
        return OrderPresets.buildSecondaryRulesRequest(ruleSet, type, false,
                getControlType() == ControlType.AMOUNT ? null : quantity,
                getControlType() == ControlType.AMOUNT ? amount : null,
                null,
                spec != null ? spec.getOrderType().getCode() : OrderTypeToken.LIMIT.getCode(),
                explicit ? getLimitPrice() : null, explicit ? getStopPrice() : null,
                null, null, null, tif != null ? tif.getCode() : null, null, null, null, null, null);
    }

    @Override
    public OrderDataParcelable createParcelable(OrderDataParcelable.ParcelableContext context) {
        OrderDataParcelable parcelable = new OrderDataParcelable(context);
        Account account = getAccountModel();
        OrderTypeSpec spec = getOrderTypeItem();
        TimeInForce tif = getOrderTypeDescriptor();
        Double quantity = getQuantity();
        Double limit = getLimitPrice();
        parcelable.setAccountId(account != null ? account.getAccountId() : null)
                .setSide(side != '\0' ? String.valueOf(side) : null)
                .setQuantity(quantity != null ? OrderRulesResponse.formatPlain(quantity) : null)
                .setCashAmount(amount != null ? OrderRulesResponse.formatPlain(amount) : null)
                .setUseAmount(getControlType() == ControlType.AMOUNT)
                .setOrderType(spec != null ? spec.getOrderType().getCode() : null)
                .setLimitPrice(limit != null ? OrderRulesResponse.formatPlain(limit) : null)
                .setTif(tif != null ? tif.getCode() : null);
        OrderData order = getOrder();
        // no row sets trading outside regular hours: a loaded order keeps its own setting
        parcelable.setOutsideRth(String.valueOf(order != null && Boolean.TRUE.equals(order.outsideRth())));
        Object orderId = order != null ? order.getOrderId() : null;
        if (orderId instanceof Number) {
            parcelable.setOrderId(((Number) orderId).longValue());
        }
        return parcelable;
    }

    /**
     * Puts a saved ticket back into the rows: account, side, order type, quantity, amount, price.
     */
    @Override
    public void setOrderWithoutType(OrderDataParcelable saved) {
        if (saved == null) {
            return;
        }
        if (StringUtils.isNotEmpty(saved.getSide())) {
            setSide(saved.getSide().charAt(0));
        }
        if (StringUtils.isNotEmpty(saved.getOrderType())) {
            orderTypeSpec = new OrderTypeSpec(saved.getOrderType());
        }
        Double quantity = NumberUtils.parseDoubleOrNull(saved.getQuantity());
        if (quantity != null && quantityItem != null) {
            quantityItem.setValue(quantity);
        }
        Double cash = NumberUtils.parseDoubleOrNull(saved.getCashQuantity());
        if (cash != null) {
            amount = cash;
            if (CommonUtils2.valueOrDefaultBoolean(saved.isCashQuantity(), false)) {
                setControlType(ControlType.AMOUNT);
            }
        }
        Double limit = NumberUtils.parseDoubleOrNull(saved.getLimitPrice());
        if (limit != null && limitPriceItem != null) {
            limitPriceItem.setValue(limit);
        }
        refreshControls();
    }

    /**
     * The buy and sell styles of the slider: the track drawables, and colours from the theme's buy
     * and sell tints.
     */
    @Override
    public int getBuyIconRes() {
        return atws.app.R.drawable.btn_impact_order_buy;
    }

    @Override
    public int getSellIconRes() {
        return atws.app.R.drawable.btn_impact_order_sell;
    }

    @Override
    public int getBuyTintRes() {
        return themeColor(atws.app.R.attr.buy_button_tint);
    }

    @Override
    public int getSellTintRes() {
        return themeColor(atws.app.R.attr.sell_button_tint);
    }

    @Override
    public int getBuyThumbRes() {
        return themeColor(atws.app.R.attr.buy_button_text);
    }

    @Override
    public int getSellThumbRes() {
        return themeColor(atws.app.R.attr.sell_button_text);
    }

    @Override
    public int getBuyBackgroundRes() {
        return getBuyTintRes();
    }

    @Override
    public int getSellBackgroundRes() {
        return getSellTintRes();
    }

    private int themeColor(int attr) {
        return BaseUIUtil.getColorFromAttr(host.getActivity(), attr);
    }
}
