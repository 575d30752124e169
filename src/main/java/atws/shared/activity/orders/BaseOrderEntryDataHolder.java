/*
 * Holds the rows of an order ticket as a list of OrderParamItem and ties them to the current
 * order, its order rules and the buy/sell side. The constructor finds the scroll view, the
 * attached-order panel and the conditions panel in the host view, and builds their controllers
 * only when the feature is on and the view exists. Bulk steps such as reset, editing, submit,
 * applying rules, revalidation and redraw walk the rows in list order. Subclasses supply
 * validation, JSON building, side styling resources and the parcelable round trip. A stage value
 * starts at 1, becomes 2 in startEditing and 3 in startSubmit.
 */
package atws.shared.activity.orders;

import resources.StringResources;

import app.resources.StringIds;
import app.resources.ViewIds;

import app.contracts.SecurityType;
import app.impact.OrderFactory;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import account.Account;

import atws.shared.orders.OrderStatus;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.Notifier;

import control.AllowedFeatures;
import control.PriceRule;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import messages.InvalidDataException;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderDestination;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;
import orders.TimeInForce;

import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

public abstract class BaseOrderEntryDataHolder extends ArrayList<OrderParamItem> implements Notifier {

    /**
     * Which quantity control the user edited last; stored in the shared view model by
     * setControlType, and set back to NOT_MODIFIED by resetControls.
     */
    public enum ControlType {
        AMOUNT, QUANTITY, ESTIMATED, NOT_MODIFIED,
    }

    /**
     * Mode of the order type drop-down; ibAlgo() is true for both IbAlgo values, and
     * isAlgoMarket() only for IbAlgoModeMarket.
     */
    public enum OrderTypeDropDownMode {
        BasicMode, IbAlgoModeLimit, IbAlgoModeMarket;

        public boolean basic() {
            return this == BasicMode;
        }

        public boolean ibAlgo() {
            return this == IbAlgoModeLimit || this == IbAlgoModeMarket;
        }

        public boolean isAlgoMarket() {
            return this == IbAlgoModeMarket;
        }
    }

    /**
     * Order types keyed by fixed integer codes that do not follow declaration order (ADAPTIVE is
     * 18 and RELATIVE is 19, declared before TRAIL_LIMIT at 6). AUX_PRICE, QUANTITY, CASH_QTY and
     * AMOUNT share one label resource, and NO_TYPE and NONE_TYPE share an empty label, so only the
     * code tells these apart.
     */
    public static final LabeledInt NO_TYPE = new LabeledInt(0, "");
    public static final LabeledInt MARKET_TYPE = new LabeledInt(1, StringResources.getString(StringIds.Ff));
    public static final LabeledInt LIMIT_TYPE = new LabeledInt(2, StringResources.getString(StringIds.Rl));
    public static final LabeledInt STOP_TYPE = new LabeledInt(3, StringResources.getString(StringIds.F6));
    public static final LabeledInt STOP_LIMIT_TYPE = new LabeledInt(4, StringResources.getString(StringIds.Vq));
    public static final LabeledInt TRAIL_TYPE = new LabeledInt(5, StringResources.getString(StringIds.fp));
    public static final LabeledInt ADAPTIVE_TYPE = new LabeledInt(18, StringResources.getString(StringIds.hr));
    public static final LabeledInt RELATIVE_TYPE = new LabeledInt(19, StringResources.getString(StringIds.pl));
    public static final LabeledInt TRAIL_LIMIT_TYPE = new LabeledInt(6, StringResources.getString(StringIds.wm));
    public static final LabeledInt TRAIL_STOP_TYPE = new LabeledInt(7, StringResources.getString(StringIds.xm));
    public static final LabeledInt AUX_PRICE_TYPE = new LabeledInt(8, StringResources.getString(StringIds.eq));

    public static final LabeledInt QUANTITY_TYPE = new LabeledInt(21, StringResources.getString(StringIds.eq));
    public static final LabeledInt ALGO_TYPE = new LabeledInt(20, StringResources.getString(StringIds.Fg));

