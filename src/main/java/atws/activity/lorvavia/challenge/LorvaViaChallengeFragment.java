/*
 * Challenge screen that, in PIN_AND_CHALLENGE mode, takes a typed challenge and shows the
 * generated response passcode for 60 seconds; in the other modes it hides that input and labels
 * its main button as a login. The mode, and which optional buttons appear, come from arguments
 * built by createArguments. User actions go to the Listener, but only while the fragment is
 * resumed. showPasscode formats and displays a passcode and starts a PasscodeCountDownTimer that
 * hides it on finish; resetPasscode cancels it. The passcode and its elapsedRealtime timestamp are
 * saved in saveState and restored in createContentView, so the countdown resumes with the time
 * left.
 */
package atws.activity.lorvavia.challenge;

import app.logging.StringUtils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import keyapi.callback.RenderedValue;

import utils.CommonUtils2;

import resources.StringResources;

public class LorvaViaChallengeFragment extends LorvaViaBaseFragment {

    /**
     * Receives every user action. While it is null, clicks and generate requests are dropped.
     */
    public Listener m_listener;
    public CharSequence m_passcode;
    public TextView m_passcodeTextView;
    /**
     * Holds the elapsedRealtime at which the current passcode was shown, or -60000 when none is
     * shown. With -60000, m_timeStamp + 60000 is 0, so the remaining time computed in
     * createContentView is never positive.
     */
    public long m_timeStamp;
    public CountDownTimer m_countDownTimer;
    public View m_passcodeContainer;
    public TextInputLayout m_challengeInputLayout;
    public TextView m_enableUserTextView;
    public View m_enableUserButton;
    public View m_changePinButton;
    public Button m_generateButton;
    /**
     * Kept so that a value set before the view exists is applied when createContentView calls
     * setFirstUser.
     */
    public boolean m_firstUser;

    public static Bundle createArguments(LorvaViaChallengeMode challengeMode, boolean changeDevicePresent, boolean readOnly) {
        Bundle args = new Bundle();
        // Stored by ordinal, so reordering LorvaViaChallengeMode changes how existing arguments are
        // read.
        args.putInt("challengeMode", challengeMode.ordinal());
        args.putBoolean("changeDevice", changeDevicePresent);
        args.putBoolean("readOnly", readOnly);
        return args;
    }

    @Override
    public boolean shouldShowNavIcon() {
        return true;
    }

    /**
     * The first four modes hide the passcode, the challenge input and the enable-user and
     * change-PIN controls, and label the main button as a login. PIN_AND_CHALLENGE shows those
     * controls, labels the button for generating a response and lets the keyboard's enter key call
     * generateResponse. The views must already be looked up, as createContentView does before
     * calling this.
     */
    public final void applyChallengeMode(LorvaViaChallengeMode challengeMode) {
        if (challengeMode == LorvaViaChallengeMode.PIN ||
                challengeMode == LorvaViaChallengeMode.PIN_SEAMLESS ||
                challengeMode == LorvaViaChallengeMode.CONTACT_US_PIN ||
                challengeMode == LorvaViaChallengeMode.PUSHLESS_CHALLENGE) {
            m_passcodeContainer.setVisibility(View.GONE);
            m_challengeInputLayout.setVisibility(View.GONE);
            m_enableUserTextView.setVisibility(View.GONE);
            m_enableUserButton.setVisibility(View.GONE);
            m_changePinButton.setVisibility(View.GONE);

            m_generateButton.setText(StringResources.getString(R.string.LOG_IN));
        } else if (challengeMode == LorvaViaChallengeMode.PIN_AND_CHALLENGE) {
            m_passcodeContainer.setVisibility(View.GONE);
            m_challengeInputLayout.setVisibility(View.VISIBLE);
            m_enableUserTextView.setVisibility(View.VISIBLE);
            m_enableUserButton.setVisibility(View.VISIBLE);
            m_changePinButton.setVisibility(View.VISIBLE);

            m_generateButton.setText(StringResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE_));

            BaseUIUtil.setEnterKeyAction(getContext(), m_challengeInputLayout.getEditText(), LorvaViaChallengeFragment.this::generateResponse);
        } else {
            CommonUtils2.logError("Unexpected Challenge Mode is applied to Challenge Fragment: " + challengeMode.name() + ". It should be impossible.");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_challenge_fragment, container, false);

        // Each listener action in this method is ignored unless a listener is set and the fragment
        // is resumed, so taps that arrive while paused do nothing.
        view.findViewById(R.id.namePlate).setOnClickListener(v -> {
            if (m_listener != null && isResumed()) {
                m_listener.onNamePlateClick();
            }
        });

