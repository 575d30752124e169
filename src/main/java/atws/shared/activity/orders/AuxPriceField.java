/*
 * Auxiliary price field that, unlike its parent, treats PriceRule.minValue as "no value". That
 * value is shown as the none label, is parsed from that label, and is set by clearing. Stepping
 * down from zero, or from exactly one step, resets to this state instead of going lower. On every
 * update, read-only status follows the data holder's price flags.
 */
package atws.shared.activity.orders;

import android.view.View;

import app.logging.StringUtils;

import control.PriceRule;

import localization.ResourceStrings;

import orders.LabeledInt;
import orders.OrderData;

import app.resources.StringIds;
import app.resources.ViewIds;

public abstract class AuxPriceField extends AlgoPriceField {

  public static final String HINT_TEXT = ResourceStrings.getString(StringIds.auxPriceTitle);

  public AuxPriceField(OrderEntryView orderEntry, OrderParamItem.OrderParamListener paramListener, OrderEntryDataHolder dataHolder) {
    super(dataHolder, orderEntry,
        null,
        orderEntry.findViewById(ViewIds.auxPriceRow),
        ViewIds.auxPriceField,
        ViewIds.auxPriceError, paramListener,
        ViewIds.auxPriceTitle, ViewIds.auxPriceHint, ViewIds.auxPriceMainHint, ViewIds.auxPriceInfo
    );
  }

  @Override
  public boolean isZeroAllowed() {
    return true;
  }

  @Override
  public LabeledInt getFieldSpec() {
    return BaseOrderEntryDataHolder.RELATIVE_TYPE;
  }

  @Override
  public Object extractValue(OrderData orderData) {
    return orderData.getTargetValue();
  }

  @Override
  public String formatValue(Object value) {
    return formatValueText((Double) value);
  }

  @Override
  public boolean clearValue() {
    setValue(PriceRule.minValue);
    return true;
  }

  @Override
  public void setEditMode(boolean swipeUp) {
    if (!swipeUp) {
      // Stepping down from the no-value state does nothing.
      Double value = (Double) getValue2();
      if (PriceRule.isMinValue(value)) {
        return;
      }
      // Zero or a single step down resets the value
      if (value.doubleValue() == 0.0 || value.doubleValue() == getStepValue(value)) {
        setValueAndNotify(PriceRule.minValue);
        return;
      }
    }
    super.setEditMode(swipeUp);
  }

  @Override
  public void initHint() {
    getPicker().setHint(HINT_TEXT);
  }

  @Override
  public int getMaxRange() {
    return ViewIds.auxPriceRange;
  }

  @Override
  public void onUpdate() {
    OrderEntryDataHolder dataHolder = getDataHolder();
    // Read-only only when the price is read-only and editing is not separately allowed.
    setReadOnly(dataHolder.isPriceReadOnly() && !dataHolder.isPriceEditAllowed());
  }

  @Override
  public boolean isValueSelectable() {
    return false;
  }

  @Override
  public void setDisplayValue(String text) {
    // Empty or none-label text while no value is set clears the box and marks it valid, instead of
    // writing the label.
    if (allowsEmptyText() && (StringUtils.isEmpty(text) || PriceRule.isNoneLabel(text)) && PriceRule.isMinValue((Double) getValue2())) {
      getEditTextView().setText("");
      applyValidity(true);
    } else {
      super.setDisplayValue(text);
    }
  }

  @Override
  public Double parseValue(String text) {
    text = OrderParamItem.trimOrEmpty(text);

    if (PriceRule.isNoneLabel(text)) {
      return PriceRule.minValue;
    } else {
      return super.parseValue(text);
    }
  }

  @Override
  public String formatValueText(Double value2) {
    return PriceRule.isMinValue(value2) ? PriceRule.noneLabel : super.formatValueText(value2);
  }

  @Override
  public Double getRawValue() {
    View editTextView = getEditTextView();
    final String s = OrderParamItem.trimOrEmpty(getCurrentText());
    if (PriceRule.isNoneLabel(s)) {
      return PriceRule.minValue;
    }
    // While the user is typing, the stored value follows the text: empty text stores
    // Double.MAX_VALUE if the old value was the max marker and Double.MIN_VALUE otherwise.
    if (editTextView.hasFocus()) {
      final Double oldValue = (Double) getValue2();
      if (StringUtils.isEmpty(s)) {
        setValue2(PriceRule.isMaxValue(oldValue) ? Double.MAX_VALUE : Double.MIN_VALUE);
      } else {
        setValue2(parseValue(s));
      }
    }
    return (Double) getValue2();
  }

  @Override
  public boolean allowsEmptyText() {
    return true;
  }

}
