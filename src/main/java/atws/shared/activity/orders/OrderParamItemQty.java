/*
 * Quantity editor for the order-entry screen, built on a price editor field and driven by the
 * order rules, account and security type held by an OrderEntryDataHolder. setOrderRules is the
 * main entry point: it sets the step increment, format key, unit label, hint and input type, then
 * tells the holder the rules are loaded. Values arrive through applyRecord, applyValue and
 * onEstimateChanged, and all of them end in setQty, which also refreshes the hint. createDialog
 * builds the wheel editor and stores it in wheelDialog, sheetListener then drives it, and onReset
 * drops it.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.contracts.SecurityType;

import app.nav.AppFacade;

import app.logging.StringUtils;

import app.resources.StringIds;

import app.wheel.PriceEditorField;
import app.wheel.QuantityWheelEditorDialog;
import app.wheel.WheelEditorDialog;

import app.xml.tags.AlertFieldIds;

import account.Account;

import atws.shared.orders.OrderStatus;
import atws.shared.ui.TwsDisclaimerBottomSheet;
import atws.shared.ui.component.CashQtyPanel;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Record;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;
import orders.PositionDataHolder;

import resources.StringResources;

import utils.CommonUtils2;

public abstract class OrderParamItemQty extends PriceEditorField {
  public static final String DEFAULT_LABEL = StringResources.getString(StringIds.Rl);
  public final TextView hintView;
  /**
   * Set from the rules in setOrderRules and passed to the formatting template in formatValue.
   */
  public String priceFormatKey;
  /**
   * Set in updateUnit outside cash mode; when it is not blank it replaces the default label.
   */
  public String sizeFormatKey;
  /**
   * When true, flushBlink opens the editor once and then clears the flag.
   */
  public boolean blinkPending;
  /**
   * Filled by applyOrderNote with the note's account, or empty for a null note; getQtyMessage
   * returns it and the wheel shows it as selected text.
   */
  public String accountId;
  /**
   * Created in createDialog and nulled in onReset; the sheetListener callbacks dereference it, so
   * they rely on a dialog being open.
   */
  public QuantityWheelEditorDialog wheelDialog;
  public final OrderFormState formState;
  public final TextView cashHintView;
  public final View taxLotsButton;
  public final View disclaimerView;
  public final View detailsView;
  /**
   * Derived once in the constructor from the order record's security type, or UNKNOWN without a
   * record; cash mode means this is a crypto type.
   */
  public SecurityType currencyMode;
  /**
   * Written by computeEstimate; refreshIfNotEstimating skips its work while this is set.
   */
  public final AtomicBoolean hasEstimate = new AtomicBoolean(false);
  public final OrderActionCheck actionCheck;

  public OrderParamItemQty(OrderEntryDataHolder holder,
                    Activity activity,
                    ArrayList types,
                    View trigger,
                    int labelTv,
                    int editTv,
                    int unitTv,
                    int minusBtn,
                    int plusBtn,
                    int hintViewId,
                    OrderParamItem.OrderParamListener listener,
                    OrderFormState formState,
                    OrderActionCheck orderActionCheck) {
    super(holder.getEntryView() != null ? holder.getEntryView().getContainerView() : null, holder, activity, types, trigger, Integer.MAX_VALUE, labelTv, editTv, unitTv, minusBtn, plusBtn, listener);
    this.formState = formState;
    this.actionCheck = orderActionCheck;
    // An invalid id yields no hint view, so hintView may be null.
    hintView = StringUtils.isValidId(hintViewId) ? (TextView) trigger.findViewById(hintViewId) : null;
    disclaimerView = trigger.findViewById(ViewIds.P4);
    detailsView = trigger.findViewById(ViewIds.B0);
    final OrderEntryView entryView = getHolder() != null ? getHolder().getEntryView() : null;
    currencyMode = entryView != null && entryView.getOrderRecord() != null ? SecurityType.fromCode(entryView.getOrderRecord().getSecType()) : SecurityType.UNKNOWN;
    final boolean isCashMode = isCashMode();
    // Only cash mode looks up the cash hint view; otherwise cashHintView stays null and
    // updateCashView does nothing.
    cashHintView = isCashMode ? (TextView)trigger.findViewById(ViewIds.C0) : null;
    // The share hint view is shown outside cash mode and hidden in it.
    BaseUIUtil.setVisibleOrGoneAll(!isCashMode, hintView);
    taxLotsButton = trigger.findViewById(ViewIds.X6);
    if (taxLotsButton != null) {
      taxLotsButton.setOnClickListener(OrderParamItemQty::onTaxLotsClick);
    }
  }

  /**
   * True only outside cash mode, and only when isReadOnly2 holds or cash quantity mode is allowed;
   * the wheel receives it as the cash/shares switch flag.
   */
  private boolean isCashSwitchEnabled() {
    return ((isReadOnly2() || isCashQuantityModeAllowed()) && !isCashMode());
  }

  @Override
  public void applyRecord(Object record) {
    final OrderData orderData = (OrderData) record;
    Object qtyRecord = orderData.getPercentage();
    if (orderData.isConfirmed() != null) {
      getHolder().setStatus(orderData.isConfirmed());
    }
    setQty(qtyRecord instanceof Double ? (Double) qtyRecord : parseValue(qtyRecord != null ? qtyRecord.toString() : ""));
    // True when the field is not currently editable, when there is no limit price, or when the
    // preview symbol does not mark the order as pre-submitted; a pre-submitted order with a limit
    // price therefore locks an editable field.
    boolean editable = !isEditable() || orderData.getLimitPrice() == null || !OrderStatus.isPreSubmitted(orderData.getPreviewSymbol() != null ? orderData.getPreviewSymbol().toString() : null);
    setEditable(editable);
    refreshUnit();
  }

  @Override
  public void updateVisibility(boolean show) {
    super.updateVisibility(show);
    if (detailsView != null) {
      detailsView.setVisibility(show ? View.GONE : View.VISIBLE);
      if (!show && needsHighPrecision(getOrderRules())) {
        setSecondaryVisibility(true);
        if (!OrderUtils.isValidCashAmount(getQtyMessage()) && !isCashSwitchEnabled()) {
          setRowHidden(true);
        }
      }
    }
  }

  public View getTaxLotsButton() {
    return taxLotsButton;
  }

  /**
   * True when the rules report more than 6 price decimals; null rules or null decimals count as 0,
   * so 8 decimals gives true and 6 gives false.
   */
  public static boolean needsHighPrecision(OrderRulesResponse rules) {
    return CommonUtils2.valueOrDefaultInt(rules != null ? rules.getPriceDecimals() : null, 0) > 6;
  }

  @Override
  public void refreshControls() {
    super.refreshControls();
    updateEnabled();
  }

  /**
   * Starts from the base validity of the raw value. When rules are present, the value must also
   * fail each of the four rule predicates, and any one that holds makes it invalid. Without rules
   * only the base check applies.
   */
  private boolean passesOrderChecks() {
    final Double qty = (Double) getRawValue();
    boolean isValid = super.isValidPrice(qty);
    OrderRulesResponse rules = getOrderRules();
    if (isValid && rules != null) {
      OrderEntryDataHolder holder = getHolder();
      final OrderTypeSpec orderTypeSpec = holder != null ? holder.getOrderTypeItem() : null;
      final Account acc = holder != null ? holder.getAccountModel() : null;
      final String cashCurrency = holder != null ? holder.getAccountNumber() : null;
      isValid = !rules.isAdjustable(orderTypeSpec, qty) &&
          !rules.isOffScale(qty) &&
          !rules.isLimitRoundingRequired(acc, qty, currencyMode) &&
          !rules.isValidFor(cashCurrency, qty);
    }
    return isValid;
  }

  public BaseOrderEntryDataHolder.ControlType getControlType() {
    return BaseOrderEntryDataHolder.ControlType.QUANTITY;
  }

  @Override
  public int getMaxRange() {
    return ViewIds.rb;
  }

  /**
   * Returns an empty string for null. The field counts as focused when its edit text has focus or
   * when in cash mode, and the method falls back to Double.toString if the template throws
   * UnknownFormatConversionException.
   */
  public String formatValue(Double value) {
    if (value == null) {
      return "";
    }

    try {
      final View editTextView = getEditTextView();
      boolean hasFocus = editTextView != null && editTextView.hasFocus() || isCashMode();
      OrderRulesResponse rules = getOrderRules();

      String unit = "";
      if (rules != null) {
        unit = rules.getUnitName();
      }
      return OrderRulesResponse.formatWithTemplate(value, hasFocus, priceFormatKey, currencyMode, unit, isReadOnly2(), getHolder().getActionCode(), false, rules != null ? rules.getPriceFormatter() : null, rules != null && rules.hasMultiple());
    } catch (UnknownFormatConversionException e) {
      return value.toString();
    }

  }

  @Override
  public void applyValue(Object value) {
    applyDoubleValue((Double) value);
  }

  /**
   * The new value is applied only when both canEditQty and canEditWith allow it. Otherwise the
   * current value is re-applied and resetValue re-notifies and revalidates, so a rejected edit
   * leaves the old quantity in place.
   */
  public void applyDoubleValue(Double value) {
    OrderEntryDataHolder holder = getHolder();
    OrderTypeSpec orderTypeSpec = holder != null ? holder.getOrderTypeItem() : null;
    if (canEditQty() && canEditWith(orderTypeSpec)) {
      super.applyValue(value);
    } else {
      super.applyValue((Double) getValue());
      resetValue();
    }
  }

  /**
   * Callbacks from the cash/shares panel inside the wheel dialog; each one uses wheelDialog, which
   * is non-null only between createDialog and onReset.
   */
  public CashQtyPanel.QtyEditorListener sheetListener = new CashQtyPanel.QtyEditorListener() {
    // Increase and decrease act only when isReadOnly2 is false; both refresh the holder's order
    // state before the wheel is rebuilt.
    @Override
    public void onIncrease() {
      if (!isReadOnly2()) {
        getHolder().refreshOrderState();
        sendResult();
      }
    }

    @Override
    public void onDecrease() {
      if (!isReadOnly2()) {
        getHolder().refreshOrderState();
        sendResult();
      }
    }

    @Override
    public void onValueChanged(double value) {
      // The sheet is closed before the holder applies the chosen value.
      wheelDialog.dismiss();
      getHolder().applyWheelValue(value);
    }

    // Rebuilds the wheel editor after the cash/shares mode was switched.
    private void sendResult() {
      final Intent intent = new Intent();
      // The wheel is re-initialised from the current raw value, and the switch flag is recomputed
      // because the state it depends on may have changed.
      intent.putExtra("atws.activity.wheeleditor.init_info", configureWheel((Double) getRawValue()));
      final boolean isCashSwitchOn = isCashSwitchEnabled();
      intent.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", isCashSwitchOn);
      wheelDialog.reloadWithInfo(intent, accountId, isCashSwitchOn, currencyMode.isStockKind());
    }

    @Override
    public void dismiss() {
      wheelDialog.dismiss();
    }
  };

  /**
   * Gathers the order type, account, entry record security type, rules, whether the OCA controller
   * has staged orders, and whether the entry view has non-blank text, then leaves the decision to
   * OrderUtils.
   */
  public boolean isCashQuantityModeAllowed() {
    OrderEntryDataHolder holder = getHolder();
    final OrderTypeSpec orderTypeSpec = holder != null ? holder.getOrderTypeItem() : null;
    final Account account = holder != null ? holder.getAccountModel() : null;
    Record record = holder != null ? holder.getEntryView().getRecord() : null;
    final SecurityType securityType = record != null ? SecurityType.fromCode(record.getSecType()) : null;
    final OrderRulesResponse rules = getOrderRules();
    OneCancelsAnotherController oca = holder != null ? holder.ocaController : null;
    boolean hasText = holder != null && StringUtils.isNotBlank(holder.getEntryView().getText());
    return OrderUtils.isCashQuantityModeAllowed(orderTypeSpec, rules, account, securityType, oca != null && oca.hasStagedOrders(), hasText);
  }

  public boolean isCashMode() {
    return SecurityType.isCrypto(currencyMode);
  }

  @Override
  public boolean allowsNegative() {
    return false;
  }

  @Override
  public boolean allowsFraction() {
    return false;
  }

  /**
   * The rules' required multiple serves as the fraction-digit override; it is null without rules.
   */
  @Override
  public Integer getFractionDigitsOverride() {
    OrderRulesResponse rules = getOrderRules();
    return rules != null ? rules.getRequiredMultiple() : null;
  }

  /**
   * The extra digits are the rules' price decimals only when cash is blocked, and 0 otherwise;
   * null rules or null decimals also give 0.
   */
  @Override
  public int getExtraDigits() {
    if (!isCashBlocked()) {
      return 0;
    }

    OrderRulesResponse rules = getOrderRules();
    return CommonUtils2.valueOrDefaultInt(rules != null ? rules.getPriceDecimals() : null, 0);
  }

  /**
   * True when the shares switch is enabled and isReadOnly2 is false; it widens the extra digits
   * and allows decimal input.
   */
  public boolean isCashBlocked() {
    return isSharesSwitchEnabled() && !isReadOnly2();
  }

  /**
   * Never below minimum while isReadOnly2 holds. Otherwise true when the override is null or zero,
   * or smaller than the step; an override of 2 with a step of 5 gives true, and a null step counts
   * as 0.
   */
  @Override
  public boolean isBelowMinimum() {
    if (isReadOnly2()) {
      return false;
    }
    Integer fractionDigits = getFractionDigitsOverride();
    double minValue = getPriceStepValue() != null ? getPriceStepValue() : 0;
    return CommonUtils2.isNullOrZero(fractionDigits) || fractionDigits < minValue;

  }

  public boolean isSharesSwitchEnabled() {
    OrderEntryDataHolder holder = getHolder();
    final OrderTypeSpec orderTypeSpec = holder != null ? holder.getOrderTypeItem() : null;
    final Account account = holder != null ? holder.getAccountModel() : null;
    return OrderUtils.canPlaceOrder(getOrderRules(), account, orderTypeSpec, currencyMode);
  }

  /**
   * Uses the cash increment when isReadOnly2 holds and the share increment otherwise; a null or
   * zero increment falls back to 100, and nothing changes without rules.
   */
  private void setupIncrement() {
    OrderRulesResponse rules = getOrderRules();
    if (rules != null) {
      boolean isDollar = (getHolder() != null && isReadOnly2());
      Integer inc = isDollar ? rules.getCashQtyIncrement() : rules.getSizeIncrement();
      if (CommonUtils2.isNullOrZero(inc)) {
        inc = 100;
      }

      CommonUtils2.logDebug(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s",
          isDollar ? "Dollar QTY " : "Shares QTY", inc));

      setPriceStep(inc.doubleValue());
    }
  }

  @Override
  public int getLayoutId() {
    return AlertFieldIds.u3.getId();
  }

  /**
   * Skips both the validity and the hint refresh while hasEstimate is set.
   */
  public void refreshIfNotEstimating() {
    if (!hasEstimate.get()) {
      updateEnabled();
      updateHint();
    }
  }

  /**
   * Valid only with a holder, when isReadOnly2 is false or cash quantity mode is allowed, and when
   * passesOrderChecks holds.
   */
  private void updateEnabled() {
    applyValidity(getHolder() != null && (!isReadOnly2() || isCashQuantityModeAllowed()) && passesOrderChecks());
  }

  @Override
  public void setValue(Object qty) {
    setQty((Double) qty);
  }

  @Override
  public LabeledInt getDefaultType() {
    return BaseOrderEntryDataHolder.LIMIT_TYPE;
  }

  /**
   * A non-null estimate replaces the quantity as it is. Otherwise a null, zero or max raw value is
   * left untouched. In dollar mode the value is multiplied by the holder's multiplier (1 when
   * missing) and snapped to the cash increment; in share mode it is divided by it, floored unless
   * the shares switch is enabled, and snapped to the price step.
   */
  public void updateRoundedQty(boolean isDollar, Double estimate) {
    setupIncrement();
    Double qty = null;
    if (estimate != null) {
      setQty(estimate);
      refreshText2();
      return;
    }

    Double quantityValue = (Double) getRawValue();

    if (CommonUtils2.isNullOrZeroOrMax(quantityValue)) {
      return;
    }

    OrderEntryDataHolder holder = getHolder();
    Double multiplier = holder != null ? holder.getMultiplier() : null;
    if (CommonUtils2.isNullOrZeroOrMax(multiplier)) {
      multiplier = 1.0;
    }

    OrderRulesResponse rules = getOrderRules();

    Double limit;
    if (isDollar) {
      qty = quantityValue * multiplier;
      final Integer increment = rules != null ? rules.getCashQtyIncrement() : null;
      limit = increment != null ? Double.valueOf(increment.intValue()) : null;
    } else {
      if (isSharesSwitchEnabled()) {
        qty = quantityValue / multiplier;
      } else {
        qty = Math.floor(quantityValue / multiplier);
      }
      limit = getPriceStepValue();
    }
    // Snapping happens only above the limit, and in cash mode only for dollar quantities. For
    // example, 730 with a limit of 100 rounds to 7 steps, giving 700, and the result is never less
    // than one step.
    if ((!isCashMode() || isDollar) && limit != null && qty > limit) {
      qty = Math.max(Math.round(qty / limit) * limit, limit);
    }

    // In cash mode for share units the value keeps the rules' price decimals with HALF_DOWN, so
    // 1.23456 at 2 decimals gives 1.23. Every other case rounds to a whole number.
    final Double result = isCashMode() && !isDollar && rules != null ?
        BigDecimal.valueOf(qty).setScale(CommonUtils2.valueOrDefaultInt(rules.getPriceDecimals(), 0), RoundingMode.HALF_DOWN).doubleValue() :
        (double) Math.round(qty);

    setQty(result);
    refreshText2();
  }

  public void refreshUnit() {
    OrderEntryDataHolder holder = getHolder();
    if (isCashMode() && holder != null) {
      updateUnit(getOrderRules());
    }
  }

  public void refreshQty() {
    refreshUnit();
  }

  /**
   * Returns accountId when the holder is read-only or when isReadOnly2 is false, and empty
   * otherwise. Because && binds before ||, a null holder, where isReadOnly2 is false, still
   * returns accountId.
   */
  public final String getQtyMessage() {
    BaseOrderEntryDataHolder holder = getHolder();
    return (holder != null && holder.isReadOnly() || !isReadOnly2()) ? accountId : "";
  }

  /**
   * Needs both a holder and rules, otherwise null. Returns the rules' unit name when isReadOnly2
   * holds and the entry record's alias otherwise, which is null without a record.
   */
  public final String getQtyText() {
    String qtyText = null;
    OrderEntryDataHolder holder = getHolder();
    OrderRulesResponse rules = getOrderRules();
    if (holder != null && rules != null) {
      boolean isReadonly2 = isReadOnly2();
      Record record = holder.getEntryView().getRecord();
      if (isReadonly2) {
        qtyText = rules.getUnitName();
      } else {
        if (record != null) {
          qtyText = record.getAlias();
        }
      }
    }
    return qtyText;
  }

  /**
   * Hides the hint when there is no holder or the holder is detached. The hint is shown only
   * outside cash mode, for a known basic security type, a non-null, non-zero, non-max estimate and
   * a priced order type. computeEstimate runs only when the first two tests pass, so only then
   * does it update hasEstimate.
   */
  public void updateHint() {
    OrderEntryDataHolder holder = getHolder();
    if (holder == null || holder.isDetached()) {
      BaseUIUtil.setVisibleOrGoneAll(false, hintView);
      return;
    }

    if (!isCashMode() && SecurityType.isKnownBasic(holder.getSecurityType()) && !CommonUtils2.isNullOrZeroOrMax(computeEstimate()) && OrderTypeToken.isPricedType(holder.getOrderType())) {
      hintView.setVisibility(View.VISIBLE);
      hintView.setText(holder.buildHintText(getOrderRules(), true, true));
    } else {
      BaseUIUtil.setVisibleOrGoneAll(false, hintView);
    }
  }

  /**
   * Takes the quote price from the entry view's record and rules, and records in hasEstimate
   * whether that price is neither null, zero nor the maximum value.
   */
  public final Double computeEstimate() {
    OrderEntryDataHolder holder = getHolder();
    OrderEntryView entryView = holder != null ? holder.getEntryView() : null;
    Record record = entryView != null ? entryView.getRecord() : null;
    OrderRulesResponse rules = entryView != null ? entryView.getResponse() : null;
    Double estimate = OrderPriceCalculator.getQuotePrice(record, rules);
    hasEstimate.set(!CommonUtils2.isNullOrZeroOrMax(estimate));
    return estimate;
  }

  /**
   * Mirrors the holder's isOrderEditable; false without a holder.
   */
  public boolean isReadOnly2() {
    BaseOrderEntryDataHolder holder = getHolder();
    return holder != null && holder.isOrderEditable();
  }

  /**
   * With a holder, editing is allowed when isReadOnly2 is false, the order type is the none type,
   * or the type has a quantity trigger.
   */
  public boolean canEditWith(OrderTypeSpec orderTypeSpec) {
    return getHolder() != null && (!isReadOnly2() || OrderTypeSpec.isNoneType(orderTypeSpec) || orderTypeSpec.hasQuantityTrigger());
  }

  /**
   * With a holder, editing is allowed when isReadOnly2 is false, the account is managed, or it is
   * a margin account.
   */
  public final boolean canEditQty() {
    OrderEntryDataHolder holder = getHolder();
    Account account = holder != null ? holder.getAccountModel() : null;
    return holder != null && (!isReadOnly2() || Account.isManaged(account) || account.isMarginAccount());
  }

  /**
   * Drops the wheel dialog reference, runs any pending blink, and clears the selected tax lots.
   */
  @Override
  public void onReset() {
    wheelDialog = null;
    flushBlink();
    getHolder().clearSelectedLots();
  }

  /**
   * Clearing the flag after opening makes each requested blink happen only once.
   */
  public final void flushBlink() {
    if (blinkPending) {
      openEditor(activity, getDialogHelper().getAnchorView());
      blinkPending = false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getHolder().onScreenShown();
  }

  /**
   * Ignores invalid estimates, and estimates that arrive while the editor has focus, so typing is
   * not overwritten. Fraction-digit rounding is used only when the order is not editable. A valid
   * result is applied and made active unless the control type is NOT_MODIFIED, and then listeners
   * are notified.
   */
  public void onEstimateChanged(Double estimate) {
    OrderEntryDataHolder holder = getHolder();
    if (holder == null || !isValidPrice(estimate)) {
      return;
    }

    if (holder.isEditorFocused()) {
      CommonUtils2.logDebug("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
      return;
    }

    boolean roundToFractionDigits = !holder.isOrderEditable();
    final double roundedQuantity = OrderUtils.getRoundedQuantity(getOrderRules(), holder.getMultiplier(), roundToFractionDigits, estimate);
    if (isValidPrice(roundedQuantity)) {
      setQty(roundedQuantity);
      if (holder.getControlType() != BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
        setActive(true);
      }
      notifyValueChanged();
    }
  }

  /**
   * Every editor opening records a CASH_QTY_BLINK event, including the openings made by
   * flushBlink.
   */
  @Override
  public void openEditor(Activity activity, View targetView) {
    super.openEditor(activity, targetView);
    AppFacade.getInstance().getAuthProvider().trackEvent("CASH_QTY_BLINK");
  }

  @Override
  public void onUpdate() {
    setEnabled2(true);
  }

  /**
   * Outside cash mode the label is the rules' size format key when it is not blank, and
   * DEFAULT_LABEL otherwise. In cash mode a buy stop order gets its own label and every other
   * order keeps DEFAULT_LABEL. The cash hint is refreshed afterwards.
   */
  public void updateUnit(OrderRulesResponse orderRulesResponse) {
    String qtyText = DEFAULT_LABEL;
    if (!isCashMode()) {
      sizeFormatKey = orderRulesResponse != null ? orderRulesResponse.getSizeFormatKey() : null;
      if (StringUtils.isNotBlank(sizeFormatKey)) {
        qtyText = sizeFormatKey;
      }
    } else if (('B' == getHolder().getActionCode()) && getHolder().getOrderType() == OrderTypeToken.STOP) {
      qtyText = StringResources.getString(StringIds.Ql);
    }
    getBinding().setLabelText(qtyText);
    updateCashView();
  }

  /**
   * Shows the cash hint only when the quantity text is not blank; null text is written as empty.
   */
  public void updateCashView() {
    if (cashHintView != null) {
      final String qtyText = getQtyText();
      cashHintView.setText(StringUtils.nullToEmpty(qtyText));
      BaseUIUtil.setVisibleOrGoneAll(StringUtils.isNotBlank(qtyText), cashHintView);
    }
  }

  /**
   * Order matters here: the step is set before the unit, hint and input type are refreshed, and
   * the holder hears that the rules are loaded before the wheel's multiple is set. The rules are
   * dereferenced directly, so they must not be null.
   */
  @Override
  public void setOrderRules(OrderRulesResponse orderRules) {
    super.setOrderRules(orderRules);
    setupIncrement();
    final OrderRulesResponse rules = orderRules;
    priceFormatKey = rules.getPriceFormatKey();
    updateUnit(orderRules);
    updateHint();
    refreshText2();
    getHolder().onRulesLoaded();
    getWheelState().setMultiple(orderRules.getRequiredMultiple());
    refreshUnit();
  }

  private static void onTaxLotsClick(View view) {
    LinksUtils2.openFaqPage("tax_close_lots", null, true);
  }

  /**
   * Each quantity set through here also refreshes the hint, which can update hasEstimate.
   */
  public void setQty(Double qty) {
    super.setValue(qty);
    updateHint();
  }

  /**
   * Only reapplies the input type; the text itself is left unchanged.
   */
  public final void refreshText2() {
    final EditText editText = getEditTextView();
    if (editText != null) {
      setInputType(editText);
    }
  }

  @Override
  public Double parseValue(String value) {
    if (StringUtils.containsText(value, " ")) {
      return super.parseValue(value);
    } else {
      return super.parseValue(value);
    }
  }

  /**
   * Formats with the rules' formatter when there is one and wraps the result for bidirectional
   * text.
   */
  @Override
  public String formatValueText(Double value) {
    if (value == null) {
      return "";
    }
    final OrderRulesResponse rules = getOrderRules();
    DecimalFormat formatter = rules != null ? rules.getPriceFormatter() : null;
    return BaseUIUtil.wrapWithBidi(OrderRulesResponse.formatValue(value, currencyMode, getHolder().getActionCode(), formatter)).toString();
  }

  /**
   * Decimal input is allowed for forecast or sell types of the action and security, when cash is
   * blocked, or when the current raw value is fractional; in all other cases only whole numbers
   * can be typed.
   */
  @Override
  public void setInputType(EditText editText) {
    OrderEntryDataHolder holder = getHolder();
    final OrderEntryView entryView = holder != null ? holder.getEntryView() : null;
    final SecurityType securityType = entryView != null && entryView.getOrderRecord() != null ? SecurityType.fromCode(entryView.getOrderRecord().getSecType()) : SecurityType.UNKNOWN;
    final Character action = holder != null ? Character.valueOf(holder.getActionCode()) : null;
    if (OrderUtils.isForecastOrSellType(action, securityType) || isCashBlocked() || PriceIncrementRule.isFractional((Double) getRawValue())) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  /**
   * Does nothing without a disclaimer view; otherwise it shows the view and opens the bottom sheet
   * when tapped.
   */
  public void setDisclaimer(final FragmentManager manager, final String title, final CharSequence description) {
    if (disclaimerView != null) {
      disclaimerView.setVisibility(View.VISIBLE);
      disclaimerView.setOnClickListener(view -> showDisclaimer(manager, title, description, view));
    }
  }

  public static void showDisclaimer(FragmentManager manager, String title, CharSequence description, View view) {
    TwsDisclaimerBottomSheet.showDisclaimer(manager, title, description);
  }

  /**
   * Puts the switch flag on the intent before building the dialog, stores the dialog for
   * sheetListener, preselects the quantity message, and shows loading only when the rules do not
   * need high precision.
   */
  @Override
  public WheelEditorDialog createDialog(Activity activity, final Intent wheelIntent, WheelEditorDialog.OnWheelValueListener listener, ViewGroup root, View refView) {
    BaseOrderEntryDataHolder holder = getHolder();
    boolean readonly2 = isReadOnly2();
    boolean isCashSwitchOn = isCashSwitchEnabled();
    wheelIntent.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", isCashSwitchOn);
    final OrderRulesResponse rules = getOrderRules();
    boolean isReadOnly = holder != null && holder.isReadOnly();
    wheelDialog = new QuantityWheelEditorDialog(activity, wheelIntent, listener, root, refView, sheetListener, rules != null ? rules.getUnitName() : null, isCashSwitchOn, readonly2, isReadOnly, formState, actionCheck);
    wheelDialog.setSelectedText(getQtyMessage(), currencyMode.isStockKind());
    wheelDialog.setLoading(!needsHighPrecision(getOrderRules()));
    return wheelDialog;
  }

  /**
   * A null note sets accountId to empty; an open wheel gets the new text straight away.
   */
  public void applyOrderNote(PositionDataHolder orderNote) {
    accountId = orderNote != null ? orderNote.getAccount() : "";
    if (wheelDialog != null) {
      wheelDialog.setSelectedText(accountId, currencyMode.isStockKind());
    }
    refreshText();
  }

  /**
   * Returns null without rules or a holder. The order counts as having legs when the OCA
   * controller has staged orders or the holder is multi-leg. resetValue runs after formatting, so
   * building the text also re-notifies and revalidates the field.
   */
  public String buildFormattedQty() {
    OrderRulesResponse rules = getOrderRules();
    OrderEntryDataHolder holder = getHolder();
    if (rules == null || holder == null) {
      return null;
    }

    Double value = (Double) getRawValue();
    final OneCancelsAnotherController ocaController = holder.ocaController;
    final boolean hasOrderLegs = ocaController != null && ocaController.hasStagedOrders() || holder.isMultiLeg();
    String qty = OrderUtils.formatQuantity(value, formatValue(value), holder.getAccountModel(), holder.getOrderTypeItem(), rules,
        isReadOnly2(), holder.getPreviewMode(), currencyMode, hasOrderLegs);
    resetValue();
    return qty;
  }

  /**
   * Sets the raw value again with notification, then refreshes the input type and validity.
   */
  public void resetValue() {
    setValueAndNotify((Double) getRawValue());
    refreshText2();
    updateEnabled();
  }

  @Override
  public String formatValueText3(Object value) {
    return formatValueText((Double) value);
  }

  @Override
  public String formatValueString(Object value) {
    return formatValue((Double)value);
  }

}