    public static final LabeledInt BRACKET_TYPE = new LabeledInt(9, StringResources.getString(StringIds.El));
    public static final LabeledInt PEG_TYPE = new LabeledInt(10, StringResources.getString(StringIds.dp));
    public static final LabeledInt PEG_STOP_TYPE = new LabeledInt(11, StringResources.getString(StringIds.ep));
    public static final LabeledInt PEG_BENCH_TYPE = new LabeledInt(12, StringResources.getString(StringIds.cp));
    public static final LabeledInt VOLATILITY_TYPE = new LabeledInt(13, StringResources.getString(StringIds.Kf));
    public static final LabeledInt CASH_QTY_TYPE = new LabeledInt(14, StringResources.getString(StringIds.eq));
    public static final LabeledInt AMOUNT_TYPE = new LabeledInt(15, StringResources.getString(StringIds.eq));
    public static final LabeledInt CONDITIONAL_TYPE = new LabeledInt(16, StringResources.getString(StringIds.Nj));
    public static final LabeledInt NONE_TYPE = new LabeledInt(17, "");

    public static final String ORDER_TYPE_TITLE = StringResources.getString(StringIds.m5);
    /**
     * Static, so one value is shared by every holder; scheduleVisibilityCheck uses it as its post
     * delay, and at 0 nothing is logged.
     */
    public static long visibilityDelayMs = 0;
    public boolean visible;
    public SecurityType account;
    /**
     * 1 on creation, 2 after startEditing, 3 after startSubmit.
     */
    public int stage = 1;
    public OrderTypeDropDownMode dropDownMode = OrderTypeDropDownMode.BasicMode;
    /**
     * Set by applyOrderRules and not cleared in this class; isEditLocked treats false as locked.
     */
    public boolean rulesLoaded;
    public BaseOrderEditFragment orderFragment;
    public boolean submitting;
    public char side;
    /**
     * Replaced by setOrder; most checks read it through getOrder() so that a subclass override of
     * getOrder is honoured.
     */
    public OrderData order;
    public PriceRule ruleSet;
    public OrderRulesResponse orderRules;
    public final NestedScrollView scrollView;
    public final OrderEntryViewModel controlModel;
    public final OrderEntryView host;
    public final OneCancelsAnotherController attachedPanel;
    public final View conditionsView;
    public final OrderConditionsController conditionsController;
    public final View panelView;

    /**
     * controlModel and account are set before the panels are built, so the panel controllers can
     * use them from their constructors. When conditions are enabled and the view exists, the host
     * must also be an OrderEntryDelegate with a fragment, or the cast or requireNonNull throws.
     */
    public BaseOrderEntryDataHolder(OrderEntryView host) {
        this.host = host;
        controlModel = OrderEntryViewModel.obtain(host.getActivity());

        scrollView = (NestedScrollView) host.findViewById(ViewIds.af);

        updateAccount(host.getRecord());

        panelView = host.findViewById(ViewIds.Qe);
        // attachedPanel stays null when attached orders are not supported or the layout has no
        // such panel; setFragment checks for this.
        attachedPanel = (!AllowedFeatures.supportsAttachedOrders() || panelView == null) ? null : new OneCancelsAnotherController(panelView, host, this);
        conditionsView = host.findViewById(ViewIds.wf);
        if (AllowedFeatures.orderConditions.isEnabled(true) && conditionsView != null) {
            // The conditions controller needs the activity as a FragmentActivity for the base
            // currency model, plus the fragment's view lifecycle owner.
            conditionsController = new OrderConditionsController(conditionsView, host, this, OrderConditionsController.DisplayMode.ORDER_ENTRY,
                    BaseCurrencyViewModel.getBaseCurrencyModel((FragmentActivity) host.getActivity()),
                    Objects.requireNonNull(((OrderEntryDelegate) host).getFragment()).getViewLifecycleOwner());
        } else {
            conditionsController = null;
        }
    }

    /**
     * A token is returned as it is and a spec yields its own token; any other value is turned into
     * a string and looked up with OrderTypeToken.fromCode, null included.
     */
    public static OrderTypeToken toOrderTypeToken(Object orderType) {
        if (orderType instanceof OrderTypeToken)
            return (OrderTypeToken) orderType;
        else if (orderType instanceof OrderTypeSpec)
            return ((OrderTypeSpec) orderType).getOrderType();
        else
            return OrderTypeToken.fromCode(StringUtils.asString(orderType));
    }

