/*
 * Receives the result or error of a request and records it on the UI thread before running the
 * completion action. onResult and onResponse store the CqeResult, while onError2 stores and logs
 * the message. Either path ends in onComplete, so callers should read getResponse or hasError from
 * inside that action.
 */
package app.cqe;

import app.http2.CqeResult;
import app.logging.StringUtils;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;
import utils.StringCallback;

public class CqeRequestCallback implements StringCallback {
    public CqeResult response;
    public String errorMessage;
    public final Runnable onComplete;

    public CqeRequestCallback(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public void onResult(Object object) {
        // Throws ClassCastException if the object is not a CqeResult.
        this.onResponse((CqeResult) object);
    }

    @Override
    public void onError2(String error) {
        BaseTwsPlatform.runOnUiThread(() -> handleError(error));
    }

    public CqeResult getResponse() {
        return response;
    }

    private void handleResponse(CqeResult value) {
        this.response = value;
        onComplete.run();
    }

    public void onResponse(CqeResult value) {
        BaseTwsPlatform.runOnUiThread(() -> handleResponse(value));
    }

    private void handleError(String error){
        // The response stays null on this path, and an empty error string leaves hasError false
        // even though onComplete still runs.
        this.errorMessage =  error;
        CommonUtils2.logError("CQE request fail: " + error);
        onComplete.run();
    }

    public boolean hasError() {
        return StringUtils.isNotEmpty(errorMessage);
    }
}
