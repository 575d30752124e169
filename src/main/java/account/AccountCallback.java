package account;

import app.fix.AlertMessage;

/**
 * Told the reply to an account request.
 */
public interface AccountCallback {
    void onOk(AlertMessage message);

    void onFail(String error);
}
