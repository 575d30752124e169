/*
 * Runs on the worker thread to send the user's FX conversion answer to the backend, building the
 * request from the handler's account and the dialog contents and tagging it with the chosen
 * request id.
 */
package atws.activity.fxconversion;

import control.Control;

public class PostResultRunnable implements Runnable {
    private final ResultCallback resultCallback;
    private final String requestId;

    public PostResultRunnable(ResultCallback resultCallback, String requestId) {
        this.resultCallback = resultCallback;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        Control.getInstance().sendMessage(
                new FxConversionFragment.FxConversionRequest(resultCallback.handler.getAccount(), requestId, FxConversionFragment.RequestHandler.buildRequest(resultCallback.handler, resultCallback.dialog)),
                null
        );
    }
}
