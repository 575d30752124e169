/*
 * Reduced login form that keeps LoginForm's construction but never refreshes views or shows the
 * mode chooser; a login click only enqueues a ClearPendingDialogAction on the client's shared
 * action queue.
 */
package app.locale;

import android.view.View;

import atws.shared.app.BaseClient;

public class LimitedLoginForm extends LoginForm {


    public LimitedLoginForm(LoginScreen activity, int primaryButton, int secondaryButton) {
        super(activity, primaryButton, secondaryButton);
    }

    /**
     * LoginForm.setupViews ends by calling refreshViews, so this no-op also skips the remember-me,
     * secondary and live-mode button updates during construction.
     */
    @Override
    public void refreshViews() {
        // do nothing.
    }

    @Override
    public boolean computeModeChooserEnabled(boolean simpleLoginEnabled) {
        // do not show mode chooser
        return false;
    }

    @Override
    public void onLoginClicked(View view) {
        BaseClient
                .getInstance()
                .getActionQueue()
                .enqueue(new ClearPendingDialogAction());
    }
}
