/*
 * Builds the screen where a user enters an optional activation code and a PIN, sometimes entered
 * twice, and hands them to an ActivationListener. The static factories pack the title, the
 * activation mode (as its ordinal), the PIN options and text resource ids into an arguments
 * Bundle. onCreateGuarded2 and createContentView read that Bundle back to build the views.
 * restoreState then attaches watchers to fields that createContentView stored, so it must run
 * after view creation. pinMatched is shared between validatePins and submitCurrentPins and decides
 * whether a submit goes through. The guidelines section's open state lives in guidelinesOpen and
 * survives recreation through saveState.
 */
package atws.activity.lorvavia.enableuser;

import app.nav.AppFacade;
import resources.StringResources;
import keyapi.callback.RenderedValue;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.util.BaseUIUtil;

import app.strings.LocalizedStrings;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.Collections;

public class LorvaViaEnableUserActivationFragment extends LorvaViaBaseFragment {
    private ActivationListener listener;
    private View pinHint;
    /**
     * True only when the two PIN entries are equal. It is set to true outright when the repeat
     * field is hidden, so single-PIN flows can submit whatever PIN was typed.
     */
    private boolean pinMatched;
    private TextInputLayout activationCodeHolder;
    private TextInputLayout pinHolder;
    private TextInputLayout repeatPinHolder;
    private Button actionButton;
    private View rootView;

    private boolean guidelinesOpen = false;  // by default pin guidelines are closed
    private TextView guidelinesTitle;
    private TextView guidelinesText;
    private int guidelinesTextId;  // if the guidelinesTextId != 0 then this fragment shows pin guidelines expanded/collapsed
    /**
     * Title with a minus prefix, shown while the guidelines text is open. expandedTitle carries a
     * plus prefix and is shown while the text is closed.
     */
    private String collapsedTitle;
    private String expandedTitle;

    /**
     * Single-PIN variant: enhancedPin is false and the guidelines id is 0, so the repeat field and
     * the guidelines section are both hidden.
     */
    public static Bundle createArguments(int titleId, ActivationMode mode, int actionButtonTextId, final int pinNoteTextId) {
        return createArgumentsWithEnhancedPin(titleId, mode, false, actionButtonTextId, 0, pinNoteTextId);
    }

    /**
     * The mode is stored by ordinal and turned back into a constant through values() in
     * getActivationMode, so the enum constant order must be the same when the Bundle is written
     * and when it is read.
     */
    public static Bundle createArgumentsWithEnhancedPin(int titleId, ActivationMode mode, final boolean enhancedPin,
                                                        int actionButtonTextId, int pinGuidelinesTextId, final int pinNoteTextId) {
        final Bundle args = createTitleArgs(titleId);
        args.putInt("activationMode", mode.ordinal());
        args.putBoolean("enhancedPin", enhancedPin);
        args.putInt("actionText", actionButtonTextId);
        args.putInt("pinGuidelinesText", pinGuidelinesTextId);
        args.putInt("noteText", pinNoteTextId);
        return args;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        // Both titles are built here, before createContentView uses them. When the id is 0 they
        // stay null, but the guidelines views are then hidden and their titles are never set.
        guidelinesTextId = getArguments().getInt("pinGuidelinesText", 0);
        if (guidelinesTextId != 0) {
            // pin guidelines title depends on collapsed/expanded state
            String title = StringResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE);
            collapsedTitle = "\u2212" + " " + title;   // minus sign (U+2212)
            expandedTitle = "+" + " " + title;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lorvavia_enable_user_activation_fragment, container, false);

        final ActivationMode mode = getActivationMode();

        TextView titleView = rootView.findViewById(R.id.titleTextView);
        titleView.setText(mode.getScreenTitleTextId());

        activationCodeHolder = rootView.findViewById(R.id.activation_code_holder);
        TextView readerText = rootView.findViewById(R.id.activation_code_reader);
        setupActivationCodeViews(activationCodeHolder, readerText, mode);

        pinHolder = rootView.findViewById(R.id.pin_holder);
        pinHint = rootView.findViewById(R.id.pin_hint);
        repeatPinHolder = rootView.findViewById(R.id.repeat_pin_holder);
        actionButton = rootView.findViewById(R.id.actionButton);
        guidelinesTitle = rootView.findViewById(R.id.pin_guidelines_title);
        guidelinesText = rootView.findViewById(R.id.pin_guidelines_text);
        TextView noteText = rootView.findViewById(R.id.note_text);

