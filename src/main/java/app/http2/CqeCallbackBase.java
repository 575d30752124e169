/*
 * Base for handlers that wrap an app StringCallback and pass errors on to it unchanged.
 */
package app.http2;

import utils.StringCallback;

public abstract class CqeCallbackBase {
    public final StringCallback callback;

    public CqeCallbackBase(StringCallback callback) {
        this.callback = callback;
    }

    public void onError2(String data) {
        callback.onError2(data);
    }
}
