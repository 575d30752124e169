/*
 * Drop-down order field. It shows a list of items through an ArrayAdapter and a
 * DropDownFieldEditor controller. The full item list lives in the inherited listeners collection;
 * setItems copies the items that pass m_filter into m_adapter and keeps or moves the selection.
 * The controller is created by ControllerBinder.createHelper during the parent constructor, so it
 * already exists when this constructor refreshes it. Selection changes from the controller flow
 * through SpinnerController into onValueChanged, which notifies the listener. SpinnerCallbacks
 * answers the controller's host queries from this item. setProgressVisible switches between the
 * live drop-down and a plain text view, depending on whether there is a real choice.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.logging.StringUtils;
import resources.StringResources;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.Filter2;

public abstract class OrderParamItemSpinner extends OrderParamItem {

    public static final int PADDING_START = StringResources.getDimension(DimenRes.paddingStart);
    public static final int PADDING_END = StringResources.getDimension(DimenRes.paddingEnd);
    /** Gap between a field and its drop-down window, and the narrowest drop-down. */
    public static final int WINDOW_OFFSET = StringResources.getDimension(DimenRes.dropDownWindowOffset);
    public static final int MIN_DROP_DOWN_WIDTH = StringResources.getDimension(DimenRes.dropDownMinWidth);

    public static final Rect DEFAULT_RECT = new Rect(-20, -20, 20, 20);
    public static final Rect ANCHOR_RECT = new Rect(-60, -20, 20, 20);

    /**
     * A separate list kept only through getAllItems and setAllItems; setItems does not read it.
     */
    public final List m_allItems;

    public Filter2 m_filter;
    public ArrayAdapter m_adapter;

    /**
     * The value this item last selected or applied; it can differ from the controller's selection
     * until the two are synced.
     */
    public Object m_selected;
    /**
     * A value shown in the adapter even when it is not among the items. It is set only once until
     * clearPending is called, and restorePending re-adds it after each rebuild.
     */
    public Object m_pending;

    public DropDownFieldEditor m_controller;
    /**
     * Final fields are assigned after the parent constructor returns, so any callback run during
     * that constructor sees m_hintView as null.
     */
    public final TextView m_hintView;

    public OrderParamItemSpinner(OrderScreenHost host, List initialItems, View rowView,
                                 int textId, int buttonId, int hintId, OrderParamItem.OrderParamListener l) {
        super(new OrderEditorParams()
                .setActivity(host.getActivity())
                .setItems(initialItems)
                .setView(rowView)
                .setFirstIndex(textId)
                .setSecondIndex(buttonId)
                .setListener(l)
                .setParent(host)
        );
        m_allItems = new ArrayList();
        // Integer.MAX_VALUE as hintId means the row has no hint view.
        m_hintView = (hintId != Integer.MAX_VALUE) ? (TextView) rowView.findViewById(hintId) : null;
        m_controller.refreshView();
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams params) {
        return new ControllerBinder(this, params);
    }

    @Override
    public String getHelpText() {
        // An error text from the rules' preset data takes priority over the normal help text.
        OrderRulesResponse orderRules = getOrderRules();
        OrderPresets orderPresets = orderRules != null ? orderRules.getRuleData() : null;
        String error = orderPresets != null ? orderPresets.getError() : null;
        return StringUtils.isNotEmpty(error) ? error : super.getHelpText();
    }

    public ArrayAdapter getAdapter() {
        return m_adapter;
    }

    /** The items of the adapter changed: its list is redrawn. */
    public void notifyDataChanged() {
        m_adapter.notifyDataSetChanged();
    }

    /** Tells the listener the field's current value. */
    public void notifyChanged() {
        getListener().onChange(this, getValue());
    }

    /** Looks up the optional views of the field's row; called once the views are bound. */
    public void findViews() {
    }

    @Override
    public void onInit() {
        super.onInit();
        findViews();
    }

    /** The layout of one row of the drop-down list. */
    public int getLayoutResId() {
        return LayoutIds.dropDownItem;
    }

    /**
     * Adds the pending value only when the adapter lacks it, so repeated calls do not duplicate
     * it.
     */
    public void restorePending() {
        if ((m_pending != null) && m_adapter.getPosition(m_pending) < 0)
            m_adapter.add(m_pending);
    }

    @Override
    public Object getRawValue() {
        Object value = m_controller.getSelectedValue();
        // While enabled with nothing selected in the controller, the last stored value is reported
        // instead of null.
        return (isEnabled() && value == null) ? getValue2() : value;
    }

    /**
     * A null or empty list leaves the current items unchanged, so setItems with an empty list
     * rebuilds the adapter from the old items.
     */
    public void updateItems(List items) {
        if (listeners != null && !CommonUtils2.isCollectionEmpty(items)) {
            listeners.clear();
            listeners.addAll(items);
        }
    }

    /**
     * True hides the drop-down and shows the plain text view, disables clicks on the controller
     * and hides the hint. False does the reverse.
     */
    public void setProgressVisible(boolean show) {
        getRootView().setVisibility(show ? View.GONE : View.VISIBLE);
        getTextView().setVisibility(show ? View.VISIBLE : View.GONE);
        if (m_controller != null) {
            m_controller.setClickEnabled(!show);
        }
        if (m_hintView != null) {
            BaseUIUtil.setVisibleOrGoneAll(!show, m_hintView);
        }
    }

    public void onDropDownModeChanged(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        notSupported("changeOrderTypeDropDownMode");
    }

    public void resetController() {
        m_controller.updateTouchDelegate();
    }

    public boolean containsItem(Object o) {
        return listeners.contains(o);
    }

    public void setPending(Object o) {
        if (m_pending == null) {
            m_pending = o;
            restorePending();
        }
    }

    public class SpinnerController extends DropDownFieldEditor {
        public SpinnerController(SpinnerCallbacks callbacks) {
            super(callbacks);
        }

        /**
         * The error state is cleared before the listener hears the change, and validity is checked
         * last, after the view shows the new value.
         */
        @Override
        public void onSelectionChanged(Object oldVal, Object newVal) {
            clearErrorState();
            onValueChanged(oldVal, newVal);
            refreshView();
            updateValidity();
        }

        @Override
        public void openDialog(Activity activity, View invoker) {
            clearErrorState();
            super.openDialog(activity, invoker);
        }

    }

    /**
     * Answers the drop-down controller's host queries from the enclosing item. reset, refresh and
     * invalidate open the IBot, decision-maker and preset editors. By default those editors only
     * log through notSupported unless a subclass overrides them.
     */
    public class SpinnerCallbacks extends OrderFieldViews.FieldDialogHost implements DropDownFieldEditor.DropDownHost {

        public SpinnerCallbacks(OrderFieldViews container) {
            super(container);
        }

        @Override
        public TextView getTextView() {
            return m_hintView;
        }

        @Override
        public ArrayAdapter getAdapter() {
            return m_adapter;
        }

        @Override
        public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
            onDropDownModeChanged(mode);
        }

        @Override
        public void reset() {
            openIBot();
        }

        @Override
        public void refresh() {
            openDecisionMaker();
        }

        @Override
        public ViewGroup getContainer() {
            return getHost().getContainerView();
        }

        @Override
        public View getSelectableView() {
            return OrderParamItemSpinner.this.getRootView();
        }

        @Override
        public boolean isSelectable() {
            return hasPendingChange();
        }

        @Override
        public Activity getActivity10() {
            return OrderParamItemSpinner.this.getHost().getActivity();
        }

        @Override
        public Rect getTouchBounds() {
            return ANCHOR_RECT;
        }

        @Override
        public void invalidate() {
            openPresetEditor();
        }

        @Override
        public float measureItem(TextPaint paint, Object item) {
            // Items are measured by their formatted text, so width follows formatValue and not
            // toString.
            return paint.measureText(formatValue(item));
        }

        @Override
        public String formatValue(Object item) {
            return OrderParamItemSpinner.this.formatValue(item);
        }

        @Override
        public Object createPlaceholderItem(String value) {
            return createItem(value);
        }

        @Override
        public String getTitle() {
            return getPresetName();
        }

        @Override
        public Rect getAnchorRect() {
            return defaultRect();
        }
    }

    public abstract Object parseValue2(String text);

    /** An item for a text that is not among the items; by default the text parsed as a value. */
    public Object createItem(String text) {
        return parseValue2(text);
    }

    @Override
    public void onReset() {
        super.onReset();
        m_adapter.notifyDataSetChanged();
        BaseUIUtil.setBoldOrNormal(m_hintView, hasPendingChange());
    }

    public List getItems() {
        return listeners;
    }

    public Filter2 getFilter() {
        return m_filter;
    }

    public void setFilter(Filter2 filter) {
        m_filter = filter;
    }

    public Comparator getComparator() {
        return null;
    }

    public void clearPending() {
        removeFromAdapter();
        m_pending = null;
    }

    public final void removeFromAdapter() {
        if (m_adapter != null) {
            m_adapter.remove(m_pending);
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        resetController();
    }

    @Override
    public boolean isValidValue(Object value) {
        return m_adapter.getPosition(value) >= 0;
    }

    @Override
    public void setReadOnly(boolean b) {
        super.setReadOnly(b);
        if (b)
            resetController();
    }

    public boolean isClearable() {
        return true;
    }

    /**
     * When the value's position matches the current one, or the value is missing and the field
     * cannot be cleared, it is set directly on the controller. Otherwise the controller moves to
     * the new position. That position is -1 for null or absent values, which clears the selection.
     */
    @Override
    public void applyValue(Object newVal) {
        int pos = m_controller.getSelectedPosition();
        m_selected = newVal;
        int newPos = m_adapter.getPosition(newVal);
        if (newVal == null) {
            newPos = -1;
        }
        if ((newPos == pos) || (newPos == -1 && !isClearable())) {
            m_controller.setSelectedValue(m_selected);
            m_controller.refreshView();
        } else {
            m_controller.selectPosition(newPos);
        }
        updateValidity();
    }

    public void restoreSelection() {
        if (getRawValue() != null) {
            m_controller.setSelectedValue(getRawValue());
        } else {
            m_controller.selectPosition(0);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // Plain text is shown when enabled, not editable, being made non-editable, or when the
        // value is valid and the list has at most one item.
        setProgressVisible(isEnabled() || !isEditable() || !editable || (isValidValue(getRawValue()) && hasSingleItem()));
    }

    public List getAllItems() {
        return m_allItems;
    }

    public void setAllItems(List newItems) {
        m_allItems.clear();
        if (!CommonUtils2.isCollectionEmpty(newItems)) {
            m_allItems.addAll(newItems);
        }
    }

    public void selectValue(Object value) {
        Object current = getValue2();
        setValue(value);
        // onValueChanged fires only if the value held before setValue differs from value.
        if (!StringUtils.objectEquals(value, current)) {
            onValueChanged(current, value);
        }
    }

    /**
     * Rebuilds the adapter from the new items. It skips the work when there is no filter and the
     * content matches the current items. Adapter notifications are turned off while items are
     * added and sent once at the end. For a clearable field, the old selection is kept if it
     * survived the filter; otherwise the first item is selected and onItemReplaced is called. If
     * nothing is left, the selection becomes null. A non-clearable field keeps m_selected as it
     * was.
     */
    public void setItems(List newItems) {
        if (getFilter() == null && CollectionUtils.isSameContent(newItems, getItems(), getComparator()))
            return;
        updateItems(newItems);

        Object oldValue = m_controller.getSelectedValue();
        boolean valuePicked = false;
        m_adapter.setNotifyOnChange(false);
        m_adapter.clear();

        if (listeners != null && !listeners.isEmpty()) {

            for (Object item : listeners) {
                if (m_filter == null || m_filter.accept(item)) {
                    m_adapter.add(item);
                } else
                    continue;

                // Only the first item equal to the old selection updates the text, even if equal
                // items repeat.
                if (!valuePicked && StringUtils.objectEquals(oldValue, item)) {
                    valuePicked = true;
                    updateText(item);
                }
            }

            if (isClearable()) {
                if (valuePicked && oldValue != null) {
                    m_selected = oldValue;
                    updateText(m_selected);
                    m_controller.selectPosition(m_adapter.getPosition(m_selected));
                } else if (m_adapter.getCount() > 0) {
                    Object oldSelected = m_selected;
                    Object newSelected = m_adapter.getItem(0);
                    m_selected = newSelected;
                    updateText(m_selected);
                    m_controller.selectPosition(0);
                    onItemReplaced(oldSelected, m_selected);
                } else {
                    m_selected = null;
                }
            }
        }

        restorePending();
        updateValidity();
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void setValue(Object value) {
        // A value missing from the items is appended and the adapter rebuilt first, so it has a
        // position when the parent stores it, unless the filter rejects it.
        if (isSelectable(value)) {
            List newItems = new ArrayList(getItems());
            newItems.add(value);
            setItems(newItems);
        }
        super.setValue(value);
        setProgressVisible(isEnabled() || (isValidValue(value) && hasSingleItem()));
    }

    public boolean isSelectable(Object value) {
        return value != null && !containsItem(value);
    }

    /**
     * The value the field stands for while nothing is chosen: the first item of its list, null
     * when the list is empty or not built yet.
     */
    public Object getDefaultValue() {
        return m_adapter != null && m_adapter.getCount() > 0 ? m_adapter.getItem(0) : null;
    }

    /**
     * An empty list also counts as a single item.
     */
    public boolean hasSingleItem() {
        return m_adapter.getCount() <= 1;
    }

    public void onItemReplaced(Object oldVal, Object newVal) {
    }

    /**
     * A detailed listener also receives the old value. The text view shows the new value only when
     * the field is enabled, or when a single valid item leaves no real choice.
     */
    public void onValueChanged(Object oldVal, Object newVal) {
        OrderParamItem.OrderParamListener listener = getListener();
        if (listener instanceof OrderParamItem.OrderParamDetailedListener) {
            ((OrderParamItem.OrderParamDetailedListener) listener).onChangeDetailed(this, newVal, oldVal);
        } else {
            listener.onChange(this, newVal);
        }
        if (isEnabled() || (hasSingleItem() && isValidValue(newVal))) {
            getTextView().setText(formatValue(newVal));
            setProgressVisible(true);
        }
    }

    public void openDecisionMaker() {
        notSupported("openDecisionMakerEditor");
    }

    @Override
    public void applyEnabled() {
        super.applyEnabled();
        // Shows plain text when enabled, not editable, or when the one valid item leaves nothing
        // to pick and custom values are not allowed.
        setProgressVisible(isEnabled()
                || !isEditable()
                || (isValidValue(getRawValue()) && hasSingleItem() && !isCustomAllowed())
        );
    }

    public void openPresetEditor() {
        notSupported("openPresetEditor");
    }

    public void openIBot() {
        notSupported("openIBotActivity");
    }

    public boolean isCustomAllowed() {
        return false;
    }

    public String getPresetName() {
        notSupported("getOrderPresetName");
        return "";
    }

    /**
     * Unsupported operations only log a debug message naming the method and the concrete class; no
     * exception is thrown.
     */
    public final void notSupported(String methodName) {
        String message = String.format("%s isn't supported by %s", methodName, getClass().getName());
        CommonUtils2.logDebug(message);
    }

    public DropDownFieldEditor getController() {
        return m_controller;
    }

    public void refreshController() {
        DropDownFieldEditor controller = getController();

        if (controller != null) {
            controller.refreshView();
        }
    }

    /**
     * Binding whose helper is the drop-down controller. Building the helper also stores the
     * controller in m_controller, which the rest of the item depends on.
     */
    public class ControllerBinder extends OrderFieldViews {
        public ControllerBinder(OrderParamItem owner, OrderEditorParams params) {
            super(owner, params);
        }

        @Override
        public DialogAnchorController createHelper() {
            SpinnerCallbacks callbacks = createCallbacks(this);
            m_controller = createController(callbacks);
            return m_controller;
        }

    }

    public DropDownFieldEditor createController(SpinnerCallbacks callbacks) {
        return new SpinnerController(callbacks);
    }

    public SpinnerCallbacks createCallbacks(OrderFieldViews container) {
        return new SpinnerCallbacks(container);
    }

    /**
     * The adapter gets its own copy of the items. The raw value is selected when present,
     * otherwise the first position.
     */
    @Override
    public void initBinding(Activity activity, List items) {
        super.initBinding(activity, items);
        updateItems(items);
        m_adapter = createAdapter(activity, new ArrayList(items), m_controller);

        Object raw = getRawValue();
        if (raw != null) {
            m_controller.setSelectedValue(raw);
        } else {
            m_controller.selectPosition(0);
        }
    }

    public DropDownFieldEditor.DropDownAdapter createAdapter(Activity activity, List items, DropDownFieldEditor controller) {
        return new DropDownFieldEditor.DropDownAdapter(activity, getLayoutResId(), items, controller);
    }

    /**
     * Static accessors reading and writing an item's drop-down state from outside the item.
     */
    public static ArrayAdapter adapterOf(OrderParamItemSpinner subject) {
        return subject.m_adapter;
    }

    public static Filter2 filterOf(OrderParamItemSpinner subject) {
        return subject.m_filter;
    }

    public static Object selectedOf(OrderParamItemSpinner subject) {
        return subject.m_selected;
    }

    public static DropDownFieldEditor controllerOf(OrderParamItemSpinner subject) {
        return subject.m_controller;
    }

    public static TextView hintViewOf(OrderParamItemSpinner subject) {
        return subject.m_hintView;
    }

    public static void setSelected(OrderParamItemSpinner subject, Object selected) {
        subject.m_selected = selected;
    }

    public static void setController(OrderParamItemSpinner subject, DropDownFieldEditor controller) {
        subject.m_controller = controller;
    }

    public static Rect defaultRect() {
        return DEFAULT_RECT;
    }
}
