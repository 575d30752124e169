/*
 * Presents order types as tabs, keeping only Limit and Market from the supplied list and, if a
 * value filter is set, only those that pass it. setOrderTypes rebuilds the tabs only when that
 * filtered list changes. selectOrderType keeps the held value and the selected tab in step,
 * falling back to Limit. Tab taps go through an inner listener that marks the order as edited and
 * notifies the param listener; applyRecord turns that listener off while it selects the type from
 * a record. onUpdate shows or hides the selector depending on algo order support.
 */
package atws.shared.activity.orders;

import resources.StringResources;

import app.logging.StringUtils;
import app.resources.DimenRes;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.RowFilter;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import orders.OrderData;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.Filter2;

public class SimplifiedOrderTypeSelector extends BaseOrderHeader {

  protected final OrderEntryDataHolder dataHolder;
  protected final TabLayout tabLayout;
  private Filter2 valueChangeCallback;
  /**
   * Keeps only specs whose token equals LIMIT or MARKET; a null spec is rejected.
   */
  private final RowFilter typeFilter = new RowFilter() {
    public boolean isLimitOrMarket(OrderTypeSpec val) {
      OrderTypeToken orderType = val != null ? val.getOrderType() : null;
      return StringUtils.areEqual(orderType, OrderTypeToken.LIMIT) || StringUtils.areEqual(orderType, OrderTypeToken.MARKET);
    }

    @Override
    public boolean accept(Object obj) {
      OrderTypeSpec val = (OrderTypeSpec) obj;
      return isLimitOrMarket(val);
    }
  };
  /**
   * Tab positions are mapped back to specs by index into this list.
   */
  private final List<OrderTypeSpec> orderTypes = new ArrayList<>();
  private final TabSelectionListener tabListener = new TabSelectionListener();

  public static final OrderTypeSpec DEFAULT_ORDER_TYPE = new OrderTypeSpec(OrderTypeToken.LIMIT.getCode());

  public SimplifiedOrderTypeSelector(OrderEntryDataHolder dataHolder, View view,
                                     Activity activity, OrderParamItem.OrderParamListener listener) {

    // The tab and label view ids are passed as the first and second indices of the base header.
    super(view, activity, listener, ViewIds.simplifiedOrderTypeTabs, ViewIds.simplifiedOrderTypeLabel);
    this.dataHolder = dataHolder;
    // The root view of this item is used as the TabLayout.
    tabLayout = (TabLayout) getRootView();
    tabLayout.addOnTabSelectedListener(tabListener);
  }

  @Override
  public void applyRecord(Object _data) {
    // Tab selections made while loading the record are not treated as user edits and are not
    // reported to the listener.
    tabListener.disable();
    final OrderData data = (OrderData) _data;
    // The order type is read from getPortfolioRules. It may be a spec, a token or another object
    // whose text is parsed.
    Object value = data.getPortfolioRules();
    if (value instanceof OrderTypeSpec) {
      selectOrderType(OrderTypeDropDownBase.resolveStrategy((OrderTypeSpec) value, orderTypes));
    } else if (value instanceof OrderTypeToken) {
      OrderTypeToken token = (OrderTypeToken) value;
      OrderTypeSpec ordtype;
      if (!OrderTypeToken.isEmptyToken(token)) {
        ordtype = new OrderTypeSpec(token.getCode());
      } else {
        ordtype = null;
      }
      selectOrderType(OrderTypeDropDownBase.resolveStrategy(ordtype, orderTypes));
    } else {
      OrderTypeSpec ordtype;
      if (value != null && !StringUtils.isNullOrEmpty(value.toString())) {
        ordtype = parseValue(value.toString());
      } else {
        ordtype = null;
      }
      // If the parsed spec counts as no type it is dropped. The Limit fallback is then tried, and
      // the raw text, or an empty string, is written to the text view.
      if (OrderTypeSpec.isNoneType(ordtype)) {
        ordtype = null;
      }
      selectOrderType(ordtype);
      if (ordtype == null) {
        getTextView().setText(value != null ? value.toString() : "");
      }
    }
    tabListener.enable();
  }

  public void setValueChangeCallback(Filter2 valueChangeCallback) {
    this.valueChangeCallback = valueChangeCallback;
  }

  @Override
  public OrderTypeSpec parseValue(String rawValue) {
    for (OrderTypeSpec type : orderTypes) {
      OrderTypeToken orderToken = type.getOrderType();
      // Matches by token code or by label in list order, and the first match wins. No match yields
      // a new UNKNOWN spec, never null.
      if (StringUtils.textEquals(orderToken.getCode(), rawValue) || StringUtils.textEquals(orderToken.getLabel(), rawValue)) {
        return type;
      }
    }
    return new OrderTypeSpec(OrderTypeToken.UNKNOWN.getCode());
  }