        m_passcodeContainer = view.findViewById(R.id.response_string_holder);
        m_passcodeTextView = m_passcodeContainer.findViewById(R.id.passcodeTextView);
        m_passcodeTextView.setTextIsSelectable(true);
        setupCopyButton();

        m_challengeInputLayout = view.findViewById(R.id.challengeInputLayout);
        m_enableUserTextView = view.findViewById(R.id.addEnableUser);
        setFirstUser(m_firstUser);

        m_generateButton = view.findViewById(R.id.generatePasscodeLoginButton);
        m_generateButton.setOnClickListener(v -> {
            // The keyboard is hidden only on this button path; the enter-key path calls
            // generateResponse directly.
            BaseUIUtil.hideKeyboardFromView(v);
            generateResponse();
        });

        m_enableUserButton = view.findViewById(R.id.enableUserButton);
        m_enableUserButton.setOnClickListener(v -> {
            if (m_listener != null && isResumed()) {
                m_listener.onEnableUser();
            }
        });

        m_changePinButton = view.findViewById(R.id.changePinButton);
        m_changePinButton.setOnClickListener(v -> {
            if (m_listener != null && isResumed()) {
                m_listener.onChangePin();
            }
        });

        final View changeDeviceButton = view.findViewById(R.id.changeDeviceButton);
        boolean isChangeDevice = getArguments().getBoolean("changeDevice", false);
        if (isChangeDevice) {
            changeDeviceButton.setOnClickListener(v -> {
                if (m_listener != null && isResumed()) {
                    m_listener.onChangeDevice2();
                }
            });
        } else {
            changeDeviceButton.setVisibility(View.GONE);
        }


        final View readOnlyButton = view.findViewById(R.id.readOnlyButton);
        boolean isReadOnlySupported = getArguments().getBoolean("readOnly", false);
        if (isReadOnlySupported) {
            readOnlyButton.setOnClickListener(v -> {
                if (m_listener != null && isResumed()) {
                    m_listener.onReadOnly();
                }
            });
        } else {
            readOnlyButton.setVisibility(View.GONE);
        }

        applyChallengeMode(getChallengeMode());

        // -60000 marks that no passcode is shown; otherwise restore the saved one
        if (m_timeStamp == -60000L || savedInstanceState == null) {
            m_timeStamp = -60000L;
        } else {
            // A new instance starts with m_timeStamp 0, so this branch restores the saved passcode
            // whenever a saved state is present.
            m_passcode = savedInstanceState.getCharSequence("passcode");
            m_timeStamp = savedInstanceState.getLong("timeStamp");
        }


