/*
 * Base class for a single order-entry field. It holds the field's value, state flags and order
 * rules, and it drives an OrderFieldViews binding that draws the label, value and dialog. A field
 * is built in one of two ways. With editor params, the views are created and bound at once. With
 * activity, listener and host, binding stays null until bind is called. Subclasses supply the raw
 * value and how values are parsed, formatted and applied. setValue stores a value and then shows
 * and applies it, and changes reach the OrderParamListener. Rule checks combine isValidValue with
 * the invalid fields listed in the order rules' presets.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import app.resources.DimenRes;

import resources.AppResources;

import utils.PrefixedLogger2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import orders.LabeledInt;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

public abstract class OrderParamItem {

    public final List listeners = new ArrayList();

    /**
     * locked, dirty, hidden, readOnly and enabled all start false, while editable starts true.
     * setDisabled writes locked and setModified writes dirty.
     */
    public boolean locked;
    public boolean dirty;
    public boolean editable = true;
    public OrderRulesResponse orderRules;
    public boolean hidden;
    public String text;
    public boolean readOnly;
    public boolean enabled;

    public final Activity activity;

    public final PrefixedLogger2 priceFormatter;

    public OrderParamListener listener;
    public final OrderScreenHost host;
    public Object value;

    /**
     * Stays null until bind runs. The methods that reach the views dereference it without a check,
     * so they need bind to have happened first.
     */
    public OrderFieldViews binding;
    public Object data;

    public void setReadOnly(boolean value) {
        readOnly = value;
        binding.setRootVisible(value);
    }

    public OrderParamItem(OrderEditorParams builder) {
        // The three-argument constructor runs first, so the logger exists before createBinding is
        // called. An override of createBinding can return null to leave the field unbound.
        this(builder.getActivity(), builder.getListener(), builder.getParent());
        OrderFieldViews views = createBinding(builder);
        if (views != null) {
            bind(views, builder.getItems());
        }
    }

    public OrderParamItem(Activity activity, OrderParamListener listener, OrderScreenHost host2) {
        this.activity = activity;
        this.host = host2;
        this.listener = listener;
        // getFieldSpec is called here while the object is still being built, so an override must
        // not rely on fields that its own class sets.
        priceFormatter = new PrefixedLogger2(getFieldSpec().getLabel());
    }

    /**
     * Null or empty input gives an empty string, and a single space is kept as it is. Anything
     * else is trimmed: "  5 " gives "5" and " " stays " ".
     */
    public static String trimOrEmpty(String v) {
        String r = "";
        if(StringUtils.isNotEmpty(v)) {
            r = StringUtils.areEqual(" ", v) ? v : v.trim();
        }
        return r;
    }

    public int getTitleResId() {
        return AppResources.getDimension(DimenRes.paramTitle);
    }

    public OrderFieldViews getBinding() {
        return binding;
    }

    public OrderFieldViews createBinding(OrderEditorParams p) {
            return new OrderFieldViews(this, p);
    }

    public String getHelpText() {
        return null;
    }

    /** Shows the field's help text in the help dialog, as a tap on its label does. */
    public void showHelp() {
        binding.showErrorDialog(this, getHostView());
    }

    /** The field's editor dialog shows the contract's record (quotes) along with the value. */
    public boolean showsRecordInDialog() {
        return false;
    }

    public abstract void applyRecord(Object data);

    public abstract void applyValue(Object value);

    public abstract String formatValue(Object value);

    public abstract Object parseValue(String value);

    public Object getValue2() {
        return value;
    }

    /**
     * The value last set on the field.
     */
    public Object getValue() {
        return value;
    }

    public boolean isSupported2(OrderRulesType typeNew) {
        return false;
    }

    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.NO_TYPE;
    }

    public String getDisplayText() {
        // A null raw value gives null and never reaches formatValue.
        Object value = getRawValue();
        return value != null ? formatValue(value) : null;
    }

    public boolean acceptsInput() {
        return true;
    }

    public String getLabelText()  {
        return null;
    }

    public int getMaxRange() {
        return Integer.MAX_VALUE;
    }

    /**
     * Only stores the flag. The views follow on the next applyEnabled.
     */
    public void setHidden(boolean flag) {
        hidden = flag;
    }

    /** The field is shown (not hidden). */
    public boolean isShowing() {
        return !hidden;
    }

    public int getMaxLines() {
        return Integer.MAX_VALUE;
    }

    public void setPendingFlag(boolean flag) {
        dirty = flag;
    }

    public abstract Object getRawValue();

    public boolean isValid() {
        return isValidValue(getRawValue());
    }

    public TextView getTextView() {
        return binding.getLabelView();
    }

    /** The field's value view when it is an edit text, else null. */
    public EditText getEditText() {
        return binding.getEditView();
    }

    public boolean isPending() {
        return dirty;
    }

    /**
     * The field holds a change that is not applied yet.
     */
    public boolean hasPendingChange() {
        return isPending();
    }

    public OrderParamListener getListener() {
        return listener;
    }

    public View getFocusView() {
        return binding.getFocusView();
    }

    public void onInit() {

    }

    /**
     * The binding is stored, prepared and bound before the onInit hook runs. Only then does
     * initBinding show the views with the given items, so onInit can already reach bound views.
     */
    public final void bind(OrderFieldViews binding, List list) {
        this.binding = binding;
        binding.prepare();
        this.binding.bindViews();
        onInit();
        initBinding(activity, list);
    }

    public DialogAnchorController getDialogHelper() {
        return binding.getHelperInstance();
    }

    public void onReset() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public void onUpdate() {
    }

    /** The holder redraws its rows: by default the row updates itself (onUpdate). */
    public void refreshControls() {
        onUpdate();
    }

    /** The screen showing the row was resumed. */
    public void onResume() {
    }

    /** Tells the listener that the row's value changed without a new value being set through it. */
    public void notifyValueChanged() {
        listener.onChange(this, getValue());
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Every value passes here, and subclasses narrow the check. isValid, updateValidity and
     * m_checkRules all go through this method.
     */
    public boolean isValidValue(Object value) {
        return true;
    }

    /** The field's order rules arrived. */
    public boolean isReady() {
        return getOrderRules() != null;
    }

    /** A value forced onto the field that wins over the one chosen in its view; null when none. */
    public Object overrideValue;

    public boolean isOverridden() {
        return overrideValue != null;
    }

    public Object getOverrideValue() {
        return overrideValue;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object newData) {
        data = newData;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * The dialog lives in the binding's DialogAnchorController, so both reading and setting it
     * need the binding.
     */
    public Dialog getDialog() {
        return getDialogHelper().getDialog();
    }

    public void setDialog(Dialog dialog) {
        getDialogHelper().setDialog(dialog);
    }

    public boolean m_isShowingDialog() {
        // Having no dialog counts as not showing.
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    public void applyEnabled() {
        // Passes both enabled and hidden to the binding in one call, so a change made through
        // setHidden shows only after this runs.
        binding.updateState(enabled, hidden);
    }

    public void initBinding(Activity activity, List items) {
        binding.onShow(activity, items);
    }

    public void clearErrorState() {
        binding.requestFocusOnFocusView();
    }

    public View getRootView() {
        return binding.getValueView();
    }

    public OrderFieldViews.FieldTextView getPicker() {
        return binding.getTextWrapper();
    }

    public void setListener(OrderParamListener listener2) {
        listener = listener2;
    }

    public void setText2(String text2) {
        text = text2;
    }

    public String getText2() {
        return text;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Comes from the host's order record rather than from a field of this class.
     */
    public Record getRecord6() {
        return host.getOrderRecord();
    }

    public Record getRecord() {
        return getRecord6();
    }

    public OrderScreenHost getHost() {
        return host;
    }

    public void m_hideDialog() {
        binding.dismiss();
    }

    /**
     * Closes the field's dialog when one is open, so it does not outlive the screen.
     */
    public void destroy() {
        // Unlike the other view methods, this one checks for a missing binding, so it can run on a
        // field that was never bound.
        DialogAnchorController helper = binding != null ? getDialogHelper() : null;
        Dialog dialog = helper != null ? helper.getDialog() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Stores the flag and also updates the value view. onEditableChanged only updates the view.
     */
    public void setEditable(boolean guiMode) {
        editable = guiMode;
        binding.setValueEnabled(guiMode);
    }

    /** The field became editable or not: its value view follows. */
    public void onEditableChanged(boolean editable) {
        binding.setValueEnabled(editable);
    }

    /** Shows a value in the field's label view without storing it. */
    public void showValue(Object value) {
        updateText(value);
    }

    /** Shows a value in the field's text view; null shows as empty text. */
    public void updateTextView(Object value) {
        TextView textView = getTextView();
        if (textView != null) {
            textView.setText(value != null ? formatValue(value) : "");
        }
    }

    public void setEnabled2(boolean b) {
        // Storing the flag and then calling applyEnabled pushes it, together with hidden, to the
        // views.
        enabled = b;
        applyEnabled();
    }

    public boolean m_checkRules() {
        // True only when the raw value fails isValidValue and the order rules also mark this field
        // invalid (see checkAllowed).
        return checkAllowed(isValidValue(getRawValue()));
    }

    public boolean checkRules() {
        return m_checkRules();
    }

    public void hideDialog() {
        m_hideDialog();
    }

    public boolean isShowingDialog() {
        return m_isShowingDialog();
    }

    public void updateText(Object value) {
        applyText(value != null ? formatValue(value) : "");
    }

    public void applyText(String newText) {
        binding.setLabelText(newText);
    }

    public void setValue(Object value) {
        // The value is stored before the views hear of it, so a getValue call made from applyValue
        // already returns it.
        this.value = value;
        m_setValue(value);
    }

    /**
     * Writes the formatted value to the label, or empty text for null, then hands the value to
     * applyValue.
     */
    public void m_setValue(Object value2) {
        updateText(value2);
        applyValue(value2);
    }

    /**
     * Stores the value only. There is no text update and no applyValue call.
     */
    public void setValue2(Object value2) {
        value = value2;
    }

    public boolean isActiveAndRequired() {
        return isActive() && isRequired();
    }

    public void applyValidity(boolean invalid) {
        binding.applySelection(invalid);
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public void setOrderRules(OrderRulesResponse newOrderRules) {
        orderRules = newOrderRules;
    }

    /**
     * Returns false at once when the value passed. Otherwise it returns true only when the rules'
     * presets list this field's spec value among their invalid fields. It returns false when the
     * rules, the presets or that set are missing.
     */
    public boolean checkAllowed(boolean allowed) {
        if(allowed) {
            return false;
        }
        OrderRulesResponse orderRules = getOrderRules();
        OrderPresets presets = orderRules != null ? orderRules.getRuleData() : null;
        Set invalid = presets == null ? null : presets.getInvalidFields();
        allowed = invalid != null && invalid.contains(getFieldSpec().getValue());
        return allowed;
    }

    public void updateValidity() {
        // The result of checking the raw value goes straight to applySelection on the binding.
        applyValidity(isValidValue(getRawValue()));
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The field applies to the order as it stands: it is active.
     */
    public boolean isApplicable() {
        return isActive();
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    /** A disabled field keeps its value but can't be edited: the field is locked. */
    public void setDisabled(boolean disabled) {
        setLocked(disabled);
    }

    public boolean isDisabled() {
        return isLocked();
    }

    /** Marks the field as holding a change not applied yet (see hasPendingChange). */
    public void setModified(boolean modified) {
        setPendingFlag(modified);
    }

    public boolean isAvailable() {
        return isApplicable();
    }

    /**
     * active and required both start false. isApplicable, isAvailable and isActiveAndRequired read
     * them, and isActiveFor ignores its order type and returns active.
     */
    public boolean active;

    public boolean isActiveFor(OrderRulesType orderType) {
        return active;
    }

    public boolean required;

    public interface OrderParamListener {
        void onChange(Object Obj, Object newVal);
        /**
         * A listener that ignores every change, for callers that need a listener but have nothing
         * to do.
         */
        static final OrderParamListener NO_OP = new OrderParamListener() {

            @Override
            public void onChange(Object Obj, Object newVal) {
            }

        };
    }

    public View getHostView() {
        return binding.getRootView();
    }

    public interface OrderParamDetailedListener extends OrderParamListener {
        void onChangeDetailed(Object Obj, Object newVal, Object detail);
    }

    /**
     * Nothing happens when the binding has no focus view.
     */
    public void clearFocus() {
        View focusView = getFocusView();
        if(focusView != null) {
            focusView.clearFocus();
        }
    }

    /**
     * The flag starts true. onChange is left to subclasses, which can consult isEnabled to skip
     * changes while disabled.
     */
    public static abstract class EnableToggleListener implements OrderParamListener {
        public boolean m_enabled = true;

        public boolean isEnabled() {
            return m_enabled;
        }

        public void enable() {
            m_enabled = true;
        }

        public void disable() {
            m_enabled = false;
        }
    }

    public int getDefaultHint() {
        return AppResources.getDimension(DimenRes.paramHint);
    }

}
