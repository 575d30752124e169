/*
 * Base for models that activate, log in and take an ApprovalCallback; setCallback and login only
 * forward to the abstract attachListener and loginUser, passing user name and password as pin and
 * nonce.
 */
package app.action;

import app.auth2.ApprovalCallback;

public abstract class CallbackModel extends BaseModel {
    public CallbackModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    public abstract void activate(String scanAnyBarcode, String code);

    public abstract void loginUser(String pin, String nonce);

    public abstract void attachListener(ApprovalCallback callback);

    public void setCallback(ApprovalCallback callback) {
        attachListener(callback);
    }

    public void login(String userName, String password) {
        loginUser(userName, password);
    }
}
