/*
 * Shared logic for order-entry fields that hold a price, parsed and formatted through the rules
 * given to setOrderRules. Empty or unparseable text becomes PriceRule.maxValue, which acts as "no
 * price": it formats as empty text and fails isValidValue. setEditMode steps by the rule step from
 * the current value, or from the default order price when none is set, and keeps to optional lower
 * and upper limits supplied by subclasses. openEditor opens a price wheel dialog with the same
 * rules and limits.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PriceArithmetic;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.FractionalPrice;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

import app.wheel.PriceWheelEditorDialog;

/**
 * Base class representing order entry field which holds price value.
 */
public abstract class PriceFieldBase extends OrderEntryField {

  public final OrderEntryView orderEntry;
  public OrderRulesResponse priceRules;

  /**
   * Also fills the time-zone label, but only if the view with that id is a TextView.
   */
  public PriceFieldBase(OrderEntryDataHolder orderData, OrderEntryView orderEntry, ArrayList listeners,
      View root, int fieldId, int errorId, OrderParamItem.OrderParamListener orderParamListener,
      int titleViewId, int hintViewId, int mainHintViewId,
      int infoViewId, int timeZoneViewId, int timeZoneStringId) {
    this(orderData, orderEntry, listeners, root, fieldId, errorId, orderParamListener,
        titleViewId, hintViewId, mainHintViewId,
        infoViewId);
    View labelView = root.findViewById(timeZoneViewId);
    if (labelView instanceof TextView) {
      ((TextView) labelView).setText(timeZoneStringId);
    }
  }

  public PriceFieldBase(OrderEntryDataHolder orderData, OrderEntryView orderEntry, ArrayList listeners,
      View root, int fieldId, int errorId, OrderParamItem.OrderParamListener orderParamListener,
      int titleViewId, int hintViewId, int mainHintViewId,
      int infoViewId) {
    super(orderData, orderEntry.getActivity(), listeners, root, fieldId, errorId, titleViewId, hintViewId, mainHintViewId, infoViewId, orderParamListener);
    this.orderEntry = orderEntry;
  }

  public boolean isZeroAllowed() {
    return true;
  }

  public boolean isValidValue(Double value) {
    // A value fails if it is the max marker; when zero is not allowed, null and zero fail as well.
    return !(CommonUtils2.isNullOrZeroOrMax(value) && !isZeroAllowed()) && OrderUtils.isNotMaxValue(value);
  }

  public FractionalPrice getLowerLimit() {
    return null;
  }

  public FractionalPrice getUpperLimit() {
    return null;
  }

  public OrderEntryView getOrderEntry() {
    return orderEntry;
  }

  public Double parsePrice(final String valueText) {
    return OrderUtils.parsePriceValue(valueText, priceRules);
  }

  public PriceRule getPriceRules() {
    return priceRules != null ? priceRules.getPriceRules() : null;
  }

  public Record getRecord() {
    return orderEntry.getRecord();
  }

  public void applyValue3(Object newObj) {
    // Doubles are set directly; any other value goes through its string form, and null through
    // empty text, which parseValue turns into the max marker.
    setValue(newObj instanceof Double ? (Double) newObj : parseValue(newObj != null ? newObj.toString() : ""));
  }

  public boolean isDisplayUpdateEnabled() {
    return true;
  }

  @Override
  public String formatValue(Object value) {
    return formatValueText((Double) value);
  }

  @Override
  public boolean clearValue() {
    setValue(0d);
    return true;
  }

  @Override
  public void setEditMode(boolean swipeUp) {
    Double value = getRawValue();
    FractionalPrice upperLimit = getUpperLimit();
    // With no raw value, stepping starts from the upper limit or 0; a max or min marker starts
    // from the default order price; stepping up from below the lower limit, or down from above the
    // upper limit, changes nothing.
    if (value == null) {
      value = upperLimit != null ? upperLimit.boxValue().doubleValue() : 0d;
    } else if (PriceRule.isMaxValue(value) || PriceRule.isMinValue(value)) {
      value = getDefaultPrice();
    } else if (swipeUp && isBelowLowerLimit(value) || !swipeUp && isAboveUpperLimit(value)) {
      return;
    }

    final double diff = getStepValue(value);

    Double max = upperLimit != null ? upperLimit.boxValue() : null;
    // The step size comes from the order rules at the current value, and the upper limit is passed
    // to the arithmetic as the cap in both directions.
    FractionalPrice newPrice = swipeUp ? PriceArithmetic.addPrice(value.doubleValue(), getPriceRules(), diff, max) : PriceArithmetic.subtractPrice(value.doubleValue(), getPriceRules(), diff, max);

    setValueAndNotify(newPrice.boxValue());
  }