  @Override
  public String formatValue(Object _value) {
    return getOrderTypeText((OrderTypeSpec) _value);
  }

  public String getOrderTypeText(OrderTypeSpec value) {
    return value != null ? value.getOrderType().getLabel() : "";
  }

  @Override
  public int getDefaultHint() {
    return StringResources.getDimension(DimenRes.orderTypeDefaultHint);
  }

  @Override
  public OrderTypeSpec getRawValue() {
    return (OrderTypeSpec) getValue2();
  }

  public void setOrderTypes(List<OrderTypeSpec> ords) {
    List<OrderTypeSpec> types = BaseUIUtil.filterList(ords != null ? ords : orderTypes, typeFilter);

    if (valueChangeCallback != null) {
      types = BaseUIUtil.filterItems(types, valueChangeCallback);
    }

    // An empty result with an already empty list returns early; an empty result otherwise clears
    // the list and removes the tabs. A set judged the same under ORDER_TYPE_EQUALITY returns
    // without touching the tabs.
    if (CommonUtils2.isCollectionEmpty(types)) {
      // Avoid removing the tabs if there is nothing to add right now
      if (CommonUtils2.isCollectionEmpty(orderTypes)) {
        return;
      }
      orderTypes.clear();
    } else {
      if (CollectionUtils.sameElements(orderTypes, types, OrderTypeDropDownBase.ORDER_TYPE_EQUALITY)) {
        return;
      }
      orderTypes.clear();
      orderTypes.addAll(types);
    }

    tabLayout.removeAllTabs();

    for (int i = 0; i < orderTypes.size(); i++) {
      OrderTypeSpec orderType = orderTypes.get(i);

      if (orderType != null) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(orderType.getOrderType().getLocalizedName());
        // Tabs are added unselected; selection comes later through selectOrderType.
        tabLayout.addTab(tab, false);
      } else {
        OrderLogger.logError("sometning wrong: Order Type is null");
      }
    }

    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      // Child 0 of a TabLayout is its tab strip; each tab view gets a right margin of 50 pixels.
      View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
      p.setMargins(0, 0, 50, 0);
      tab.requestLayout();
    }
  }

  // Falls back to DEFAULT_ORDER_TYPE when the value is not in the list
  protected void selectOrderType(OrderTypeSpec value) {
    int pos = orderTypes.indexOf(value);
    if (pos < 0) {
      CommonUtils2.logWarning(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", value, DEFAULT_ORDER_TYPE));
      pos = orderTypes.indexOf(DEFAULT_ORDER_TYPE);
    }

    if (pos >= 0) {
      // Stores the value through the base setter, because this class's setValue would call
      // selectOrderType again.
      super.setValue(orderTypes.get(pos));
      TabLayout.Tab tab = tabLayout.getTabAt(pos);
      // While the tab listener is enabled, selecting a different tab reaches onTabSelected, which
      // marks the order edited and notifies the listener. When pos stays below zero, neither the
      // value nor the tab changes.
      tab.select();
    }

    // Also enabled when there are no or only one order type
    setEnabled2(isEnabled() || CommonUtils2.isCollectionEmpty(orderTypes) || orderTypes.size() == 1);
  }

  @Override
  public void setValue(Object value) {
    selectOrderType((OrderTypeSpec) value);
  }

  @Override
  public void setEnabled2(boolean value) {
    // Also enabled when there are no or only one order type
    super.setEnabled2(value || CommonUtils2.isCollectionEmpty(orderTypes) || orderTypes.size() == 1);
  }

  /**
   * Shows the selector according to the algo order support of the data holder.
   */
  @Override
  public void onUpdate() {
    boolean supportsServerSmartCombo = dataHolder.supportsAlgoOrders();
    // Passing support as the read-only flag makes the tabs visible when algo orders are supported
    // and gone otherwise (see BaseOrderHeader.setReadOnly).
    setReadOnly(supportsServerSmartCombo);
  }

  private class TabSelectionListener implements TabLayout.OnTabSelectedListener {

    /**
     * Off while applyRecord selects a type, so selection made from code is ignored.
     */
    private boolean enabled = true;

    void enable() {
      enabled = true;
    }

    void disable() {
      enabled = false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      if (!enabled) {
        return;
      }

      dataHolder.markEdited();
      int pos = tab.getPosition();
      // A position past the end of the list gives null. When the spec counts as no type, it is
      // logged and nothing is selected or reported.
      OrderTypeSpec orderType = pos < orderTypes.size() ? orderTypes.get(pos) : null;

      if (!OrderTypeSpec.isNoneType(orderType)) {
        selectOrderType(orderType);
        getListener().onChange(SimplifiedOrderTypeSelector.this, orderType);
      } else {
        CommonUtils2.logError(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", pos, orderTypes));
      }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
  }
}
