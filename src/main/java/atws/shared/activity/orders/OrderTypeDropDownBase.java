/*
 * Drives the drop-down for choosing an order type (OrderTypeSpec). Incoming values are matched
 * against the current items by code or label, and a record's exchange code selects an item,
 * falling back to a hook. A chosen spec is always swapped for the list's own instance. Three
 * shared static entries (IB algo, algo market, adaptive) are added to or removed from the adapter
 * according to the order rules, the lock state and a mode. The nested adapter draws special rows
 * such as the IB-algo mode radio pair. onInit must run before the help and arrow views exist.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import orders.OrderData;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CollectionUtils;
import utils.CommonUtils2;

public abstract class OrderTypeDropDownBase extends OrderParamItemSpinner {
  /**
   * Two order type entries show the same: same order type and same flags (OrderTypeSpec.equals
   * compares the type only).
   */
  public static final BiPredicate<OrderTypeSpec, OrderTypeSpec> ORDER_TYPE_EQUALITY =
      (a, b) -> Objects.equals(a, b) && (a == null || a.getFlags().equals(b.getFlags()));

  public OrderTypeDropDownBase(OrderScreenHost orderScreenHost, ArrayList orderTitleHolders2, View host, int textViewId, int popupLayoutResId, int orderParamLayoutResId, OrderParamItem.OrderParamListener paramListener) {
    super(orderScreenHost, orderTitleHolders2, host, textViewId, popupLayoutResId, orderParamLayoutResId, paramListener);
  }

  /**
   * Passes the shared order-type view ids in place of the explicit ones.
   */
  public OrderTypeDropDownBase(OrderScreenHost orderScreenHost, ArrayList orderTitleHolders, View host, OrderParamItem.OrderParamListener paramListener) {
    this(orderScreenHost, orderTitleHolders, host, ViewIds.orderTypeLabel,
        ViewIds.orderTypeValue, ViewIds.orderTypeContainer, paramListener);
  }

  /**
   * Returns the first item, in list order, whose code or label matches the text. Never returns
   * null: with no match it returns a new UNKNOWN spec.
   */
  @Override
  public OrderTypeSpec parseValue(String value) {
    for (OrderTypeSpec strategy : (List<OrderTypeSpec>) getItems()) {
      OrderTypeToken orderType = strategy.getOrderType();
      if (StringUtils.isSameText(orderType.getCode(), value)
          || StringUtils.isSameText(orderType.getLabel(), value)) {
        return strategy;
      }
    }
    return new OrderTypeSpec(OrderTypeToken.UNKNOWN.getCode());
  }

  @Override
  public OrderTypeSpec createItem(String code) {
    return new OrderTypeSpec(code);
  }

  /**
   * Handles three shapes. A spec is resolved to the list instance. A token becomes a spec from its
   * code, or null for an empty token. Anything else is parsed as text.
   */
  @Override
  public void applyRecord(Object object) {
    Object abstractData = resolveFromData((OrderData) object);
    if (abstractData instanceof OrderTypeSpec) {
      setValue(resolveSelected((OrderTypeSpec) abstractData));
    } else if (abstractData instanceof OrderTypeToken) {
      OrderTypeToken orderTypeToken = (OrderTypeToken) abstractData;
      setValue(resolveSelected(!OrderTypeToken.isEmptyToken(orderTypeToken)
          ? new OrderTypeSpec(orderTypeToken.getCode()) : null));
    } else {
      OrderTypeSpec found = abstractData != null && !StringUtils.isEmpty(abstractData.toString())
          ? parseValue(abstractData.toString()) : null;
      // When nothing is selected, the raw text (or "" for null) is still written to the text view,
      // so an unmatched value stays visible.
      found = OrderTypeSpec.isNoneType(found) ? null : found;
      setValue(found);
      if (found == null) {
        getTextView().setText(abstractData == null ? "" : abstractData.toString());
      }
    }
  }

  /**
   * Hook for subclasses; returns null here, so an unresolved record selects nothing.
   */
  public Object getFallbackType(OrderData ocProps) {
    return null;
  }

  /**
   * Uses the order data's exchange code as the order-type code. An empty code goes straight to the
   * fallback. A code with no matching item logs an error and then falls back. Otherwise the first
   * matching item is returned.
   */
  public final Object resolveFromData(OrderData ocProps) {
    String orderTypeTokenCode = ocProps.getExchangeCode();
    Object orderTokenInProperties = null;
    if (StringUtils.isEmpty(orderTypeTokenCode)) {
      orderTokenInProperties = getFallbackType(ocProps);
    } else {
      List result = CollectionUtils.filter(getItems(), option -> matchesKey(orderTypeTokenCode, (OrderTypeSpec) option));
      if (!CommonUtils2.isCollectionEmpty(result)) {
        orderTokenInProperties = result.get(0);
      } else {
        CommonUtils2.logError("OrderTypeDropDown.getOrderTypeFromAbstractDataInt failed to find Strategy with ID=" + orderTypeTokenCode);
        orderTokenInProperties = getFallbackType(ocProps);
      }
    }
    return orderTokenInProperties;
  }

  public static boolean matchesKey(String key, OrderTypeSpec strategy) {
    return StringUtils.isSameText(strategy.getOrderType().getCode(), key);
  }

  public final OrderTypeSpec resolveSelected(OrderTypeSpec spec) {
    return resolveStrategy(spec, getItems());
  }

  // returns the matching instance from the options, or the given value when it is not among them
  public static OrderTypeSpec resolveStrategy(OrderTypeSpec selected, List options) {
    // indexOf uses OrderTypeSpec.equals, which compares the type only. A new spec with the same
    // type but other flags therefore resolves to the list's instance, and the list's flags win. A
    // null selection or empty list returns the input unchanged.
    int idx = selected != null && !CommonUtils2.isCollectionEmpty(options) ? options.indexOf(selected) : -1;
    return idx >= 0 ? (OrderTypeSpec) options.get(idx) : selected;
  }

  @Override
  public String formatValue(Object val) {
    OrderTypeSpec abstractData = (OrderTypeSpec) val;
    return getStrategyLabel(abstractData);
  }

  /**
   * A null spec gives an empty label.
   */
  public String getStrategyLabel(OrderTypeSpec selected) {
    return selected != null
        ? selected.getOrderType().getLabel() : "";
  }

  /**
   * Falls back to the default value when nothing is selected, so the selection checks below see
   * the default.
   */
  @Override
  public OrderTypeSpec getRawValue() {
    OrderTypeSpec value = (OrderTypeSpec) super.getRawValue();
    return value == null ? (OrderTypeSpec) getDefaultValue() : value;
  }

  public boolean isIbAlgoSelected() {
    OrderTypeSpec selectedStrategy = getRawValue();
    OrderTypeToken strategyToken = selectedStrategy != null ? selectedStrategy.getOrderType() : null;
    return strategyToken != null && strategyToken.getType().isIbAlgo();
  }

  /**
   * Checks the MIDPRICE token of the selected or default entry.
   */
  public boolean isAdaptiveSelected() {
    return getRawValue() != null && StringUtils.isSame(getRawValue().getOrderType(), OrderTypeToken.MIDPRICE);
  }

  @Override
  public void onItemReplaced(Object oldValue, Object newValue) {
    onStrategyChanged((OrderTypeSpec) oldValue, (OrderTypeSpec) newValue);
  }

  /**
   * Reacts only when the two specs differ by StringUtils.isSame, whereas onValueChanged always
   * passes the change on.
   */
  public void onStrategyChanged(OrderTypeSpec previous, OrderTypeSpec value) {
    if (!StringUtils.isSame(previous, value)) {
      handleStrategyChange(previous, value);
    }
  }

  @Override
  public void onValueChanged(Object oldValue, Object newValue) {
    handleStrategyChange((OrderTypeSpec) oldValue, (OrderTypeSpec) newValue);
  }

  /**
   * The base change notification runs before the onStrategySet hook, which is empty here.
   */
  public void handleStrategyChange(OrderTypeSpec oldValue, OrderTypeSpec newValue) {
    super.onValueChanged(oldValue, newValue);
    onStrategySet(newValue);
  }

  public void onStrategySet(OrderTypeSpec abstractData) {
  }

  public void onHelpClicked(OrderTypeSpec abstractData) {
    showHelp();
  }

  public static final Comparator<OrderTypeSpec> strategyComparator = (o1, o2) -> compareStrategies(o1, o2);

  /**
   * Nulls sort first. Otherwise specs are ordered by code, then by each flag (false before true),
   * then by flag count. For example, two specs with the same code where only one has a quantity
   * trigger put the one without it first.
   */
  public static int compareStrategies(OrderTypeSpec o1, OrderTypeSpec o2) {
    if (o1 == null || o2 == null) {
      return o1 == o2 ? 0 : o1 == null ? -1 : 1;
    }
    int result = o1.getOrderType().getCode().compareTo(o2.getOrderType().getCode());
    result = result != 0 ? result : Boolean.compare(o1.hasQuantityTrigger(), o2.hasQuantityTrigger());
    result = result != 0 ? result : Boolean.compare(o1.hasDiscretionary(), o2.hasDiscretionary());
    result = result != 0 ? result : Boolean.compare(o1.hasOpenFlag(), o2.hasOpenFlag());
    result = result != 0 ? result : Boolean.compare(o1.hasAlgoFlag(), o2.hasAlgoFlag());
    return result != 0 ? result : Integer.compare(o1.getFlags().size(), o2.getFlags().size());
  }

  @Override
  public Comparator getComparator() {
    return strategyComparator;
  }

  @Override
  public boolean containsItem(Object spec) {
    return containsType((OrderTypeSpec) spec);
  }

  /**
   * Compares tokens by identity and ignores flags; test must not be null.
   */
  public boolean containsType(OrderTypeSpec test) {
    for (OrderTypeSpec option : (List<OrderTypeSpec>) getItems()) {
      if (option.getOrderType() == test.getOrderType()) {
        return true;
      }
    }
    return false;
  }

  /**
   * super.onInit runs first so the binding's container exists. The help click passes the value
   * selected at click time.
   */
  @Override
  public void onInit() {
    super.onInit();
    helpView = getBinding().container().findViewById(ViewIds.helpIcon);
    if (helpView != null) {
      helpView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onHelpClicked(getRawValue());
        }
      });
    }
    arrowView = (ImageView) getBinding().container().findViewById(ViewIds.arrowIcon);
  }

  public void setArrowVisible(boolean arrowVisible) {
    BaseUIUtil.setVisibleOrGone(arrowView, arrowVisible);
  }

  /**
   * Passing false installs nothing and leaves any earlier listener in place.
   */
  public void setHelpClickable(boolean clickable) {
    if (clickable) {
      getPicker().setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onHelpClicked(getRawValue());
        }
      });
    }
  }

  public void setHelpVisible(boolean exchangeHelpVisible) {
    BaseUIUtil.setVisibleOrGone(helpView, exchangeHelpVisible);
  }

  @Override
  public String getPresetName() {
    // Missing rules or rule data give an empty name.
    OrderPresets ocProps = getOrderRules() != null ? getOrderRules().getRuleData() : null;
    return ocProps != null ? ocProps.getPn() : "";
  }

  @Override
  public DropDownFieldEditor.DropDownAdapter createAdapter(Activity activity, List list, DropDownFieldEditor parent) {
    return new OrderTypeAdapter(activity, LayoutIds.orderTypeDropDownItem, list, parent);
  }

  @Override
  public void setItems(List items) {
    // If the current selection's token is unavailable and the new list lacks it, the selection is
    // appended to the caller's list so it stays shown. A null list is passed on as it is.
    OrderTypeSpec selected = getRawValue();
    if (selected != null && !selected.getOrderType().isAvailable()) {
      if (items != null && !items.contains(selected)) {
        items.add(selected);
      }
    }
    super.setItems(items);
  }

  /**
   * Adds the algo entry (placed before the algo market entry) when the rules allow it, otherwise removes it.
   */
  public final void updateDropDownItems(OrderRulesResponse ocProps, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
    ArrayAdapter adapter = getAdapter();
    // The algo entry is removed when there are no rules, when the field is locked, or when the
    // rules are not modifiable; the mode is then left unchanged.
    if (ocProps == null || isLocked() || !ocProps.isModifiable()) {
      adapter.remove(algoStrategy);
    } else {
      // The algo entry is added only when absent. The market entry is removed and re-added so it
      // ends up after it, e.g. [LMT, ALGO_MARKET] becomes [LMT, IB_ALGO, ALGO_MARKET].
      if (adapter.getPosition(algoStrategy) < 0) {
        int marketTypeIdx = adapter.getPosition(marketStrategy);
        if (marketTypeIdx >= 0) {
          adapter.remove(marketStrategy);
        }
        adapter.add(algoStrategy);
        if (marketTypeIdx >= 0) {
          adapter.add(marketStrategy);
        }
      }
      ((OrderTypeAdapter) adapter).mode = mode;
    }
  }

  /**
   * canShowAlgoOptions is false in this class, so this always clears the pending value unless a
   * subclass overrides it.
   */
  public void updateDefaultSelection() {
    if (canShowAlgoOptions() && ((OrderTypeAdapter) getAdapter()).mode.basic()) {
      setPending(marketStrategy);
    } else {
      clearPending();
    }
  }

  public boolean canShowAlgoOptions() {
    return false;
  }

  /**
   * Updates the algo entries, then the adaptive entry, then notifies the list once more.
   */
  public void refreshStrategies(OrderRulesResponse ocProps, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode, boolean isAdaptive) {
    updateDropDownItems(ocProps, mode);
    updateAdaptiveItem(isAdaptive);
    notifyDataChanged();
  }

  @Override
  public int getMaxRange() {
    return ViewIds.orderTypeRow;
  }

  @Override
  public void setEditable(boolean editable) {
    // A locked field with an IB algo selection stays editable even when false is passed.
    super.setEditable(editable || isLocked() && isIbAlgoSelected());
  }

  @Override
  public boolean showsRecordInDialog() {
    return false;
  }

  /**
   * The adaptive entry is always removed first, so it is never duplicated. It is re-added at the
   * end only when isAdaptive is false, the rule data has no invalid fields and reports isPns, and
   * the order record is tradable.
   */
  public final void updateAdaptiveItem(boolean isAdaptive) {
    OrderRulesResponse rules = getOrderRules();
    OrderPresets data = rules != null ? rules.getRuleData() : null;
    boolean isAdaptiveSupported = !isAdaptive && data != null && data.getInvalidFields().isEmpty()
        && data.isPns() && OrderUtils.isTradableRecord(getHost().getOrderRecord());
    getAdapter().remove(adaptiveStrategy);
    if (isAdaptiveSupported) {
      getAdapter().add(adaptiveStrategy);
    }
    notifyDataChanged();
  }

  /**
   * dropDownWidth is set when the IB-algo row is drawn in getView and then used by
   * measureItemWidth; it is 0 until that row has been drawn.
   */
  public static class OrderTypeAdapter extends DropDownFieldEditor.DropDownAdapter {

    public int dropDownWidth;
    public BaseOrderEntryDataHolder.OrderTypeDropDownMode mode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

    public OrderTypeAdapter(Context context, int resourceId, List items, DropDownFieldEditor parent) {
      super(context, resourceId, items, parent);
    }

    @Override
    public float measureItemWidth(TextPaint textPaint, int position) {
      float result = super.measureItemWidth(textPaint, position);
      // IB-algo rows take the measured row width. Before that row has been drawn, they take the
      // text width plus twice the padding dimension.
      if (getItemViewType(position) == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        if (dropDownWidth != 0) {
          result = dropDownWidth;
        } else {
          //Keeping minimum padding if view width is undefined
          result += StringResources.getDimension(DimenRes.ibAlgoRowPadding) * 2.0F;
        }
      }
      return result;
    }

    @Override
    public String getItemText(int position) {
      int presetType = getItemViewType(position);
      // A preset row uses the host title in the format string, or the default title when that
      // title is empty; the key row shows only the first line of its string.
      if (presetType == DropDownRowType.EDIT_PRESET.id()) {
        String presetName = getEditor().getHostTitle();
        return StringUtils.isNotEmpty(presetName) ? String.format(ibAlgoTitle, presetName) : defaultTitle;
      } else if (presetType == DropDownRowType.IBOT_KEY.id()) {
        return StringResources.getString(StringIds.ibotKeyText).split("\n")[0];
      } else if (presetType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        return StringResources.getString(StringIds.ibAlgoTitlePrefix) + " " + StringResources.getString(StringIds.ibAlgoTitleSuffix);
      }
      return super.getItemText(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View view;
      int rowType = getItemViewType(position);
      if (rowType == DropDownRowType.IBOT_KEY.id()) {
        view = convertView != null ? convertView : getInflater().inflate(LayoutIds.ibotKeyRow, parent, false);
        view.findViewById(ViewIds.ibotKeyButton).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getEditor().resetHost();
          }
        });

      } else if (rowType == DropDownRowType.EDIT_PRESET.id()) {
        view = convertView != null ? convertView : getInflater().inflate(LayoutIds.editPresetRow, parent, false);
        TextView titleView = (TextView) view.findViewById(ViewIds.presetTitle);
        titleView.setText(getItemText(position));
        titleView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getEditor().refreshHostView();
          }
        });
      } else if (rowType == DropDownRowType.MIDPRICE.id()) {
        // Padding is set only on a newly inflated mid-price row; a reused view keeps the padding
        // it already has.
        if (convertView == null) {
          view = getInflater().inflate(LayoutIds.midPriceRow, parent, false);
          int topBottomPadding = StringResources.getDimensionPixelSize(DimenRes.midPriceVerticalPadding);
          view.findViewById(ViewIds.midPriceContent).setPadding(0, topBottomPadding, 0, topBottomPadding);
          view.setPaddingRelative(StringResources.getDimensionPixelSize(DimenRes.midPriceStartPadding), 0, 0, 0);
        } else {
          view = convertView;
        }
        highlightRow(position, view, true);
      } else if (rowType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        view = convertView != null ? convertView : getInflater().inflate(LayoutIds.ibAlgoModeRow, parent, false);
        RadioButton basicRadioBtn = (RadioButton) view.findViewById(ViewIds.basicModeRadio);
        // Radio states come from the adapter's mode on every call, and the listeners are set again
        // even on reused views.
        basicRadioBtn.setChecked(mode.basic());
        basicRadioBtn.setOnClickListener(v -> onBasicClicked(v));

        RadioButton ibalgoRadioBtn = (RadioButton) view.findViewById(ViewIds.ibAlgoModeRadio);
        ibalgoRadioBtn.setChecked(mode.ibAlgo());
        ibalgoRadioBtn.setOnClickListener(v -> onIbAlgoClicked(v));
        LinksUtils2.setClickIfAllowed(view.findViewById(ViewIds.helpIcon), LinksUtils2.featureFilter, v -> onPresetsClicked(v));

        View rootView = (LinearLayout) view.findViewById(ViewIds.algoModeContainer);
        // For example, labels measuring 80 and 100 px give 200, plus both buttons' left and right
        // padding, plus six times the margin dimension.
        if (rootView != null) {
          // both options fit side by side, each as wide as the longer label
          dropDownWidth = (int) (Math.max(ibalgoRadioBtn.getPaint().measureText(ibalgoRadioBtn.getText().toString()),
              basicRadioBtn.getPaint().measureText(basicRadioBtn.getText().toString())) * 2);
          dropDownWidth += ibalgoRadioBtn.getPaddingLeft() + ibalgoRadioBtn.getPaddingRight()
              + basicRadioBtn.getPaddingLeft() + basicRadioBtn.getPaddingRight();
          dropDownWidth += StringResources.getDimension(DimenRes.ibAlgoRadioMargin) * 6;
          rootView.setLayoutParams(new LinearLayout.LayoutParams(dropDownWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      } else {
        return super.getView(position, convertView, parent);
      }
      return view;
    }

    public final void onBasicClicked(View v) {
      getEditor().setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
    }

    public final void onIbAlgoClicked(View v) {
      getEditor().setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit);
    }

    public final void onPresetsClicked(View v) {
      getEditor().markOrderTypesShown();
    }
  }

  /**
   * Shared instances: the adapter's remove and getPosition find them through OrderTypeSpec
   * equality.
   */
  public static final OrderTypeSpec adaptiveStrategy = new OrderTypeSpec(OrderTypeToken.ADAPTIVE.getCode());

  public static final OrderTypeSpec algoStrategy = new OrderTypeSpec(OrderTypeToken.IB_ALGO.getCode());

  public static final OrderTypeSpec marketStrategy = new OrderTypeSpec(OrderTypeToken.ALGO_MARKET.getCode());

  /**
   * Both titles are read once, when the class is loaded.
   */
  public static final String defaultTitle = StringResources.getString(StringIds.editPresetTitle);

  public static final String ibAlgoTitle = StringResources.getString(StringIds.editPresetTitleFormat);

  public ImageView arrowView;
  public View helpView;
}
