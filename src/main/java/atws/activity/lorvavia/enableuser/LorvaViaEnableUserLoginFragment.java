/*
 * Shows a username and password form whose title and action-button text come from its arguments,
 * and passes the typed text to a SubmitListener. createArguments builds the bundle that
 * createContentView reads. The view fields set in createContentView are used later by
 * restoreState, the status setters and submitCredentials. Both the action button and the Enter key
 * on the password field lead to submitCredentials, which calls the listener only while the
 * fragment is resumed.
 */
package atws.activity.lorvavia.enableuser;

import app.attrs.Client;
import app.login.UserCredentials;
import session.Session;
import keyapi.callback.RenderedValue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

public class LorvaViaEnableUserLoginFragment extends LorvaViaBaseFragment {

    private TextInputLayout usernameLayout;
    private View usernameHint;
    private TextInputLayout passwordLayout;
    private View passwordHint;
    private Button actionButton;
    private View rootView;
    private SubmitListener submitListener;

    /**
     * Adds the title text and the action-button string resource to the base title arguments;
     * createContentView reads them back under the keys "titleText" and "actionText".
     */
    public static Bundle createArguments(int titleRes, String titleText, int accountButtonText) {
        Bundle args = LorvaViaBaseFragment.createTitleArgs(titleRes);
        args.putString("titleText", titleText);
        args.putInt("actionText", accountButtonText);
        return args;
    }

    @Override
    public boolean shouldUseCustomLayout() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set only when the username is pre-filled from the session, so the cursor can start in
        // the password field instead.
        boolean autoFocus = false;

        rootView = inflater.inflate(R.layout.lorvavia_enable_user_login_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.titleTextView)).setText(getArguments().getString("titleText", ""));
        usernameLayout = (TextInputLayout) rootView.findViewById(R.id.username_holder);
        usernameHint = rootView.findViewById(R.id.username_hint);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.password_holder);
        passwordHint = rootView.findViewById(R.id.password_hint);
        actionButton = (Button) rootView.findViewById(R.id.actionButton);

        int textResId = getArguments().getInt("actionText", 0);

        actionButton.setText(textResId);

        final EditText usernameEditText = usernameLayout.getEditText();

        // In streamline mode the username is taken from the current session's credentials. If
        // there is no session or no credentials, the field stays empty and focus is not moved.
        if (LorvaViaEnableUserActivity.isStreamlineMode(getActivity())) {
            Session session = Client.getInstance2().getSession();
            if (session != null) {
                UserCredentials credentials = session.getCredentials();
                if (credentials != null) {
                    autoFocus = true;
                    usernameEditText.setText(credentials.getLogin());
                }
            }
        }
        usernameEditText.setFilters(getUserNameFilters());
        // Each hint view is shown only while its own field has focus, and is gone otherwise.
        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                BaseUIUtil.setVisibleOrGone(usernameHint, hasFocus);
            }
        });

        final EditText passwordEditText = passwordLayout.getEditText();
        passwordEditText.setFilters(getPinFilters());
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                BaseUIUtil.setVisibleOrGone(passwordHint, hasFocus);
            }
        });

        // Enter on the password field goes through the same submit path as the button, but only
        // while the button is enabled, so Enter cannot get past whatever disables the button.
        Runnable enterRunnable = new Runnable() {
            @Override
            public void run() {
                if (actionButton.isEnabled()) {
                    submitCredentials();
                }
            }
        };
        BaseUIUtil.setEnterKeyAction(getContext(), passwordEditText, enterRunnable);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCredentials();
            }
        });

        // Moves the cursor past the pre-filled username to the password field.
        if (autoFocus) {
            passwordEditText.requestFocus();
        }

        return rootView;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Uses the layout fields set in createContentView; until that view is created they are
        // null.
        addErrorClearer(usernameLayout);
        addErrorClearer(passwordLayout);
    }

    /**
     * Shows the given validation result on the username field through the base class's
     * showValidation; setPasswordStatus does the same for the password field.
     */
    public void setUsernameStatus(RenderedValue value) {
        showValidation(usernameLayout, value);
    }

    public void setPasswordStatus(RenderedValue value) {
        showValidation(passwordLayout, value);
    }

    private void submitCredentials() {
        // Nothing is sent if no listener is set or the fragment is not resumed, so a tap or Enter
        // that arrives while paused is dropped. Both values are passed exactly as typed, with no
        // trimming.
        if (submitListener != null && isResumed()) {
            String username = usernameLayout.getEditText().getText().toString();
            String password = passwordLayout.getEditText().getText().toString();
            submitListener.onSubmit(username, password);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns submission off.
     */
    public void setSubmitListener(SubmitListener listener) {
        this.submitListener = listener;
    }

    public interface SubmitListener {
        void onSubmit(String username, String password);
    }

    @Override
    public String loggerName() {
        return "LorvaViaEnableUserLoginFragment";
    }

    @Override
    public int getSoftInputMode() {
        return 4;
    }
}
