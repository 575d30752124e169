package action;

import control.Control;

import model.RecoveryState;

/**
 * What the screens outside the authenticator ask about the session and the authenticator.
 */
public final class AccountRelatedDataSubscription {
    private AccountRelatedDataSubscription() {
    }

    /**
     * The session is logged in, so the account data may be pulled now.
     */
    public static boolean current() {
        Control control = Control.getInstance();
        return control != null && control.isLoggedIn();
    }

    /**
     * The authenticator, not activated here, needs recovering (see RecoveryState).
     */
    public static boolean isRecoveryRequired(boolean activated) {
        return !activated && RecoveryState.isRecoveryNeeded();
    }
}
