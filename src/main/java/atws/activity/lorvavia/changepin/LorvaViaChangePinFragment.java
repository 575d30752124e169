/*
 * Shows the change-PIN form with username, password, current PIN, new PIN and a repeated new PIN,
 * plus a collapsible guidelines section. It checks locally that the repeated PIN matches the new
 * one and, on submit, hands the four values other than the repeat to the PinChangeListener; the
 * controller sets that listener and calls the apply*Status methods to show its validation results.
 * The pinsMatch flag links the text, focus and submit handlers: typing and focus changes update
 * it, and submit reads it. The guidelines open state survives recreation through the
 * saved-instance Bundle.
 */
package atws.activity.lorvavia.changepin;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.util.BaseUIUtil;

import resources.AndroidResources;
import app.strings.LocalizedStrings;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;

import keyapi.callback.RenderedValue;

public class LorvaViaChangePinFragment extends LorvaViaBaseFragment
{
    /**
     * Set by the controller through setListener; submitPinChange calls it without a null check, so
     * it must be set before the user can submit.
     */
    private PinChangeListener listener;
    private View view;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout currentPinLayout;
    private TextInputLayout newPinLayout;
    private TextInputLayout repeatPinLayout;
    private Button submitButton;
    private TextView guidelinesTitle;
    private TextView guidelinesText;
    /**
     * Starts true and is rewritten by every updateRepeatPinStatus call; submitPinChange reads it
     * to decide between submitting and flagging the repeat field.
     */
    private boolean pinsMatch = true;
    /**
     * Restored in onCreateViewGuarded and saved in onSaveInstanceStateGuarded under
     * GUIDELINES_OPEN.
     */
    private boolean guidelinesOpen = false;

    @SuppressWarnings("UnusedDeclaration")
    public interface PinChangeListener
    {
        void onSubmit(String username, String password, String currentPin, String newPin);
    }

