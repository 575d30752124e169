/*
 * Binds an alert text input to the OrderParamItem contract, with the item's root view used as an
 * EditText. initBinding attaches a watcher that passes each text change to the listener; the raw
 * value is the current text, parsing and formatting return it unchanged, and onReset shows pending
 * changes in bold.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.util.BaseUIUtil;

import java.util.List;

public abstract class AlertTextField extends OrderParamItem {

    public final EditText getEditText() {
        return (EditText) getRootView();
    }

    public AlertTextField(Activity act, View view, int firstId, int hintId, OrderParamItem.OrderParamListener listener) {
        super(new OrderEditorParams().setActivity(act)
                .setView(view)
                .setFirstIndex(firstId)
                .setSecondIndex(hintId)
                .setListener(listener)
        );
    }

    @Override
    public void initBinding(Activity activity, List orderParams) {
        super.initBinding(activity, orderParams);
        // EditText watchers also fire on programmatic setText, so text written through applyValue
        // or applyText reaches the listener too.
        getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                getListener().onChange(AlertTextField.this, editable.toString());
            }
        });
    }

    @Override
    public String getRawValue() {
        return getEditText().getText().toString();
    }

    @Override
    public String parseValue(String text) {
        return text;
    }

    @Override
    public void applyValue(Object value) {
        setText((String) value);
    }

    @Override
    public void applyText(String text) {
        setText(text);
    }

    @Override
    public void onReset() {
        super.onReset();
        BaseUIUtil.setBoldOrNormal(getEditText(), hasPendingChange());
    }

    @Override
    public String formatValue(Object rawText) {
        return formatText((String) rawText);
    }

    public String formatText(String text) {
        return text;
    }

    /**
     * Enabled and focusable state follow isDisabled() each time text is written, before the text
     * itself is set.
     */
    public void setText(String text) {
        getEditText().setEnabled(!isDisabled());
        getEditText().setFocusable(!isDisabled());
        getEditText().setText(text);
    }
}
