/*
 * Shared PIN-entry screen logic. createContentView inflates the subclass layout, sets up the PIN
 * holder and wires both the Enter key and the subclass's submit button to one submit path.
 * submitPin hands the typed text to the registered PinListener only while the fragment is resumed.
 * Validation results are shown on the PIN field through updateState, and on every text change once
 * restoreState has run. Subclasses supply the layout, the button id and any extra view setup.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

import keyapi.callback.RenderedValue;

/**
 * A base class for PIN-entry fragments in IB Key.
 */
public abstract class LorvaViaBasePinFragment<T extends LorvaViaBasePinFragment.PinListener> extends LorvaViaBaseFragment {
    public PinListener pinListener;
    public TextInputLayout pinEntryView;
    public Button submitButton;

    public interface PinListener {
        void onPinEntered(String pin);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle state) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Registers the pinHolder view as the single PIN field of type getPinType() before the
        // holder is looked up and given its input filters.
        this.initPinEnter(view, Collections.singletonList(new LorvaViaPinEnterController.PinEnterInstruction(R.id.pinHolder, getPinType(), true)));
        pinEntryView = view.findViewById(R.id.pinHolder);
        pinEntryView.getEditText().setFilters(getPinInputFilters());
        submitButton = view.findViewById(getButtonId());
        BaseUIUtil.setEnterKeyAction(getContext(), pinEntryView.getEditText(), new Runnable() {
            @Override
            public void run() {
                submitPin();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });
        // The subclass hook runs last, after the PIN field and the button are wired.
        setupViews(view);
        return view;
    }

    public void submitPin() {
        // Both Enter and the button end here; without a listener, or while not resumed, the PIN is
        // dropped, and the keyboard is hidden only when the PIN is delivered.
        if (pinListener != null && isResumed()) {
            BaseUIUtil.hideKeyboardFromView(pinEntryView);
            pinListener.onPinEntered(getPinText());
        }
    }

    public String getPinText() {
        // Returns null before the view is created instead of reading a missing field.
        return (null != pinEntryView) ? pinEntryView.getEditText().getText().toString() : null;
    }

    public abstract int getLayoutId();
    public abstract int getButtonId();
    public abstract void setupViews(View view);

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    public void updateState(RenderedValue state) {
        showValidation(pinEntryView, state);
    }

    @Override
    public int getSoftInputMode() {
        return 4;
    }

    @Override
    public void restoreState(Bundle state) {
        // Does nothing if the view is not yet created, since pinEntryView is then null.
        if (pinEntryView != null) {
            // Every text change re-runs validation with LorvaViaPresetText.NO_TEXT.
            pinEntryView.getEditText().addTextChangedListener(new AbstractTextWatcher() {
                @Override
                public void onTextChanged(CharSequence editable, int start, int before, int count) {
                    validatePin(LorvaViaBasePinFragment.this, getPinInputLayout(LorvaViaBasePinFragment.this), LorvaViaPresetText.NO_TEXT);
                }
            });
        }
    }

    public static TextInputLayout getPinInputLayout(LorvaViaBasePinFragment self) {
        return self.pinEntryView;
    }

    public static void validatePin(LorvaViaBasePinFragment self, TextInputLayout pinEntry, RenderedValue code) {
        self.showValidation(pinEntry, code);
    }
}