    @SuppressWarnings("RedundantIfStatement")
    private void submitPinChange()
    {
        // The repeated PIN itself is never sent; only its match with the new PIN gates the submit.
        if (pinsMatch) {
            if (view != null) {
                BaseUIUtil.hideKeyboardFromBinder(getActivity(), view.getWindowToken());
            }
            String username = usernameLayout.getEditText().getText().toString();
            String password = passwordLayout.getEditText().getText().toString();
            String currentPin = currentPinLayout.getEditText().getText().toString();
            String newPin = newPinLayout.getEditText().getText().toString();
            listener.onSubmit(username, password, currentPin, newPin);
        } else {
            // A mismatch forces a check as if focus were lost, so even a partial prefix is shown
            // as PRESET_6.
            updateRepeatPinStatus(newPinLayout.getEditText().getText().toString(), repeatPinLayout.getEditText().getText().toString(), true);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.lorvavia_change_pin_fragment, container, false);
        // The current PIN uses getPinType(), while the new and repeated PINs are always NUMERIC.
        List<LorvaViaPinEnterController.PinEnterInstruction> inputs = Arrays.asList(
                new LorvaViaPinEnterController.PinEnterInstruction(R.id.current_pin_holder, getPinType(), true),
                new LorvaViaPinEnterController.PinEnterInstruction(R.id.new_pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false),
                new LorvaViaPinEnterController.PinEnterInstruction(R.id.repeat_pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false));
        initPinEnter(view, inputs);
        usernameLayout = (TextInputLayout)view.findViewById(R.id.username_holder);
        passwordLayout = (TextInputLayout)view.findViewById(R.id.password_holder);
        currentPinLayout = (TextInputLayout)view.findViewById(R.id.current_pin_holder);
        newPinLayout = (TextInputLayout)view.findViewById(R.id.new_pin_holder);
        repeatPinLayout = (TextInputLayout)view.findViewById(R.id.repeat_pin_holder);
        submitButton = (Button)view.findViewById(R.id.submit_btn);
        guidelinesTitle = (TextView)view.findViewById(R.id.pin_guidelines_title);
        guidelinesText = (TextView)view.findViewById(R.id.pin_guidelines_text);
        setHtmlText(guidelinesText, LocalizedStrings.applyTokenReplacements(AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_)));
        // LinkMovementMethod makes the links in the HTML guidelines text respond to taps.
        guidelinesText.setMovementMethod(LinkMovementMethod.getInstance());
        // Reads the flag that onSaveInstanceStateGuarded stored, defaulting to collapsed.
        if (savedInstanceState != null) {
            guidelinesOpen = savedInstanceState.getBoolean(GUIDELINES_OPEN, false);
        }
        // The title prefix shows the current state: "−" when expanded, "+" when collapsed.
        if (guidelinesOpen) {
            guidelinesTitle.setText("\u2212 " + AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE));
            guidelinesText.setVisibility(View.VISIBLE);
        } else {
            guidelinesTitle.setText("+ " + AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE));
            guidelinesText.setVisibility(View.GONE);
        }
        guidelinesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guidelinesOpen) {
                    guidelinesTitle.setText("+ " + AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE));
                    guidelinesText.setVisibility(View.GONE);
                    guidelinesOpen = false;
                } else {
                    guidelinesTitle.setText("\u2212 " + AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE));
                    guidelinesText.setVisibility(View.VISIBLE);
                    guidelinesOpen = true;
                    // The keyboard is hidden only when opening, so the expanded text is not
                    // covered.
                    BaseUIUtil.hideKeyboardFromView(guidelinesTitle);
                }
            }
        });
        usernameLayout.getEditText().setFilters(getUserNameFilters());
        passwordLayout.getEditText().setFilters(getPinFilters());
        currentPinLayout.getEditText().setFilters(getPinInputFilters());
        newPinLayout.getEditText().setFilters(getPinInputFilters());
        repeatPinLayout.getEditText().setFilters(getPinInputFilters());
        // Losing focus runs the strict full-match check; gaining focus runs the lenient prefix
        // check.
        repeatPinLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateRepeatPinStatus(newPinLayout.getEditText().getText().toString(),
                        repeatPinLayout.getEditText().getText().toString(), !hasFocus);
            }
        });
        // The Enter key on the repeat field submits only while the submit button is enabled.
        BaseUIUtil.setEnterKeyAction(getContext(), repeatPinLayout.getEditText(), new Runnable() {
            @Override
            public void run() {
                if ((submitButton.isEnabled())) {
                    submitPinChange();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPinChange();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreatedGuarded(Bundle savedInstanceState)
    {
        addErrorClearer(usernameLayout);
        addErrorClearer(passwordLayout);
        addErrorClearer(currentPinLayout);
        // Changing the new PIN empties the repeat field. That triggers the repeat watcher with an
        // empty string: with new "56", pinsMatch becomes false but startsWith("") keeps NO_TEXT,
        // so no error shows until submit or focus loss.
        newPinLayout.getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                repeatPinLayout.getEditText().setText("");
                resetPinLayout(newPinLayout);
            }
        });
        repeatPinLayout.getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-evaluates with isFocusLost false, so only a repeat that stops
                // being a prefix is flagged right away.
                updateRepeatPinStatus(newPinLayout.getEditText().getText().toString(), s.toString(), false);
            }
        });
    }

    /**
     * Example with new PIN "5678": a repeat of "56" while typing gives NO_TEXT but pinsMatch
     * false; the same "56" on focus loss gives PRESET_6; "59" gives PRESET_6 in either case.
     */
    private void updateRepeatPinStatus(String newPin, String repeatPin, boolean isFocusLost)
    {
        pinsMatch = newPin.equals(repeatPin);
        LorvaViaPresetText repeatStatus;
        if (isFocusLost) {
            repeatStatus = pinsMatch ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.PRESET_6;
        } else {
            // while still typing, a prefix of the new PIN is not flagged
            repeatStatus = newPin.startsWith(repeatPin) ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.PRESET_6;
        }
        showValidation(repeatPinLayout, repeatStatus);
    }

    /**
     * The apply*Status methods show the controller's validation result on the matching field
     * through showValidation.
     */
    public void applyUsernameStatus(RenderedValue value)
    {
        showValidation(usernameLayout, value);
    }

    public void applyPasswordStatus(RenderedValue value)
    {
        showValidation(passwordLayout, value);
    }

    public void applyCurrentPinStatus(RenderedValue value)
    {
        showValidation(currentPinLayout, value);
    }

    public void applyNewPinStatus(RenderedValue value)
    {
        showValidation(newPinLayout, value);
    }

    public void setListener(PinChangeListener lnr)
    {
        listener = lnr;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        // Saves the guidelines state so onCreateViewGuarded can reopen the section the same way.
        outState.putBoolean(GUIDELINES_OPEN, guidelinesOpen);
    }

    @Override
    public String getScreenName()
    {
        return "LorvaViaChangePinFragment";
    }

    private static final String GUIDELINES_OPEN = "guidelines_open";
}
