package account;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

/**
 * Passes the reply to an account request on: a reply with an ERROR field is a failure.
 */
public class AccountCallbackAdapter implements DataCallback {
    private final AccountCallback callback;

    public AccountCallbackAdapter(AccountCallback callback) {
        this.callback = callback;
    }

    public void onResponse(AlertMessage message) {
        String error = AlertFieldIds.ERROR.getString(message.getFields());
        if (StringUtils.isNotEmpty(error)) {
            callback.onFail(error);
        } else {
            callback.onOk(message);
        }
    }

    public void onError(String error) {
        callback.onFail(error);
    }
}
