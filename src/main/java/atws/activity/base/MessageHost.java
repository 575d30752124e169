/*
 * Declares how a host shows dialogs, account alerts and errors. showNotification is
 * showDialogWithCallback with a null callback and from set to zero. canShowAlert lets every alert
 * through unless an implementer overrides it.
 */
package atws.activity.base;

import notices.DirectDebitAccount;

import androidx.core.util.Pair;

public interface MessageHost {

    default void showNotification(String texts, String message, Pair buttons) {
        showDialogWithCallback(texts, message, buttons, null, 0);
    }

    void showDialogWithCallback(String texts, String message, Pair buttons, Runnable callback, int from);

    void showAlertMessage(DirectDebitAccount message);

    void dismissAlertMessage(DirectDebitAccount message);

    void showError(String problem);

    default boolean canShowAlert(DirectDebitAccount message) {
        return true;
    }
}
