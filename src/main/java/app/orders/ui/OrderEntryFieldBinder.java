package app.orders.ui;

import android.view.View;

import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderTouchHandler;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.Notifier;

import app.logging.StringUtils;

import java.util.Collections;
import java.util.List;

import orders.OrderData;
import orders.OrderPresets;
import control.Record;
import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * Base binder between an order parameter and its editor views. It keeps the value in value2 and
 * reports changes to the parameter listener.
 */
public abstract class OrderEntryFieldBinder extends OrderParamItem implements Notifier {

    public Object value2;

    public List choices;

    public OrderTouchHandler touchTracker;

    public final OrderEntryHost host2;

    public final View view;

    public OrderEntryFieldBinder(OrderEntryHost host, OrderEditorParams builder) {
        super(builder);
        this.host2 = host;
        this.view = builder.getView();
        // The host is passed to the binding only when one exists.
        if (getBinding() != null) {
            getBinding().setHost(host);
        }
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams builder) {
        // Bindings created here have no editor type.
        return new OrderFieldHolder(null, this, builder);
    }

    /** The error of the field's market hours choice; none unless a field checks hours. */
    public String getHoursError() {
        return null;
    }

    @Override
    public String getHelpText() {
        String hoursError = getHoursError();
        if (StringUtils.isNotEmpty(hoursError)) {
            return hoursError;
        }
        // getOrderRules never returns null here. A preset error from the rules takes priority over
        // the standard help text.
        OrderPresets ruleData = getOrderRules().getRuleData();
        String presetErrorMessage = ruleData != null ? ruleData.getError() : null;
        return StringUtils.isNotEmpty(presetErrorMessage) ? presetErrorMessage : super.getHelpText();
    }

    @Override
    public void applyRecord(Object record) {
        applyOrder((OrderData) record);
    }

    public List getVisibleChoices() {
        return Collections.emptyList();
    }

    public void applyIncrement(boolean increase) {
        // Binders without stepping support only log when a step is requested.
        CommonUtils2.logWarning(this.getClass().getName() + " doesn't support applyIncrement");
    }

    /**
     * Updates the value only when it differs from the current one.
     */
    public void setValueIfChanged(Object value) {
        // Setting the current value again does nothing: no apply, no activation and no listener
        // call.
        if (!StringUtils.isEqual(value, getRawValue())) {
            applyValue(value);
            setActive(true);
            notifyListener(value);
        }
    }
    
    /**
     * Called by the text editor when value is interactively added.
     */
    public final void updateValue(Object value) {
        // The listener runs before updateValidity, so it sees the new value with the old validity
        // state.
        value2 = value;
        setActive(true);
        notifyListener(value);                
        updateValidity();
    }

    public final void notifyListener(Object p) {
        OrderParamListener listener = getListener();
        if (listener != null) {
            listener.onChange(this, p);     
        }
    }

    public List getOptions() {
        return choices;
    }

    public OrderTouchHandler getTouchTracker() {
        return touchTracker;
    }

    @Override
    public Object parseValue(String text) {
        return null;
    }

    public void setTouchTracker(OrderTouchHandler tracker) {
        touchTracker = tracker;
    }

    @Override
    public String formatValue(Object value) {
        return null;
    }

    public OrderEntryHost getHost() {
        return host2;
    }

    public OrderEntryHost oeProvider() {
        return host2;
    }

    /**
     * Id of the hidden view that takes the focus away from this field's editor.
     */
    public int getFocusRequesterId() {
        return atws.app.R.id.hidden_focus_requester;
    }

    /**
     * The field follows the form: read-only while the form is.
     */
    public void updateEditable() {
        setReadOnly(getHost().isReadOnlyForm());
    }

    /**
     * Facade to {@link OrderUtils#parsePriceValue(String, OrderRulesResponse)} allowing treat empty string as zero.
     */
    public Double parsePrice(String value, OrderRulesResponse rules) {
        // A null, empty or whitespace-only value becomes 0.0. Any other value is parsed untrimmed,
        // e.g. " 1.5" is passed as " 1.5".
        if (StringUtils.isEmpty(StringUtils.notNull(value).trim())) {
            return 0.0;
        }
        return OrderUtils.parsePriceValue(StringUtils.notNull(value), rules);
    }

