package atws.shared.activity.base;

import android.content.Context;

import account.Account;

import control.Control;

import utils.CommonUtils2;

/**
 * Screens that act for the selected account (its legal entity) start only once that account is
 * valid; the callback then gets the context to start them with.
 */
public final class EntityValidation {

    public interface Callback {
        void onValidated(Object validContext);
    }

    private EntityValidation() {
    }

    public static void startEntityValidatedActivities(Context context, Callback callback) {
        Account account = Control.getInstance().getSelectedAccount();
        if (Account.isValid(account)) {
            callback.onValidated(context);
        } else {
            CommonUtils2.logError("EntityValidation: no valid account selected; nothing is started");
        }
    }
}
