/*
 * Runs a session activation as a model action and hands its outcome to a listener once. activate
 * starts an ActivationAction, which calls the API to activate with a QR code when isUnavailable()
 * is true, or to add a user otherwise; its callback stores the result in pendingResult and
 * finishes the action. The action's notify task and setActivationListener both call
 * notifyActivation, so a result that arrives before any listener is kept until one is set.
 */
package app.session;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;
import activation.ActivationCallback;
import app.action.BaseModel;
import app.action.ModelProvider;
import control.Control;
import core.ObservableString;
import keyapi.callback.ValueFactory;
import timing.NamedTask;

import java.util.concurrent.atomic.AtomicReference;

/** Model that runs the activation of a session. */
public class SessionActivation extends BaseModel {

    public ActivationListener listener;
    /**
     * Holds at most one undelivered result, cleared when it is delivered.
     */
    public final AtomicReference<ActionResult> pendingResult = new AtomicReference<>();
    public static final String SESSION_ID_KEY = BaseModel.registerId("SID");
    public static final String PAGE_TITLE = SESSION_ID_KEY;

    public SessionActivation(ModelProvider parent, String sessionId) {
        super(parent, sessionId);
    }

    public boolean activate(ObservableString segment, String token) {
        prepareAction();
        return startAction(new ActivationAction(getApi(), segment, token));
    }

    public final void notifyActivation() {
        // The field is read once so the null check and the call use the same listener.
        ActivationListener listener = this.listener;
        if (listener != null) {
            // getAndSet(null) delivers each stored result once; a later call passes null.
            listener.onActivated(pendingResult.getAndSet(null));
        } else if (pendingResult.get() != null) {
            // Without a listener the result stays stored for a later setActivationListener.
            logger.warn("notifyActivationCallback() with non null result is skipped due to missing listener" + getSession());
        }
    }

    @Override
    public String getTag() {
        return SESSION_ID_KEY;
    }

    public ValueFactory getValidator() {
        return getStorage();
    }

    /**
     * The PIN chosen here makes the device key (no user is activated yet), so its rules are shown.
     */
    public boolean isEnhancedPinRequired() {
        // Same condition ActivationAction.execute uses to choose first activation over adding a
        // user.
        return isUnavailable();
    }

    public void setActivationListener(ActivationListener listener) {
        this.listener = listener;
        // Delivers any result that finished before a listener was set.
        notifyActivation();
    }

    public class ActivationAction extends ModelAction {

        public final ObservableString request;
        public final String sessionId;

        public ActivationAction(LorvaViaClient api, ObservableString request, String sessionId) {
            super("sessionId.ActivationAction", api, SessionActivation.this);
            this.request = request;
            this.sessionId = sessionId;
        }

        @Override
        public NamedTask createNotifyTask() {
            return new NamedTask("sessionId.ActivationAction notify") {
                @Override
                public void run() {
                    notifyActivation();
                }
            };
        }

        @Override
        public void execute(LorvaViaClient api) {
            // Read once when execution starts, so the log line and the API choice below use the
            // same value.
            final boolean firstUser = isUnavailable();
            logger.log("sessionId.ActivationAction started; firstUser=" + firstUser, true);
            ActivationCallback result = new ActivationCallback() {
                @Override
                public void onSuccess() {
                    logger.log("sessionId.ActivationAction is finished with success", true);
                    finishWith(new ActionResult());
                    Control.getInstance().getAuthStore().getLastErrorMessage();
                    // Runs only on success, after the result has been stored and the action
                    // finished.
                    BaseModel.runForced(request.getValue(), logger);
                }

                @Override
                public void onError(KeyCallbackError error) {
                    logger.log("sessionId.ActivationAction is finished with failure", true);
                    finishWith(new ActionResult(error));
                }

                // Success and failure both store their result here before the action is finished.
                private void finishWith(ActionResult result) {
                    pendingResult.set(result);
                    finish();
                }
            };

            if(firstUser) {
                api.activateWithQrCode(BaseModel.isBusy(), sessionId, request.getValue(), result);
            } else {
                api.addUserWithQrCode(BaseModel.isBusy(), sessionId, request.getValue(), result);
            }
        }
    }

    public interface ActivationListener {
        /**
         * Session activation is completed.
         * @param result the pending result, or {@code null} if none is pending.
         */
        void onActivated(ActionResult result);
    }

}