        m_passcodeTextView.setText(m_passcode);
        Selection.selectAll((Spannable) m_passcodeTextView.getText());
        // Example: a passcode shown at elapsedRealtime 100000 in a view recreated at 130000 gives
        // 100000 + 60000 - 130000 = 30000. The container shows and the timer runs for 30 more
        // seconds, keeping the original 60-second window.
        long timeRemaining = m_timeStamp + 60000L - SystemClock.elapsedRealtime();
        if (timeRemaining > 0) {
            m_passcodeContainer.setVisibility(View.VISIBLE);
            startTimer(timeRemaining);
        } else {
            m_passcodeContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Reads the ordinal written by createArguments. A missing key reads as 0, which is PIN, and an
     * ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public final LorvaViaChallengeMode getChallengeMode() {
        Bundle args = getArguments();
        int ordinal = args.getInt("challengeMode");
        LorvaViaChallengeMode challengeMode = LorvaViaChallengeMode.values()[ordinal];
        return challengeMode;
    }

    /**
     * Negating lorvaVia_touch_extension makes Rect.inset grow the copy icon's hit area on every
     * side. With an extension of 10 px, a hit rect of (0, 0, 24, 24) becomes (-10, -10, 34, 34).
     * The parent's TouchDelegate forwards taps in that area to the icon; it is recomputed on every
     * layout change and removed while the icon's rect is empty.
     */
    public final void setupCopyButton() {
        View CopyImageView = m_passcodeContainer.findViewById(R.id.passcodeCopyImageView);
        CopyImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rect = new Rect();
                v.getHitRect(rect);
                View parent = (View) v.getParent();

                if (!rect.isEmpty()) {
                    int dimenSize = v.getResources()
                            .getDimensionPixelSize(R.dimen.lorvaVia_touch_extension) * -1;
                    rect.inset(dimenSize, dimenSize);
                    parent.setTouchDelegate(new TouchDelegate(rect, v));
                } else {
                    parent.setTouchDelegate(null);
                }
            }
        });
        CopyImageView.setOnClickListener(v -> {
            // Spaces are removed so that the clipboard gets the passcode without the separator
            // showPasscode inserts: "1234 5678" is copied as "12345678".
            String passCode = m_passcodeTextView.getText().toString().replace(" ", "");
            String label = v.getResources().getString(R.string.RESPONSE_STRING);
            BaseUIUtil.copyToClipboard(v.getContext(), StringUtils.clipboardText(passCode), label);
            Toast.makeText(v.getContext(), R.string.LORVAVIA_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
        });
    }

    @SuppressWarnings("UnusedParameters")
    public final void generateResponse() {

        if (m_listener != null) {
            EditText editText = m_challengeInputLayout.getEditText();
            Editable text = editText != null ? editText.getText() : null;

            if (isResumed() && text != null) {
                CommonUtils2.logWithFlag("doGenerate triggered by user event (e.g. enter at keyboard).", true);
                m_listener.onGenerate(text.toString());
            } else {
                CommonUtils2.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) when fragment is not resumed or user input text is null, so it's ignored.");
            }
        } else {
            CommonUtils2.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) when Fragment's listener is null, so it's ignored.");
        }
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaChallengeFragment";
    }

    public void setFirstUser(boolean firstUser) {
        CommonUtils2.logInfo("LorvaViaChallengeFragment.onResumeGuarded firstUser=" + firstUser);
        m_firstUser = firstUser;
        if (m_enableUserTextView != null) {
            // True selects the enable-user text and false the add-user text. If the view does not
            // exist yet, the value waits in m_firstUser.
            m_enableUserTextView.setText(firstUser ? R.string.LORVAVIA_ENABLE_USER : R.string.ADD_USER);
        }
    }

    @Override
    public void clearRootView() {
        // Cancelling the timer first keeps its onFinish from running after the views are released.
        cancelTimer();

        m_passcodeContainer = null;
        m_challengeInputLayout = null;
        m_passcodeTextView = null;
        m_enableUserTextView = null;
        m_enableUserButton = null;
        m_changePinButton = null;
        m_generateButton = null;

        super.clearRootView();
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Saves the formatted passcode as shown, with its space. createContentView reads it and
        // the timestamp back under the same keys.
        outState.putCharSequence("passcode", m_passcodeTextView.getText());
        outState.putLong("timeStamp", m_timeStamp);
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Only attaches the error clearer to the challenge input; the passcode itself is restored
        // in createContentView.
        addErrorClearer(m_challengeInputLayout);
    }

    public void showChallenge(RenderedValue value) {
        showValidation(m_challengeInputLayout, value);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void showPasscode(CharSequence passcode) {
        m_timeStamp = SystemClock.elapsedRealtime();
        StringBuilder builder = new StringBuilder(passcode);
        // A space is inserted after the fourth character only: "12345678" becomes "1234 5678", and
        // a passcode of four or fewer characters is shown unchanged.
        if (builder.length() > 4) {
            builder.insert(4, " ");
        }
        m_passcode = builder.toString();
        refreshPasscodeText();
        setPasscodeVisibility(View.VISIBLE);
        focusPasscode();
        startTimer(60000L);
    }

    public final void setPasscodeVisibility(int visibility) {
        if (m_passcodeContainer != null) {
            m_passcodeContainer.setVisibility(visibility);
        }
    }

    public final void startTimer(long millis) {
        cancelTimer();
        // The tick interval equals the whole duration and onTick does nothing, so only onFinish
        // matters: it hides the passcode when time is up. Any running timer is cancelled first, so
        // only one timer can hide the container.
        m_countDownTimer = new PasscodeCountDownTimer(millis, millis);
        m_countDownTimer.start();
    }

    public final void cancelTimer() {
        if (m_countDownTimer != null) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
    }

    public void resetPasscode() {
        cancelTimer();
        // This is the same -60000 marker that createContentView checks, so a later recreation of
        // the view keeps the passcode hidden.
        m_timeStamp = -60000L;
        m_passcode = null;
        refreshPasscodeText();
        setPasscodeVisibility(View.GONE);
    }

    public final void refreshPasscodeText() {
        if (m_passcodeTextView != null) {
            m_passcodeTextView.setText(m_passcode);
            Selection.selectAll((Spannable) m_passcodeTextView.getText());
        }
    }

    public final void focusPasscode() {
        if (m_passcodeContainer != null) {
            m_passcodeContainer.clearFocus();
            m_passcodeContainer.requestFocus();
        }
    }

    public interface Listener {
        void onChangeDevice2();

        void onReadOnly();

        void onEnableUser();

        void onChangePin();

        void onNamePlateClick();

        void onGenerate(String challenge);
    }

    /**
     * Inner class, so onFinish can reach the fragment's setPasscodeVisibility, which ignores the
     * call once the views are cleared.
     */
    public class PasscodeCountDownTimer extends CountDownTimer {

        public PasscodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            setPasscodeVisibility(View.GONE);
        }
    }

}
