package authstate;

import com.connection.auth2.AuthProcessor;

/**
 * An authentication step that waits for the user: the step itself and whether the user's answer
 * is to be remembered.
 */
public interface PendingAuthState {

    void setRememberChoice(boolean rememberChoice);

    boolean isRememberChoice();

    /** The step that waits, null when none does. */
    AuthProcessor getPendingAuth();
}