  @Override
  public void setRawText(String changedText) {

    final PriceRule priceRules = getPriceRules();
    Double oldValue = (Double) getValue2();
    if (priceRules != null) {
      // Typed text is parsed under the rules; if parsing fails, the display reverts to the
      // previous value's text if that value is valid, or to empty text.
      final FractionalPrice price = PriceArithmetic.parsePrice(BaseUIUtil.stripBidiIfNeeded(changedText), isZeroAllowed(), isEmptyAsZero(), allowsEmptyText(), priceRules);
      if (price != null) {
        setValueAndNotify(price.boxValue());
      } else {
        setDisplayValue(isValidValue(oldValue) ? formatValueText(oldValue) : "");
      }
    } else {
      // Without rules no value is applied, and the display reverts the same way.
      setDisplayValue(isValidValue(oldValue) ? formatValueText(oldValue) : "");
      CommonUtils2.logError("Price rules are not defined. Cannot apply value.");
    }
  }

  @Override
  public String formatValue2(Object value2) {
    return formatPrice((Double) value2);
  }

  @Override
  public boolean isValidValue(Object value) {
    return isValidValue((Double) value);
  }

  @Override
  public void setOrderRules(OrderRulesResponse rules) {
    priceRules = rules;

    // The numeric filter needs the edit view, so rules arriving before that view exists are only
    // stored.
    if (getEditTextView() != null && isDisplayUpdateEnabled()) {
      BaseUIUtil.setNumericFilter(getEditTextView(), getPriceRules());
    }
  }

  @Override
  public void openEditor(Activity activity, View cancelButtonRef) {
    double rawValue = CommonUtils2.valueOrDefaultDouble(getRawValue(), 0d);
    Double value = rawValue;
    // A raw value counts as explicit unless it is 0 or a marker; otherwise the wheel starts at the
    // default price, and no dialog opens when there are no price rules.
    boolean explicitValueIsSet = rawValue != 0.0 && !PriceRule.isMinValue(value) && !PriceRule.isMaxValue(value);

    if (!explicitValueIsSet) {
      value = getDefaultPrice();
    }

    PriceRule rules = getPriceRules();
    if (rules != null) {
      setDialog(createRulesDialog(activity, cancelButtonRef, rules, rules.toPriceOrNull(value), rules.toPrice(getStepValue(value)), explicitValueIsSet));
    }
  }

  public Dialog createRulesDialog(Activity activity, View cancelButtonRef, PriceRule rules, FractionalPrice price, FractionalPrice initialStepPrice, boolean explicitValueIsSet) {
    // The record goes to the dialog only for subclasses that enable showsRecordInDialog.
    return new PriceWheelEditorDialog(activity, rules, price, initialStepPrice, getUpperLimit(), getLowerLimit(), this,
        showsRecordInDialog() ? getRecord() : null, orderEntry.getContainerView(), cancelButtonRef, allowsEmptyText(),
        getDataHolder(), explicitValueIsSet);
  }

  public boolean showsRecordInDialog() {
    return false;
  }

  public String formatPrice(Double value2) {
    // The max marker formats as empty text, so "no price" appears as a blank field.
    return PriceRule.isMaxValue(value2) ? "" : super.formatValue2(value2);
  }

  public Double getDefaultPrice() {
    return OrderUtils.getDefaultOrderPrice(orderEntry.getRecord(), orderEntry.getActionCode(), getOrderRules());
  }

  @Override
  public Double parseValue(String valueText) {
    valueText = OrderParamItem.trimOrEmpty(valueText);
    if (StringUtils.isEmpty(valueText)) {
      // Empty text and a NumberFormatException both yield the max marker instead of an error.
      return PriceRule.maxValue;
    }
    try {
      return parsePrice(valueText);
    } catch (NumberFormatException ignored) {
      return PriceRule.maxValue;
    }
  }

  public double getStepValue(Double value) {
    return OrderUtils.getRoundedValue(value, getOrderRules());
  }

  public String formatValueText(Double value2) {
    return OrderUtils.formatOptionalPrice(value2, getPriceRules(), isEmptyAsZero());
  }

  @Override
  public Double getRawValue() {
    final String currentText = OrderParamItem.trimOrEmpty(BaseUIUtil.stripBidiIfNeeded(getCurrentText()));
    // With isEmptyAsZero on, empty text returns the max marker without consulting the parent.
    if (StringUtils.isEmpty(currentText) && isEmptyAsZero()) {
      return PriceRule.maxValue;
    } else {
      return (Double) super.getRawValue();
    }
  }

  public boolean isEmptyAsZero() {
    return false;
  }

  public final boolean isBelowLowerLimit(Double value) {
    // A missing limit never blocks a value; for example, with a lower limit of 1.0 a value of 0.5
    // is below it.
    return getLowerLimit() != null && StringUtils.isGreater(getLowerLimit().getValue(), value);
  }

  public final boolean isAboveUpperLimit(Double value) {
    return getUpperLimit() != null && StringUtils.isGreater(value, getUpperLimit().getValue());
  }

  public boolean allowsEmptyText() {
    return false;
  }

}
