/*
 * Binds one order-entry field's views to its OrderEntryFieldBinder: the value editor, label,
 * optional increment and decrement buttons, clear button and accessibility announce view. The
 * constructor finds the views, creating a TouchRepeater for each present step button and an
 * OrderTextWatcher when a value view exists; initHelper then attaches touch, accessibility and
 * edit-text listeners. Repeats call onRepeat, which applies the step through the binder and asks
 * the host to show the keyboard. Value changes made in code run between cancelTextWatch and
 * enableTextWatcher, so the watcher never parses text the code set itself. setHost must run before
 * any callback that calls getHost().
 */
package app.orders.ui;

import orderui.InputState;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.TouchRepeater;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.OrderEntryTelemetryManager;

import resources.StringResources;

import app.resources.ColorIds2;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class OrderFieldHolder extends OrderFieldViews implements TouchRepeater.Listener {
    /**
     * Null until setHost; OrderEntryFieldBinder's constructor sets it on the binding it created.
     */
    public OrderEntryHost host;
    /**
     * OrderEntryFieldBinder.createBinding passes null here, so setActiveEditor and showKeyboard
     * then receive a null editor type.
     */
    public final Oe2EditorType editorType;
    public final View decrementButton;
    public final View incrementButton;
    public final TouchRepeater incrementRepeater;
    public final TouchRepeater decrementRepeater;
    public final OrderTextWatcher textWatcher;
    public final Drawable focusedBackground;
    public final Drawable unfocusedBackground;
    public final View clearButton;
    public final View announceView;
    public final boolean spinnerEnabled;
    /** Told when the field's entry mode may change; none unless a listener is set. */
    public ModeListener callback;

    public OrderFieldHolder(Oe2EditorType editorType, OrderEntryFieldBinder editor, OrderEditorParams builder) {
        super(editor, builder);

        this.editorType = editorType;

        View root = getRootView();
        // The builder's sixth and fifth indices name the decrement and increment view ids. An
        // unset index leaves that button null, and its repeater below is null too.
        decrementButton = !StringUtils.isUnset(builder.getSixthIndex()) ? root.findViewById(builder.getSixthIndex()) : null;
        incrementButton = !StringUtils.isUnset(builder.getFifthIndex()) ? root.findViewById(builder.getFifthIndex()) : null;
        incrementRepeater = incrementButton != null ? new TouchRepeater(true, this) : null;
        decrementRepeater = decrementButton != null ? new TouchRepeater(false, this) : null;

        // Null without a value view; enableTextWatcher and cancelTextWatch check for that.
        textWatcher = getValueView() != null ? new OrderTextWatcher(editor) : null;

        // Both backgrounds are built once here and swapped by setBackgroundState on each focus
        // change.
        focusedBackground = AppCompatResources.getDrawable(builder.getActivity(), ResourceIds.FOCUSED_FIELD_BG);
        unfocusedBackground = new ColorDrawable(StringResources.getColor(ColorIds2.UNFOCUSED_FIELD_BG));

        clearButton = root.findViewById(ViewIds.CLEAR_BUTTON);
        announceView = root.findViewById(ViewIds.ANNOUNCE_VIEW);

        // A snapshot of the builder's enabled flag at construction; hasSpinner reports it
        // unchanged later.
        spinnerEnabled = builder.isEnabled();

        // If this focus view is also the value EditText, the listener set in initHelper replaces
        // this one, since a view holds a single focus listener.
        View focusView = getFocusView();
        if (focusView != null) {
            focusView.setOnFocusChangeListener(this::onFocusChanged);
        }
    }

    @Override
    public void setBackgroundState(boolean focused, View focusView) {
        focusView.setBackground(focused ? focusedBackground : unfocusedBackground);
    }

    /**
     * Needs both step buttons to exist. It picks stepper or spinner wording for their descriptions
     * and announces the switch with both names.
     */
    public void updateAccessibility(boolean isStepperType) {
        decrementButton.setContentDescription(StringResources.getString(isStepperType ? StringIds.STEPPER_DECREMENT : StringIds.SPINNER_PREVIOUS));
        incrementButton.setContentDescription(StringResources.getString(isStepperType ? StringIds.STEPPER_INCREMENT : StringIds.SPINNER_NEXT));
        if (announceView != null) {
            announceView.announceForAccessibility(StringResources.format(StringIds.NEW_FIELD_VALUE,
                    StringResources.getString(isStepperType ? StringIds.STEPPER : StringIds.SPINNER),
                    StringResources.getString(isStepperType ? StringIds.SPINNER : StringIds.STEPPER)));
        }
    }

    public boolean hasSpinner() {
        return spinnerEnabled;
    }

    public void enableTextWatcher() {
        if (textWatcher != null) {
            textWatcher.enable();
        }
    }

    public OrderTextWatcher getTextWatcher() {
        return textWatcher;
    }

    public Oe2EditorType getEditorType() {
        return editorType;
    }

    public boolean isControlsHidden() {
        return false;
    }

    public void onFocusGained() {
    }

    /**
     * initHelper registers this as the increment button's accessibility click; it fires
     * incrementRepeater once and returns true to mark the action handled.
     */
    public final boolean onDecrementAction(View v, AccessibilityViewCommand.CommandArguments a) {
        incrementRepeater.postFire(v);
        return true;
    }

    /**
     * Registered as the decrement button's accessibility click; it fires decrementRepeater once.
     */
    public final boolean onIncrementAction(View v, AccessibilityViewCommand.CommandArguments a) {
        decrementRepeater.postFire(v);
        return true;
    }

    /**
     * Both branches re-apply the current raw value, which reruns the binder's validity check.
     * Gaining focus also selects the whole text and makes this editor the host's active one.
     */
    public final void onEditFocusChanged(EditText editText, View v, boolean hasFocus) {
        if (hasFocus) {
            getOrderBase().applyValue(getOrderBase().getRawValue());
            editText.selectAll();
            getHost().setActiveEditor(getEditorType());
        } else {
            getOrderBase().applyValue(getOrderBase().getRawValue());
        }
    }

    public final void onEditClick(View v) {
        getHost().setActiveEditor(getEditorType());
    }

    public final void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) onFocusGained();
    }

    public OrderEntryHost getHost() {
        return host;
    }

    public void setHost(OrderEntryHost host) {
        this.host = host;
    }

    @Override
    public void onRepeat(boolean isIncrement) {
        // Tagging the watcher first makes the text change caused by the step count as a spinner
        // touch in telemetry.
        textWatcher.setTouchedBy(OrderEntryTelemetryManager.TouchedBy.Spinner);
        getOrderBase().applyIncrement(isIncrement);
        getHost().showKeyboard(getEditorType());
    }

    /** Called when the field's binder updates; the views that show more than the value refresh here. */
    public void onUpdate() {
    }

    /** The value needs more decimals than the price rules give; plain fields don't. */
    public boolean isHighPrecision() {
        return false;
    }

    public OrderEntryFieldBinder getOrderParamItem() {
        return getOrderBase();
    }

    @Override
    public OrderEntryFieldBinder getOrderBase() {
        return (OrderEntryFieldBinder) super.getOrderBase();
    }

    /**
     * The watcher is off during applyValue so the resulting text change is not parsed back into
     * updateValue. Afterwards it is re-enabled whether or not it was enabled before.
     */
    public void setValueAndRefresh(Object value) {
        cancelTextWatch();
        getOrderBase().applyValue(value);
        enableTextWatcher();
    }

    /** The view the value is typed into. */
    public View getInputView() {
        return getValueView();
    }

    /** Idle without focus; while focused, editing or invalid as the field judges its value. */
    public InputState getInputState() {
        // Example: unfocused or missing input gives IDLE, focused with a valid value gives
        // EDITING, and focused with an invalid value gives INVALID.
        View input = getInputView();
        if (input == null || !input.hasFocus()) {
            return InputState.IDLE;
        }
        return getOrderBase().isValid() ? InputState.EDITING : InputState.INVALID;
    }

    /** Shows the field's current value without parsing it back. */
    public void updateFromValue() {
        cancelTextWatch();
        getOrderBase().updateText(getOrderBase().getRawValue());
        enableTextWatcher();
    }

    public void setSelectedState(boolean selected) {
        getRootView().setSelected(selected);
        // Selection marks both the row's root view and the label wrapper.
        getTextWrapper().setSelected(selected);
    }

    public void cancelTextWatch() {
        if (textWatcher != null) {
            textWatcher.disable();
        }
    }

    public void setText(String text) {
        // Assumes the value view, when present, is an EditText; the label gets the same text.
        EditText editText = (EditText) getValueView();
        if (editText != null) {
            editText.setText(text);
        }
        TextView labelView = getLabelView();
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    @Override
    public FieldTextView createTextWrapper(TextView textView) {
        return new TextColorHolder(textView);
    }

    @Override
    public void onCreate() {
        // Stopping both repeaters keeps a held button from firing after the binder calls
        // notifyChanged.
        if (decrementRepeater != null) {
            decrementRepeater.stop();
        }
        if (incrementRepeater != null) {
            incrementRepeater.stop();
        }
    }

    @Override
    public void initHelper() {
        super.initHelper();
        if (incrementButton != null) {
            incrementButton.setOnTouchListener(incrementRepeater);
            ViewCompat.replaceAccessibilityAction(incrementButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onDecrementAction);
        }
        if (decrementButton != null) {
            decrementButton.setOnTouchListener(decrementRepeater);
            ViewCompat.replaceAccessibilityAction(decrementButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onIncrementAction);
        }

        if (getValueView() instanceof EditText) {
            EditText editText = (EditText) getValueView();
            // The system soft keyboard does not open on focus; the focus and click handlers
            // instead tell the host which editor is active.
            editText.setShowSoftInputOnFocus(false);
            editText.setSelectAllOnFocus(true);
            editText.setOnFocusChangeListener((view, b) -> onEditFocusChanged(editText, view, b));
            editText.addTextChangedListener(getTextWatcher());
            editText.setOnClickListener(this::onEditClick);
        }
    }

    @Override
    public void updateState(boolean isReadOnly, boolean hasInfo) {
        super.updateState(isReadOnly, hasInfo);
        // The step buttons, action view and announce view all follow the read-only state.
        if (incrementButton != null) BaseUIUtil.setVisible(incrementButton, !isReadOnly);
        if (decrementButton != null) BaseUIUtil.setVisible(decrementButton, !isReadOnly);
        View actionView = getActionView();
        if (actionView != null) BaseUIUtil.setVisible(actionView, !isReadOnly);
        // The clear button shows only when the field is editable and controls are not hidden.
        // Without a clear button, the step buttons take that combined rule instead, overriding
        // their setting above.
        if (clearButton != null) {
            BaseUIUtil.setVisible(clearButton, !isReadOnly && !isControlsHidden());
        } else {
            boolean visible = !isReadOnly && !isControlsHidden();
            BaseUIUtil.setVisible(incrementButton, visible);
            BaseUIUtil.setVisible(decrementButton, visible);
        }
        if (announceView != null) {
            BaseUIUtil.setVisible(announceView, !isReadOnly);
        }
        TextView labelView = getLabelView();
        if (labelView != null) {
            // The label stays enabled in preview mode even when the field is read-only.
            labelView.setEnabled(getHost().isPreviewMode() || !isReadOnly);
        }
    }

    /** Listens to the entry mode of a field (amount or quantity); null means it was not switched. */
    public interface ModeListener {
        void onModeChanged(Boolean amountMode);
    }

    public class TextColorHolder extends FieldTextView {
        public final ColorStateList focusColor;
        public final ColorStateList unfocusColor;

        public TextColorHolder(TextView textView) {
            super(textView);
            // The focused colour is one fixed colour, while the unfocused one is a state list
            // loaded from resources.
            focusColor = ColorStateList.valueOf(ContextCompat.getColor(textView.getContext(), ColorIds2.FOCUSED_TEXT));
            unfocusColor = AppCompatResources.getColorStateList(textView.getContext(), ColorIds2.UNFOCUSED_TEXT);
        }

        @Override
        public void setTextColorByFocus(TextView textView, boolean isFocused) {
            textView.setTextColor(isFocused ? focusColor : unfocusColor);
        }
    }
}
