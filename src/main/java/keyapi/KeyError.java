package keyapi;

import AlvoVik.KeyCallbackError;

import keyapi.callback.KeyErrorInfo;

/**
 * A key-service error as the screens show it: a title, a message, and whether it ends the flow.
 */
public abstract class KeyError extends KeyErrorInfo {
    public KeyError(KeyCallbackError error) {
        super(error);
    }

    public int getErrorCode() {
        return getCode();
    }

    public String getTitle() {
        return getLabel();
    }

    public KeyCallbackError getCallbackError() {
        return getError();
    }
}
