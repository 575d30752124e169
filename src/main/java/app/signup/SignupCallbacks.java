/*
 * Callback contract for a signup flow: type selection, cancellation, completion, failure, reset.
 */
package app.signup;

import atws.shared.util.LinksUtils;

public interface SignupCallbacks {
    void onSignupTypeSelected(LinksUtils.TwsSignupType type);

    void onSignupCancelled();

    void onSignupCompleted();

    void onSignupFailed();

    void onSignupReset();
}