    public abstract JSONObject toOrderJson(OrderRulesType lpn, boolean isSmart);

    public abstract Double parseNumber(String string);

    public abstract boolean validate(boolean skipPrice, boolean skipQuantity, boolean skipTif, boolean ignoreRef);

    public abstract void refreshControls();

    public abstract OrderEntryView getHost2();

    public abstract Double getStopPrice();

    public abstract int getSellIconRes();

    public abstract int getBuyIconRes();

    public abstract int getSellTintRes();

    public abstract int getBuyTintRes();

    public abstract int getSellThumbRes();

    public abstract int getBuyThumbRes();

    public abstract int getSellBackgroundRes();

    public abstract int getBuyBackgroundRes();

    public abstract TimeInForce getOrderTypeDescriptor();

    public abstract OrderTypeSpec getOrderTypeItem();

    public abstract Account getAccountModel();

    public abstract boolean supportsMultiLeg();

    /**
     * Puts a ticket saved as a parcelable (screen state, duplicated order) back into the rows.
     */
    public abstract void setOrderWithoutType(OrderDataParcelable order);

    /**
     * Gives UNKNOWN rather than null when no order type is chosen.
     */
    public OrderTypeToken getOrderType() {
        OrderTypeSpec spec = getOrderTypeItem();
        return spec != null ? spec.getOrderType() : OrderTypeToken.UNKNOWN;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public boolean isReadyToSubmit() {
        return getHost2().isSubmitEnabled();
    }

    public boolean isTifSupported() {
        return OrderUtils.isForecastEnabled(getHost2().getContractDetails());
    }

    /**
     * Rows are deactivated and reset first, then the last-edited quantity control is cleared.
     */
    public void resetControls() {
        resetParameters();
        setControlType(ControlType.NOT_MODIFIED);
    }

    /**
     * Reached from setOrder whenever the new order is a RulesOrderData; the base reaction is to
     * cancel through the host.
     */
    public void onBracketOrder(OrderData.RulesOrderData order) {
        getHost2().onCancel();
    }

    public OneCancelsAnotherController getAttachedPanel() {
        return attachedPanel;
    }

    /**
     * True only for a submitted order that is no longer active.
     */
    public boolean isReadOnly() {
        return hasValidOrder() && isOrderNotActive();
    }

    public OrderConditionsController getConditionsController() {
        return conditionsController;
    }

    public boolean isSubmitting() {
        return submitting;
    }

    /** The order rules the entry works under. */
    public OrderRulesResponse getOrderContext() {
        return orderRules;
    }

    /** Without rules any TIF is allowed; with them, a chosen TIF must be among the rules' TIFs. */
    public boolean isTifValueAllowed(OrderRulesResponse rules, OrderDestination tif) {
        // A null TIF list allows every TIF, but an empty list rejects every non-null TIF.
        List tifs = rules != null ? rules.getTifs() : null;
        return tif == null || tifs == null || tifs.contains(tif);
    }

    /** A TIF can be submitted when one is chosen, it is allowed and it admits the order type. */
    public boolean isTifValidForSubmit(OrderRulesResponse rules, OrderDestination tif) {
        // Example: a TIF that the rules list still fails here when its own order types do not
        // admit the current getOrderType().
        return tif != null && isTifValueAllowed(rules, tif) && RegularTifOrderParam.isTifAllowed(tif.getOrderTypes(), getOrderType());
    }

    /**
     * A missing or empty id counts as not active, and so does an id equal to the INACTIVE status
     * id.
     */
    public boolean isActiveOrder() {
        String orderId = getOrderIdText();
        return StringUtils.isNotEmpty(orderId) && !StringUtils.areEqual(OrderStatus.INACTIVE.getId(), orderId);
    }

    public String getOrderIdText() {
        OrderData order = getOrder();
        if (order == null) {
            return null;
        }

        Object orderId = order.getOrderId();
        return orderId != null ? orderId.toString() : null;
    }

    public OrderTypeDropDownMode getDropDownMode() {
        return dropDownMode;
    }

    public boolean isPreviewable() {
        return isTifSupported() && getHost2().isPreviewSupported();
    }

    public void setDropDownMode(OrderTypeDropDownMode mode) {
        dropDownMode = mode;
    }

    /**
     * Sets the mode; with notifyFields the drop-down fields are told of it, with revalidate every
     * field checks its value again.
     */
    public void setDropDownMode(OrderTypeDropDownMode mode, boolean notifyFields, boolean revalidate) {
        // The mode is stored before the spinners are told, so a spinner that reads getDropDownMode
        // already sees the new value.
        setDropDownMode(mode);
        if (notifyFields) {
            for (OrderParamItem item : this) {
                if (item instanceof OrderParamItemSpinner) {
                    ((OrderParamItemSpinner) item).onDropDownModeChanged(mode);
                }
            }
        }
        if (revalidate) {
            notifyParametersChanged();
        }
    }

    /**
     * Returns the current order's orderRef, or null without an order; isPriceDefined treats a
     * non-empty result as a defined price.
     */
    public String getHost() {
        OrderData oData = getOrder();
        return oData != null ? oData.orderRef() : null;
    }

    public void postRunnable(Runnable rn) {
        postDelayed(rn, 0);
    }

    /**
     * When the scroll view has no handler (as when it is not attached to a window), the runnable
     * runs at once on the calling thread and the delay is ignored.
     */
    public void postDelayed(Runnable rn, final long delayMs) {
        Handler handler = scrollView.getHandler();
        if (handler != null) {
            handler.postDelayed(rn, delayMs);
        } else {
            rn.run();
        }
    }

    public boolean isOrderValid() {
        return getOrder() != null && getOrder().isFormValid();
    }

    public PriceRule getRuleSet() {
        return ruleSet;
    }

    public void scheduleVisibilityCheck() {
        if (visibilityDelayMs != 0) {
            CommonUtils2.LogInfo("OrderEntryDataHolder.checkVisibility() is posted with " + visibilityDelayMs + "ms delay.");
        }
        // invalidateParameters runs through postDelayed, so with a handler it runs after the
        // current call has returned.
        postDelayed(() -> invalidateParameters(), visibilityDelayMs);
    }

    /**
     * Swaps oldParam for newParam in the row list. Rules go onto the new row first, so its
     * isValidValue check already uses them; then the old raw value is carried over only if the new
     * row accepts it. With a null oldParam the new row gets the rules but is not added to the
     * list.
     */
    public void restorePriceParameter(OrderParamItem oldParam, OrderParamItem newParam, boolean isForecast, PrefixedLogger2 lg) {
        OrderRulesResponse orderRules = getOrderRules();
        if (orderRules != null) {
            newParam.setOrderRules(orderRules);
        }

        if (oldParam == null) {
            return;
        }

        Object prevValue = oldParam.getRawValue();
        if (newParam.isValidValue(prevValue)) {
            newParam.setValue(prevValue);
            if (lg.isDebugEnabled()) {
                lg.debug(String.format("Price Parameter has been recreated, restored value=%s", prevValue));
            }
        } else if (prevValue != null) {
            lg.warning(String.format("Price Parameter%s has been recreated, restored value=%s is not valid.", isForecast ? "(Forecast)" : "", prevValue));
        }

        // remove then add, so the new row ends up at the end of the list, not at the old row's
        // position.
        remove(oldParam);
        add(newParam);
    }

    public void resetParameters() {
        for (OrderParamItem param : this) {
            param.setActive(false);
            param.onReset();
        }
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Short-circuits over four checks in order: the forced-parameters feature, isUnknownAccount, a
     * non-empty account id on the host record, and rules with a rounded price.
     */
    public boolean hasPendingChanges2() {
        return AllowedFeatures.forceOrderParams() ||
                isUnknownAccount() ||
                hasAccountId() ||
                OrderRulesResponse.hasRoundedPrice(getOrderRules());
    }

    /** Set type (Amount/Qty) that was set last. */
    public void setControlType(ControlType type) {
        if (type != null) {
            controlModel.setLastModifiedQuantityControl(type);
        }
    }

    /** Subclasses can change displayed parameter text through this method. */
    public CharSequence formatParameterText(OrderParamItem param, CharSequence obj) {
        return obj;
    }


    /**
     * Marks the holder as submitting, enables every row and closes its dialog, re-applies the
     * current order and moves to stage 3. getOrder() is an OrderData, so the concrete
     * setOrderWithoutType overload runs, not the parcelable one. That overload goes through
     * setOrderInternal to setOrder, so onBracketOrder fires again for a RulesOrderData.
     */
    public void startSubmit() {
        submitting = true;
        for (OrderParamItem p : this) {
            p.setEnabled2(true);
            p.hideDialog();
        }
        setOrderWithoutType(getOrder());
        setStage(3);
    }

    /**
     * Reads the field directly, not getOrder(); null when there is no order or it has no selected
     * ids.
     */
    public List<?> getOrderList() {
        OrderData oData = order;
        return oData == null || oData.getSelectedIds() == null ? null : (List<?>) oData.getSelectedIds();
    }

    /**
     * Assigns stage directly, so a subclass override of setStage is not called here.
     */
    public void startEditing() {
        for (OrderParamItem param : this) {
            param.setPendingFlag(true);
        }
        stage = 2;
    }

    /**
     * Only rows that are showing a dialog are checked; those whose raw value fails their own
     * isValidValue are returned in list order.
     */
    public final List<OrderParamItem> getInvalidParameters() {
        List<OrderParamItem> result = new ArrayList<>();
        for (OrderParamItem param : this) {
            if (param.isShowingDialog() && !param.isValidValue(param.getRawValue())) {
                result.add(param);
            }
        }

        return result;
    }

    /**
     * Only 'B' selects the buy resources; any other side, including the unset char default, gets
     * the sell ones.
     */
    public void applySliderStyle(TwsSlider slider) {
        boolean isBuy = 'B' == side;
        int trackIcon = isBuy ? getBuyIconRes() : getSellIconRes();
        slider.setTrackDrawable(AppCompatResources.getDrawable(slider.getContext(), trackIcon));
        // PaintDrawable takes this int as a colour value.
        slider.setThumbDrawable(new PaintDrawable(isBuy ? getBuyBackgroundRes() : getSellBackgroundRes()));
        slider.setArrowColor(isBuy ? getBuyTintRes() : getSellTintRes());
        slider.setSecondaryColor(isBuy ? getBuyThumbRes() : getSellThumbRes());
    }

    /**
     * updateAccount only fills account when it is null or has an unknown code, so a known security
     * type is kept.
     */
    public final SecurityType refreshAccount() {
        updateAccount(getHost2().getRecord());
        return account;
    }

    public ControlType getControlType() {
        return controlModel.getLastModifiedQuantityLive().getValue();
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;

        BaseUIUtil.setVisibleOrGone(scrollView, isVisible);
    }

    public void setFragment(Fragment detailFragment) {
        if (null != attachedPanel) {
            attachedPanel.registerResultListener(detailFragment);
        }
    }

    public abstract OrderDataParcelable createParcelable(OrderDataParcelable.ParcelableContext context);

    public void setSide(char side) {
        this.side = side;
    }

    /**
     * The user switched the side: the rows are redrawn for it.
     */
    public void setSideChar(char side) {
        setSide(side);
        refreshControls();
    }

    /**
     * The ticket screen this holder works for; attached orders report their results to it.
     */
    public void setOrderFragment(BaseOrderEditFragment fragment) {
        orderFragment = fragment;
        setFragment(fragment);
    }

    /**
     * The security type of the traded contract.
     */
    public SecurityType getSecurityType() {
        return account;
    }

    /**
     * The order changed on the server: the rows are redrawn and checked again.
     */
    public void refreshState() {
        refreshControls();
        notifyParametersChanged();
    }

    /**
     * The screen goes away: open row dialogs are closed and the rows dropped.
     */
    public void destroy() {
        // Dialogs are hidden while the rows are still in the list, because clear() drops this
        // holder's references to them.
        for (OrderParamItem param : this) {
            param.m_hideDialog();
        }
        clear();
        orderFragment = null;
    }

    public char getActionCode() {
        return side;
    }

    public boolean hasOrders() {
        return !CommonUtils2.isCollectionEmpty(getOrderList());
    }

    public void setControlsEnabled(boolean enabled) {
        controlModel.setCashQuantityMode(enabled);
    }

    /**
     * False when the order list is null or empty, even for an empty ids list; otherwise every id's
     * getId() must be in the list. Example: ids [A] with list [A, B] gives true, and with an empty
     * list gives false.
     */
    public boolean containsAllIds(List<AlertFieldIds.AlertFieldType> ids) {
        List<?> orderList = getOrderList();
        if (!CommonUtils2.isCollectionEmpty(orderList)) {
            for (AlertFieldIds.AlertFieldType id : ids) {
                if (!orderList.contains(id.getId()))
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * A null record leads to SecurityType.fromCode(null).
     */
    public final void updateAccount(Record reqParams) {
        if (account == null || SecurityType.isUnknownCode(account.getCode())) {
            account = SecurityType.fromCode(reqParams != null ? reqParams.getSecType() : null);
        }
    }

    public boolean validateDefault() {
        return validate(false, false, false, false);
    }

    /**
     * True whenever SecurityType.isTradingReady() holds, whatever the account; otherwise true only
     * for a crypto account.
     */
    public boolean isUnknownAccount() {
        if (SecurityType.isTradingReady()) {
            return true;
        }
        return SecurityType.isCrypto(account);
    }

    public final boolean hasAccountId() {
        // Requires a non-null record from the host, unlike updateAccount, which accepts null.
        return StringUtils.isNotEmpty(getHost2().getRecord().getAccountId());
    }

    public boolean hasValidOrder() {
        return getOrder() != null && getOrder().isSubmitted();
    }

    public boolean isRulesSupported() {
        OrderRulesResponse orderRules = getOrderRules();
        return orderRules != null && orderRules.isSupported();
    }

    public boolean isReplaceable() {
        return order != null && order.isReplaceable();
    }

    /**
     * Empty hook for subclasses.
     */
    public void onAccountChanged(boolean fromUserInteraction) {
    }

    public boolean isSimulatedOrder() {
        return getHost2().isSimulated();
    }

    public void notifyParametersChanged() {
        for (OrderParamItem item : this) {
            item.updateValidity();
        }
    }

    public boolean isOrderNotActive() {
        return getOrder() != null && !getOrder().isActive();
    }

    /**
     * Uses keepTif false and no rules type.
     */
    public void setOrderWithoutType(OrderData order) {
        setOrderInternal(order, false, null);
    }

    public boolean isEditLocked() {
        // Locked if any of these holds: no multi-leg support, a submit in progress, rules not
        // loaded, no order, or an order that is not submitted.
        return !supportsMultiLeg() || isSubmitting() || !isRulesLoaded() || getOrder() == null || !getOrder().isSubmitted();
    }

    /**
     * Only stores the order; orderList, keepTif and type are not used in this class. The field is
     * set before onBracketOrder runs, so getOrder() already returns the new order there.
     */
    public void setOrder(OrderData orderx, List<?> orderList, boolean keepTif, OrderRulesType type) {
        this.order = orderx;
        if (orderx instanceof OrderData.RulesOrderData) {
            onBracketOrder((OrderData.RulesOrderData) orderx);
        }
    }

    public boolean isPriceDefined() {
        // A null isPriceSet() counts as false.
        return StringUtils.isNotEmpty(getHost())
                || CommonUtils2.valueOrDefaultBoolean(getHost2().isPriceSet(), false);
    }

    public boolean isMultiLeg() {
        return getHost2().isMultiLeg();
    }

    public void setOrderInternal(OrderData order, boolean keepTif, OrderRulesType type) {
        setOrder(order, this, keepTif, type);
    }

    /**
     * Reads the cash quantity flag that setControlsEnabled writes.
     */
    public boolean isOrderEditable() {
        return controlModel.isCashQuantityMode();
    }

    public boolean isCustomPrice() {
        return getHost2().isCustomPrice();
    }

    /**
     * orderRules must be non-null, since getPriceRules is called on it. Rows receive the rules
     * before rulesLoaded and ruleSet are set.
     */
    public void applyOrderRules(OrderRulesResponse orderRules, char buySellSide) {
        this.side = buySellSide;
        this.orderRules = orderRules;
        for (OrderParamItem item : this) {
            item.setOrderRules(orderRules);
        }
        rulesLoaded = true;
        ruleSet = orderRules.getPriceRules();
    }

    public boolean supportsAlgoOrders() {
        return false;
    }

    public void setOrderNoType(OrderData order) {
        setOrder(order, this, false, null);
    }

    public boolean isAllowedSide() {
        return TradeAction.fromCode(getActionCode()).isExpiryType();
    }

    public boolean isEditableNow() {
        return getOrder() != null && getOrder().needsReview();
    }

    /**
     * Empty hook for subclasses.
     */
    public void onOrderStatusChanged(boolean transparentChange) {
    }

    public boolean isRulesLoaded() {
        return rulesLoaded;
    }

    /**
     * Collects both problems before throwing: a none order type and a missing destination each add
     * an ITEM_PREFIX message, with appendSeparator called before the second one. Nothing is thrown
     * when neither applies.
     */
    public void validateOrderType(OrderTypeSpec orderType, OrderDestination dest) throws InvalidDataException {
        StringBuilder result = new StringBuilder();

        if (OrderTypeSpec.isNoneType(orderType)) {
            result.append(OrderFactory.ITEM_PREFIX).append(" ").append(StringResources.getString(StringIds.Pj));
        }

        if (dest == null) {
            BaseUIUtil.appendSeparator(result, ", ");

            result.append(OrderFactory.ITEM_PREFIX).append(" ").append(StringResources.getString(StringIds.eq));
        }

        if (result.length() > 0) {
            throw new InvalidDataException(result.toString());
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public String getDescriptionText() {
        return buildDescription().toString();
    }

    /**
     * Every row recomputes itself, then the scroll view is invalidated to redraw.
     */
    public final void invalidateParameters() {
        for (OrderParamItem param : this) {
            param.onUpdate();
        }
        getScrollView().invalidate();
    }

    /**
     * Empty when no row is invalid. With one invalid row, its label text is used; when the label
     * is empty, the picker text goes through formatParameterText into the n5 format, and a row
     * without a picker gives an empty result. With two or more, ORDER_TYPE_TITLE and a newline
     * come first, then each picker text on its own line, skipping rows without a picker.
     */
    public StringBuilder buildDescription() {
        StringBuilder ret = new StringBuilder();
        List<OrderParamItem> invalidParams = getInvalidParameters();
        if (!invalidParams.isEmpty()) {
            int invalidParmsAmount = invalidParams.size();
            if (invalidParmsAmount == 1) {
                OrderParamItem param = invalidParams.get(0);
                OrderFieldViews.FieldTextView picker = param.getPicker();
                if (picker != null) {
                    String labelText = param.getLabelText();
                    if (StringUtils.isEmpty(labelText)) {
                        CharSequence value = picker.getText();
                        ret.append(StringResources.formatString(StringIds.n5, formatParameterText(param, value)));
                    } else {
                        ret.append(labelText);
                    }
                }
            } else if (invalidParmsAmount > 1) { // more than one warning
                ret.append(ORDER_TYPE_TITLE).append("\n");

                StringBuilder build = new StringBuilder();
                for (OrderParamItem param : invalidParams) {
                    OrderFieldViews.FieldTextView picker = param.getPicker();
                    if (picker != null) {
                        BaseUIUtil.appendSeparator(build, "\n");
                        build.append(formatParameterText(param, picker.getText()));
                    }
                }
                ret.append(build);
            }
        }
        return ret;
    }

    public OrderData getOrder() {
        return order;
    }

    public OrderTypeToken getOrderTypeToken() {
        OrderData orderData = getOrder();
        // null when there is no order or the order is not active.
        return orderData != null && !isOrderNotActive() ? toOrderTypeToken(orderData.orderType()) : null;
    }

    public OrderPresets getRulesBundle() {
        return orderRules != null ? orderRules.getPresets() : null;
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }
}
