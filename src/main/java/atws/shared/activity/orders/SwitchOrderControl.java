/*
 * An order field that shows a boolean as a switch inside a tappable row. Touching the switch or
 * tapping the row stores the new value and tells the listener, unless notifications are turned
 * off. Code that sets the value itself brackets the change with suppressNotify and enableNotify,
 * so the listener is not told. Text values map through TRUE_TEXT and FALSE_TEXT, with
 * Boolean.parseBoolean for any other text.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import utils.CommonUtils2;

abstract public class SwitchOrderControl extends OrderParamItem {

    public final SwitchCompat switchView;
    public final View toggleRow;
    /**
     * Shared by both the switch and row handlers; setValueFromObject turns it off only for the
     * length of its own update.
     */
    public boolean notifyEnabled = true;

    public SwitchOrderControl(OrderDialogView orderDialogView, int switchId,
            int toggleRow, int toggleSwitch, int label, OrderParamListener listener) {
        // Looks up the base view by id, then uses the other constructor with the same ids.
        this(orderDialogView, orderDialogView.findViewById(switchId),
                toggleRow, toggleSwitch, label, listener);
    }

    public SwitchOrderControl(OrderDialogView orderDialogView, View baseView, int toggleRowView,
            int toggleSwitch, int toggleTextView, OrderParamListener listener) {
        // The switch id goes into the first index and the label id into the second; the item list
        // starts empty.
        super(new OrderEditorParams().
                setActivity(orderDialogView.getActivity()).
                setItems(new ArrayList()).
                setView(baseView).
                setFirstIndex(toggleSwitch).
                setSecondIndex(toggleTextView).
                setListener(listener));
        switchView = (SwitchCompat) getHostView().findViewById(toggleSwitch);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                // Only user presses pass; checked changes made in code, like the row handler's
                // setChecked, are ignored here, so the listener is not told twice.
                if (buttonView.isPressed()) {
                    setValue(value);
                    if (notifyEnabled) {
                        getListener().onChange(SwitchOrderControl.this, value);
                    }
                }
            }
        });

        this.toggleRow = getHostView().findViewById(toggleRowView);
        this.toggleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the switch itself and then stores and reports the value, because the
                // switch handler skips unpressed changes.
                boolean value = !switchView.isChecked();
                switchView.setChecked(value);
                setValue(value);
                if (notifyEnabled) {
                    getListener().onChange(SwitchOrderControl.this, value);
                }
            }
        });
    }

    @Override
    public Boolean parseValue(String selected) {
        if (StringUtils.textEquals(selected, OrderEntryDataHolder.TRUE_TEXT)) {
            return Boolean.TRUE;
        } else if (StringUtils.textEquals(selected, OrderEntryDataHolder.FALSE_TEXT)) {
            return Boolean.FALSE;
        } else {
            // Any other text, including null, goes to Boolean.parseBoolean, which returns true
            // only for "true" in any case.
            return Boolean.parseBoolean(selected);
        }
    }

    public String booleanToText(Boolean selected) {
        // Null and false both give FALSE_TEXT.
        return StringUtils.objectsEqual(Boolean.TRUE, selected) ? OrderEntryDataHolder.TRUE_TEXT : OrderEntryDataHolder.FALSE_TEXT;
    }

    @Override
    public Boolean getRawValue() {
        return switchView.isChecked();
    }

    public void setValueFromObject(Object selected) {
        suppressNotify();
        if (selected instanceof Boolean) {
            setValue((Boolean) selected);
        } else {
            // Null gives false; other objects are parsed from their toString text.
            setValue(selected != null ? parseValue(selected.toString()) : false);
        }
        enableNotify();
    }

    public void setSwitchChecked(Boolean value) {
        // A null value unchecks the switch.
        switchView.setChecked(CommonUtils2.valueOrDefaultBoolean(value, false));
    }

    public void enableNotify() {
        notifyEnabled = true;
    }

    @Override
    public String formatValue(Object value) {
        return booleanToText((Boolean) value);
    }

    public void suppressNotify() {
        notifyEnabled = false;
    }

    @Override
    public void applyValue(Object value) {
        setSwitchChecked((Boolean) value);
    }

    @Override
    public void applyEnabled() {
        // The switch and the row get the same enabled state.
        boolean enabled = !isEnabled() ? isEditable() : false;
        switchView.setEnabled(enabled);
        toggleRow.setEnabled(enabled);
    }
}