    @Override
    public Object getRawValue() {
        return value2;
    }

    /** The view that shows the field's value; null before the binding exists. */
    public View getValueView() {
        OrderFieldHolder binding = getBinding();
        return binding != null ? binding.getValueView() : null;
    }

    /** The field's value holder (the raw value). */
    @Override
    public OrderParamValueHolder getValue() {
        return (OrderParamValueHolder) getRawValue();
    }

    public void setOptions(List options) {
        choices = options;
    }

    public void updateFromEditor(Object value) {
        getBinding().setValueAndRefresh(value);
    }

    @Override
    public OrderFieldHolder getBinding() {
        return (OrderFieldHolder) super.getBinding();
    }

    /** The record of the order's contract. */
    public Record record() {
        return getHost().getRecord();
    }

    /** The field's view follows the update of the field. */
    @Override
    public void onUpdate() {
        OrderFieldHolder binding = getBinding();
        if (binding != null) {
            binding.onUpdate();
        }
    }

    public OrderRulesResponse orderRules() {
        return getOrderRules();
    }

    /** Marks the value as changed (pending) or not. */
    public void setChanged(boolean changed) {
        setPendingFlag(changed);
    }

    /** The screen goes away: the field's dialog is closed. */
    public void onDestroy() {
        destroy();
    }

    /** The views of the field: its own view and, once bound, the label, value and action views. */
    public View[] getAllViews() {
        OrderFieldHolder binding = getBinding();
        if (binding == null) {
            return new View[] {view};
        }
        return new View[] {view, binding.getLabelView(), binding.getValueView(), binding.getActionView()};
    }

    /** The label of the field: its title. */
    public int getLabelResId() {
        return getTitleResId();
    }

    /** The label of the field's view, or null before the field is bound or when it has none. */
    public OrderFieldViews.FieldTextView getCallback() {
        OrderFieldHolder binding = getBinding();
        return binding != null ? binding.getTextWrapper() : null;
    }

    public abstract void applyOrder(OrderData order);

    /** The binding of the field's views; null before it exists. */
    public OrderFieldHolder getViewHolder() {
        return getBinding();
    }

    /** The value as the order ticket stores it: its formatted text, null without a value. */
    public String valueAsString() {
        Object value = getRawValue();
        return value != null ? formatValue(value) : null;
    }

    /** Drops the value and empties the field. */
    public void clear() {
        setValue(null);
    }

    /** Takes this field's value from an order ticket; a field the ticket holds nothing for keeps its value. */
    public void applyOrderData(OrderDataParcelable ticket) {
        String text = ticket != null ? ticketValue(ticket) : null;
        if (text != null) {
            setValue(parseValue(text));
        }
    }

    /** The ticket's text for this field; none in the base. */
    protected String ticketValue(OrderDataParcelable ticket) {
        return null;
    }

    @Override
    public void setEnabled2(boolean enabled) {
        // Because && binds tighter than ||, this stays enabled when asked, or when exactly one
        // choice is visible and the value is valid. With the default empty choice list only the
        // first case applies.
        super.setEnabled2(enabled || getVisibleChoices().size() == 1 && isValid());
    }

    @Override
    public void notifyChanged() {
        OrderFieldHolder holder = getBinding();
        // Without a binding this does nothing; with one it stops any running step repeaters.
        if (holder != null) {
            holder.onCreate();
        }
    }

    @Override
    public boolean isReadOnly() {
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        OrderRulesResponse rules = super.getOrderRules();
        // Never returns null; a default rules object stands in when none is set.
        return rules == null ? OrderRulesResponse.createDefault() : rules;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyValue(Object value) {
        value2 = value;
        updateValidity();
    }

    @Override
    public void updateValidity() {
        // Preview mode marks the field valid regardless of its value.
        applyValidity(host2.isPreviewMode() || isValidValue(getRawValue()));
    }
    
}
