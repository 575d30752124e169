/*
 * Drives the order-entry price field for an algo strategy. When the holder's algo strategy is algo
 * market, the field shows a fixed market label and hint instead of a number, accepts any value,
 * and does not store that label back as text. Values reach the field through applyRecord, onUpdate
 * or applyValue. Each of these ends in setCalculatedPrice or onAfterUpdate, which call
 * updateUiState to switch the editor, value and hint views. For crypto contracts, setOrderRules
 * also shows the unit name from the order rules.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.contracts.SecurityType;

import control.FractionalPrice;

import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class AlgoPriceField extends PriceFieldBase {

  public AlgoPriceField(OrderEntryView view, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
    this(dataHolder, view, null, view.findViewById(ViewIds.algoPriceContainer), ViewIds.algoPriceTitle, ViewIds.algoPriceValue,
        listener, ViewIds.algoPriceEdit, ViewIds.algoPricePreset, ViewIds.algoPriceTick, ViewIds.algoPriceWarning);
  }

  public AlgoPriceField(OrderEntryDataHolder dataHolder, OrderEntryView view, ArrayList itemBindings, View host, int titleViewId, int valueViewId, OrderParamItem.OrderParamListener eventListener, int editViewId, int presetTextViewId, int tickViewId, int warningViewId) {
    super(dataHolder, view, itemBindings, host, titleViewId, valueViewId, eventListener, editViewId, presetTextViewId, tickViewId, warningViewId);
    // Gives the editor the theme's hint colour and puts the static hint text on the title view
    // before the binding is cast below.
    getValueEditor().setHintTextColor(BaseUIUtil.getThemeColor(view.getActivity(), ColorIds.hintTextColor));
    initHint();

    // The cast holds when the binding comes from createBinding, which always builds a HintHolder.
    ordersRow = (HintHolder) getBinding();
    TextView warningView = null;
    // The unit view is looked up only for crypto strategy rows; otherwise warningView stays null
    // and setOrderRules leaves the unit alone.
    boolean isCrypto = SecurityType.isCrypto(SecurityType.fromCode(view.getRecord().getSecType()));
    if (isStrategyRow() && isCrypto) {
      warningView = (TextView) view.findViewById(ViewIds.algoPriceUnit);
    }
    this.warningView = warningView;
  }

  @Override
  public boolean isValidValue(Double val) {
    //allow users to enter any value in the price field in case of an algo market order
    return !isAlgoMarket2() ? super.isValidValue(val) : true;
  }

  @Override
  public OrderFieldViews createBinding(OrderEditorParams controlBuilder) {
    return new HintHolder(this, controlBuilder);
  }

  /**
   * Returns early for rows that are not strategy rows. With a value, the editor and value show for
   * a normal strategy and the market hint shows for algo market. With no value, all three are
   * hidden.
   */
  public final void updateUiState() {
    BaseOrderEntryDataHolder dataHolder = getDataHolder();
    if (!isStrategyRow()) {
      return;
    }
    boolean isAlgoStrategy = isAlgoMarket2();
    boolean hasValue = hasValue();
    //hide default text when algo market strategy is selected or when there is no value to show
    boolean isDefaultTextVisible = !isAlgoStrategy && hasValue;
    BaseUIUtil.setVisibleOrGone(getValueEditor(), isDefaultTextVisible);
    setValueVisible(!isAlgoStrategy && hasValue);
    ordersRow.setHintVisible(isAlgoStrategy && hasValue);
  }

  @Override
  public LabeledInt getFieldSpec() {
    return BaseOrderEntryDataHolder.MARKET_TYPE;
  }

  public Object extractValue(OrderData orderProperties) {
    return orderProperties.getAllocationTarget(); // could be anything, we override applyRecord
  }

  /**
   * The value is applied first; a String is then parsed as a price, and text that is not numeric
   * is kept as plain text.
   */
  @Override
  public void applyRecord(Object item) {
    Object value = extractValue((OrderData)item);
    applyValue3(value);
    // text values are parsed as a price, or applied as plain text when they are not numeric
    if (value instanceof String) {
      try {
        parsePrice(((String)value));
      } catch (NumberFormatException e) {
        applyText(((String)value));
      }
    }
  }

  @Override
  public void onUpdate() {
    OrderEntryDataHolder model = getDataHolder();
    showValue(model.getAlgoPrice());
  }

  /**
   * Calls the base update first so the visibility switch sees the value it just applied.
   */
  @Override
  public void onAfterUpdate(boolean z) {
    super.onAfterUpdate(z);
    updateUiState();
  }

  /**
   * Casts to Double, so any other type throws ClassCastException. Going through setCalculatedPrice
   * means every applied value also refreshes the views.
   */
  @Override
  public void applyValue(Object value) {
    setCalculatedPrice((Double) value);
  }

  @Override
  public boolean isValidItem(Object value) {
    return isValidValue((Double) value);
  }

  @Override
  public String formatValue2(Object valueObj) {
    Double value = (Double) valueObj;
    return formatPrice(value);
  }

  /**
   * This method and isZeroAllowed are always opposites. When the holder allows an empty price,
   * empty counts as zero and an explicit zero is not allowed; otherwise zero may be entered.
   */
  @Override
  public boolean isEmptyAsZero() {
    return getDataHolder().allowsEmptyPrice();
  }

  @Override
  public boolean isZeroAllowed() {
    return !getDataHolder().allowsEmptyPrice();
  }

  /**
   * For algo market, the label replaces any number; setRawText drops that same label so it is
   * never parsed back as a price.
   */
  @Override
  public String formatPrice(Double val) {
    return isAlgoMarket2() ? StringResources.getString(StringIds.algoMarketLabel) : super.formatPrice(val);
  }

  public void onSelectionCleared() {
  }

  @Override
  public boolean showsRecordInDialog() {
    return true;
  }

  public void refreshSelection() {
    selectValue(getRawValue());
  }

  /**
   * A null or empty unit name gives empty text and hides the unit view.
   */
  @Override
  public void setOrderRules(OrderRulesResponse response) {
    super.setOrderRules(response);
    if (warningView != null) {
      String unit = response.getUnitName();
      warningView.setText(StringUtils.nullToEmpty(unit));
      BaseUIUtil.setVisibleOrGoneAll(StringUtils.isNotEmpty(unit), warningView);
    }
  }

  /** The hint shown while the field is empty. */
  public String getHintText() {
    return hintText;
  }

  public void initHint() {
    getTitleView().setHint(hintText);
  }

  public void setCalculatedPrice(Double price) {
    super.applyValue(price);
    updateUiState();
  }

  /**
   * Non-strategy rows answer false without asking the data holder.
   */
  public boolean isAlgoMarket2() {
    if (!isStrategyRow()) {
      return false;
    }
    return getDataHolder().getAlgoStrategy().isAlgoMarket();
  }

  /**
   * True in this class, because getFieldSpec returns MARKET_TYPE; a subclass that overrides
   * getFieldSpec changes it.
   */
  public final boolean isStrategyRow() {
    return getFieldSpec() == BaseOrderEntryDataHolder.MARKET_TYPE;
  }

  /**
   * All four must hold: not restricted, a MIDPRICE spec among the order types (found through
   * OrderTypeSpec equality), price editable, and not read-only.
   */
  @Override
  public boolean isValueSelectable() {
    OrderEntryDataHolder orderEntryData = getDataHolder();
    return !orderEntryData.isRestricted()
        && orderEntryData.getOrderTypes().contains(new OrderTypeSpec(OrderTypeToken.MIDPRICE.getCode()))
        && orderEntryData.isPriceEditable() && !orderEntryData.isReadOnly();
  }

  /**
   * Bid and ask must both be non-null, non-zero and not the max value; they are then combined by
   * FractionalPrice.sumForSide for the order side. Otherwise the base default is used.
   */
  @Override
  public Double getDefaultPrice() {
    Double bid = getDataHolder().getBid();
    Double ask = getDataHolder().getAsk();
    if (!CommonUtils2.isNullOrZeroOrMax(bid) && !CommonUtils2.isNullOrZeroOrMax(ask)) {
      return FractionalPrice.sumForSide(getDataHolder().getSide(), bid, ask);
    }
    return super.getDefaultPrice();
  }

  @Override
  public int getMaxLines() {
    return AlertFieldIds.ALGO_PRICE.id();
  }

  @Override
  public int getMaxRange() {
    return ViewIds.algoPriceRow;
  }

  @Override
  public int getDefaultHint() {
    return StringResources.getDimensionPixelSize(DimenRes.algoPriceHintSize);
  }

  /**
   * The label match ignores case; any other text is passed on even for algo market.
   */
  @Override
  public void setRawText(String text) {
    // skip setting text value if strategy is market
    if (!isAlgoMarket2() || !CommonUtils2.equalsIgnoreCase(StringResources.getString(StringIds.algoMarketLabel), text)) {
      super.setRawText(text);
    }
  }

  /**
   * Returns false with no data holder. Otherwise it needs a strategy row, loaded rules, a price
   * that is undefined or read-only, and a MARKET token in the rules.
   */
  @Override
  public boolean isClearable() {
    BaseOrderEntryDataHolder model = getDataHolder();
    if (model == null) {
      return false;
    }
    OrderRulesResponse rules = getOrderRules();
    return isStrategyRow() && rules != null
           && (!model.isPriceDefined() || model.isReadOnly())
           && rules.getRules(true).findByToken(OrderTypeToken.MARKET) != null;
  }

  /**
   * Read once, when the class is loaded.
   */
  public static final String hintText = StringResources.getString(StringIds.algoPriceHint);

  public void onSelectionReset() {
  }

  /**
   * The hint view is optional in the layout, so both members check for null before use; its text
   * is always the algo market label.
   */
  public class HintHolder extends OrderEntryField.FieldHelper {
    public final TextView hintView;

    public HintHolder(OrderEntryField field, OrderEditorParams controlBuilder) {
      super(field, controlBuilder);
      hintView = (TextView) getContentView().findViewById(ViewIds.algoMarketHint);
      if (hintView != null) {
        hintView.setText(StringResources.getString(StringIds.algoMarketLabel));
      }
    }

    public void setHintVisible(boolean visible) {
      if (hintView != null) {
        BaseUIUtil.setVisibleOrGone(hintView, visible);
      }
    }
  }

  public final HintHolder ordersRow;
  public final TextView warningView;
}
