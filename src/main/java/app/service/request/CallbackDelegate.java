/*
 * Wraps a StringCallback so that a request's result or error can be dropped once the request is
 * unregistered. After detach, both callbacks do nothing.
 */
package app.service.request;

import atws.shared.util.ObjectCallback;

import utils.StringCallback;

/**
 * Forwards to the wrapped callback until it is detached.
 */
public class CallbackDelegate implements StringCallback {
    public StringCallback delegate;

    public CallbackDelegate(StringCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError2(String errorMsg) {
        // Read once, so the null check and the call use the same reference.
        StringCallback stringCallback = delegate;
        if (stringCallback != null) {
            stringCallback.onError2(errorMsg);
        }
    }

    @Override
    public void onResult(Object value) {
        ObjectCallback objectCallback = delegate;
        if (objectCallback != null) {
            objectCallback.onResult(value);
        }
    }

    public void detach() {
        delegate = null;
    }
}