        EditText pinEditText = pinHolder.getEditText();
        final EditText repeatPinEditText = repeatPinHolder.getEditText();

        pinEditText.setFilters(getPinInputFilters());
        // The PIN hint is visible only while the PIN field has focus.
        pinEditText.setOnFocusChangeListener((view, hasFocus) -> BaseUIUtil.setVisibleOrGone(pinHint, hasFocus));

        final boolean enhancedPin = getArguments().getBoolean("enhancedPin");
        // Enhanced mode shows two numeric PIN fields that must match. The else branch hides the
        // repeat field and treats the single PIN as already matched.
        if (enhancedPin) {
            initPinEnter(rootView, Arrays.asList(
                    new LorvaViaPinEnterController.PinEnterInstruction(R.id.pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false),
                    new LorvaViaPinEnterController.PinEnterInstruction(R.id.repeat_pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false)
            ));
            // hide info link
            BaseUIUtil.setVisibleOrGone(rootView.findViewById(R.id.info_link), false);

            repeatPinEditText.setFilters(getPinInputFilters());
            repeatPinEditText.addTextChangedListener(new AbstractTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // While typing, the repeat PIN is only checked as a prefix of the first PIN,
                    // so partial input shows no mismatch.
                    validatePins(pinEditText.getText().toString(), s.toString(), false);
                }
            });
            // On focus loss (hasFocus false) the check becomes an exact match, so an incomplete
            // repeat PIN is flagged.
            repeatPinEditText.setOnFocusChangeListener((view, hasFocus) -> validatePins(pinEditText.getText().toString(), repeatPinEditText.getText().toString(), !hasFocus));
            BaseUIUtil.setEnterKeyAction(getContext(), repeatPinEditText, () -> submitCurrentPins());
        } else {
            repeatPinHolder.setVisibility(View.GONE);
            // With no repeat field there is nothing to compare, and validatePins is only wired in
            // the enhanced branch, so pinMatched stays true here.
            pinMatched = true;
            initPinEnter(rootView,
                    Collections.singletonList(new LorvaViaPinEnterController.PinEnterInstruction(R.id.pin_holder, R.id.info_link, getPinType(), true)));

            // Clears only the IME action bits and sets SEND, keeping the other imeOptions flags,
            // so the keyboard's action key acts as submit.
            pinEditText.setImeOptions((pinEditText.getImeOptions() & ~EditorInfo.IME_MASK_ACTION) | EditorInfo.IME_ACTION_SEND);
            BaseUIUtil.setEnterKeyAction(getContext(), pinEditText, () -> submitCurrentPins());
        }

        int noteTextId = getArguments().getInt("noteText", 0);
        boolean isStreamlineMode = LorvaViaEnableUserActivity.isStreamlineMode(getActivity());
        // Three cases. In streamline mode with no explicit note, the default note with the
        // ${keyApp} token is rendered as HTML. An explicit note id is used in either mode.
        // Otherwise the note view is hidden.
        if (noteTextId == 0 && isStreamlineMode) {
            //Default note text for streamlined flow, if no explicit note text id is provided.
            String rawText = StringResources.format(R.string.LORVAVIA_PIN_NOTE, "${keyApp}");
            setHtmlText(noteText, rawText);
        } else if (noteTextId != 0) {
            setTextFromRes(noteText, noteTextId);
        } else {
            noteText.setVisibility(View.GONE);
        }

        if (guidelinesTextId == 0) {
            // hide pin guidelines section.
            guidelinesTitle.setVisibility(View.GONE);
            guidelinesText.setVisibility(View.GONE);
        } else {
            // show clickable pin guidelines section
            String guidelines = LocalizedStrings.applyTokenReplacements(StringResources.getString(guidelinesTextId));
            setHtmlText(guidelinesText, guidelines);
            guidelinesText.setMovementMethod(LinkMovementMethod.getInstance());

            // Restoring the state here keeps the section open or closed across recreation. Without
            // saved state the field default, closed, applies.
            if (savedInstanceState != null) {
                guidelinesOpen = savedInstanceState.getBoolean("guidelines_open", false);
            }
            if (guidelinesOpen) {
                // show open section
                guidelinesTitle.setText(collapsedTitle);
                guidelinesText.setVisibility(View.VISIBLE);
            } else {
                // show closed section
                guidelinesTitle.setText(expandedTitle);
                guidelinesText.setVisibility(View.GONE);
            }

            // Toggles the section and keeps guidelinesOpen in step with what is shown. The
            // keyboard is hidden only when the section expands.
            guidelinesTitle.setOnClickListener(view -> {
                if (guidelinesOpen) {
                    // close section
                    guidelinesTitle.setText(expandedTitle);
                    guidelinesText.setVisibility(View.GONE);
                    guidelinesOpen = false;
                } else {
                    // expand section
                    guidelinesTitle.setText(collapsedTitle);
                    guidelinesText.setVisibility(View.VISIBLE);
                    // hide keyboard
                    BaseUIUtil.hideKeyboardFromView(guidelinesTitle);
                    guidelinesOpen = true;
                }
            });
        }

        int buttonTextId = getArguments().getInt("actionText", 0);
        actionButton.setText(buttonTextId);
        // The button, the keyboard SEND action and the enter key all lead to submitCurrentPins.
        actionButton.setOnClickListener(view -> submitCurrentPins());

        return rootView;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Read back in createContentView under the same key.
        outState.putBoolean("guidelines_open", guidelinesOpen);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Dereferences activationCodeHolder and pinHolder, so createContentView must already have
        // run or this throws NullPointerException.
        ActivationMode mode = getActivationMode();
        if (mode.isActivationCodeRequired()) {
            activationCodeHolder.getEditText().addTextChangedListener(new AbstractTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit clears an activation-code error previously set through
                    // setActivationCodeError.
                    showValidation(activationCodeHolder, LorvaViaPresetText.NO_TEXT);
                }
            });
        }

        pinHolder.getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showValidation(pinHolder, LorvaViaPresetText.NO_TEXT);
                // Emptying the repeat field means an old repeat entry is never compared against a
                // new PIN. In enhanced mode this fires the repeat watcher with an empty string.
                // "1234".startsWith("") is true, so no error shows and the button is enabled,
                // while pinMatched becomes false.
                repeatPinHolder.getEditText().setText("");
            }
        });
    }

    private ActivationMode getActivationMode() {
        // A missing key reads as 0, which maps to NONE. An ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        return ActivationMode.values()[getArguments().getInt("activationMode")];
    }

    private void setupActivationCodeViews(TextInputLayout textLayout,
                                          TextView readerText,
                                          ActivationMode mode) {
        // Modes without an editor title, which in this enum means only NONE, hide both the code
        // field and the reader link.
        if (mode.isActivationCodeRequired()) {
            TextView activationCodeHint = textLayout.findViewById(R.id.activation_code_hint);
            activationCodeHint.setText(mode.getHintTextId());

            textLayout.setHint(StringResources.getString(mode.getEditorTitleTextId()));
            textLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> setPinHintVisible(activationCodeHint, view, hasFocus));

            textLayout.getEditText().setInputType(mode.getInputType());

            // A max length of -1 (NONE and SESSION_ID) adds no length filter.
            if (mode.getMaxLength() > 0) {
                // append a length filter to the existing filters
                InputFilter[] filters = textLayout.getEditText().getFilters();
                // Existing filters are kept and the length filter is appended. With two existing
                // filters, the array is copied to length three and the LengthFilter fills the last
                // slot.
                if (filters.length == 0) {
                    filters = new InputFilter[]{new InputFilter.LengthFilter(mode.getMaxLength())};
                } else {
                    filters = Arrays.copyOf(filters, filters.length + 1);
                    filters[filters.length - 1] = new InputFilter.LengthFilter(mode.getMaxLength());
                }
                textLayout.getEditText().setFilters(filters);
            }

            // Only SESSION_ID has a nonzero reader text id, so only it shows the reader link,
            // which forwards to onReaderRequested.
            if (mode.isReaderAllowed()) {
                readerText.setText(mode.getReaderTextId());
                readerText.setOnClickListener(this::onReaderClicked);
            } else {
                readerText.setVisibility(View.GONE);
            }
        } else {
            textLayout.setVisibility(View.GONE);
            readerText.setVisibility(View.GONE);
        }
    }

    private void onReaderClicked(View view) {
        if (listener != null) {
            listener.onReaderRequested();
        }
    }

    private static void setPinHintVisible(TextView pinHint, View input, boolean hasFocus) {
        BaseUIUtil.setVisibleOrGone(pinHint, hasFocus);
    }

    public void setActivationCodeError(RenderedValue e) {
        showValidation(activationCodeHolder, e);
    }

    public void setPinError(RenderedValue error) {
        showValidation(pinHolder, error);
    }

    /**
     * When addressOfInequality is true an exact match is required; when false, pin2 need only be a
     * prefix of pin1. Example: pin1 "1234" and pin2 "12" while typing give pinMatched false but no
     * error and an enabled button. On focus loss the same input shows PIN_MISMATCH and disables
     * the button.
     */
    private boolean validatePins(String pin1, String pin2, boolean addressOfInequality) {
        pinMatched = pin1.equals(pin2);
        boolean enableButton = addressOfInequality ? pinMatched : pin1.startsWith(pin2);
        showValidation(repeatPinHolder,
                enableButton ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.PIN_MISMATCH);
        actionButton.setEnabled(enableButton);

        return pinMatched;
    }

    private void submitCurrentPins() {
        // The button can be enabled during prefix typing, so the exact-match flag is checked again
        // here. Tapping with "12" against "1234" shows the mismatch instead of submitting. The
        // code field text is read even when that field is hidden.
        if (pinMatched) {
            listener.submitCredentials(activationCodeHolder.getEditText().getText().toString(),
                    pinHolder.getEditText().getText().toString());
        } else {
            showValidation(repeatPinHolder, LorvaViaPresetText.PIN_MISMATCH);
        }
    }

    /**
     * Updates activation code.
     *
     * @return true if the activation code field exists and its text was updated; false if the view is not created yet.
     */
    public boolean setActivationCodeText(CharSequence text) {
        if (activationCodeHolder != null) {
            activationCodeHolder.getEditText().setText(text);
            return true;
        } else {
            return false;
        }
    }

    public void setListener(ActivationListener listener) {
        this.listener = listener;
    }

    @Override
    public String loggerName(){return "LorvaViaEnableUserActivationFragment"; }

    public interface ActivationListener {
        /**
         * @param code Activation code
         * @param pin  Primary PIN
         **/
        void submitCredentials(String code, String pin);

        void onReaderRequested();
    }

    /**
     * Each mode picks the screen title and how the activation-code field is configured. A text id
     * of 0 turns off the matching feature, and a max length of -1 means no limit. SMS_CODE reads
     * its length from resources through AppFacade when the enum class initializes, so the platform
     * context must exist before the enum is first used.
     */
    public enum ActivationMode {
        NONE(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_TITLE_PIN),
        SMS_CODE(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_TITLE_PIN_SMS,
                R.string.LORVAVIA_ENABLE_USER_SMSCODE,
                InputType.TYPE_CLASS_NUMBER,
                AppFacade.getPlatformAccess().getContext().getResources().getInteger(R.integer.lorvavia_activationCode_maxLength),
                R.string.LORVAVIA_ENABLE_USER_SMSCODE_HINT,
                0),
        SESSION_ID(R.string.LORVAVIA_ENABLEUSER_SESSIONID_SCREEN_TITLE,
                R.string.LORVAVIA_ENABLEUSER_SESSIONID_EDITTEXT_TITLE,
                InputType.TYPE_CLASS_TEXT,
                -1,
                R.string.LORVAVIA_ENABLEUSER_SESSIONID_EDITTEXT_HINT_2,
                R.string.LORVAVIA_ENABLEUSER_SESSIONID_READER);

        private final int m_screenTitleTextId;
        private final int m_editorTitleTextId;
        private final int m_inputType;
        private final int m_maxLength;
        private final int m_hintTextId;
        private final int m_readerTextId;

        /**
         * Title-only modes get no code field, no reader and no length limit.
         */
        ActivationMode(int screenTitleTextId) {
            this(screenTitleTextId, 0, 0, -1, 0, 0);
        }


        ActivationMode(int screenTitleTextId,
                       int editorTitleTextId,
                       int inputType,
                       int maxLength,
                       int hintTextId,
                       int readerTextId) {
            m_screenTitleTextId = screenTitleTextId;
            m_editorTitleTextId = editorTitleTextId;
            m_inputType = inputType;
            m_maxLength = maxLength;
            m_hintTextId = hintTextId;
            m_readerTextId = readerTextId;
        }

        /**
         * Derived from the editor title id, not from a separate flag, so a mode with an editor
         * title always shows the code field.
         */
        public boolean isActivationCodeRequired() {
            return m_editorTitleTextId != 0;
        }

        public int getEditorTitleTextId() {
            return m_editorTitleTextId;
        }

        public int getHintTextId() {
            return m_hintTextId;
        }

        public int getInputType() {
            return m_inputType;
        }

        public int getMaxLength() {
            return m_maxLength;
        }

        public boolean isReaderAllowed() {
            return m_readerTextId != 0;
        }

        public int getReaderTextId() {
            return m_readerTextId;
        }

        public int getScreenTitleTextId() {
            return m_screenTitleTextId;
        }
    }
}
