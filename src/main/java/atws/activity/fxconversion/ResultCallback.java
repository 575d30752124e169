/*
 * Reacts to a button chosen in the FX conversion dialog by clearing the fragment's state and
 * pending request on the calling thread, then posting a PostResultRunnable, which reads handler
 * and dialog from this object.
 */
package atws.activity.fxconversion;

import app.dialog3.ButtonMessageDialog;

import atws.shared.app.WorkerSubsystem;

/**
 * Sends User response with data to backend.
 */
public class ResultCallback implements ButtonMessageDialog.SelectionListener {
    final FxConversionFragment.RequestHandler handler;
    final ButtonMessageDialog dialog;

    public ResultCallback(FxConversionFragment.RequestHandler handler, ButtonMessageDialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onSelected(final String requestId) {
        // Both are cleared before the post, so the fragment no longer holds this request when the
        // worker sends it.
        handler.fragment.clearStateSync(FxConversionFragment.getStateValue(handler.fragment));
        FxConversionFragment.setPendingRequest(handler.fragment, null);

        // the request is sent from the worker thread
        WorkerSubsystem.getInstance().post(new PostResultRunnable(this, requestId));
    }
}
