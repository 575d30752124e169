/*
 * Runs customer verification on a background thread and delivers one ActionResult to a
 * ResultListener. The action reads its four strings and calls the client's custVerify2 with the
 * status. The callback stores the result in pendingResult before finish posts
 * notifyCustomerVerificationResult to the context. Without a listener the result waits until
 * setListener delivers it. A success also queues a non-forced server report as the model's pending
 * runnable.
 */
package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import activation.PushCallback;

import core.ObservableString;

import timing.NamedTask;

import java.util.concurrent.atomic.AtomicReference;

public class CustomerVerificationModel extends BaseModel {

    public static final String tag = registerId("CV");
    public ResultListener listener;
    /**
     * Single slot: a second result arriving before delivery replaces the first.
     */
    public AtomicReference<ActionResult> pendingResult = new AtomicReference<>();

    public CustomerVerificationModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    public static AtomicReference<ActionResult> getPendingResult(CustomerVerificationModel model) {
        return model.pendingResult;
    }

    public class CustomerVerificationAction extends BaseAction {
        public final ObservableString pin = new ObservableString();
        public final ObservableString password1 = new ObservableString();
        public final ObservableString password2 = new ObservableString();
        public final ObservableString comment = new ObservableString();
        public final String status;

        public CustomerVerificationAction(LorvaViaClient api, String resetPin, String newPwd1, String newPwd2, String comment, String status) {
            super("CustomerVerificationAction", api);
            this.pin.set(resetPin);
            this.password1.set(newPwd1);
            this.password2.set(newPwd2);
            this.comment.set(comment);
            this.status = status;
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("CustomerVerificationAction notify") {
                @Override
                public void run() {
                    notifyCustomerVerificationResult();
                }
            };
        }

        @Override
        public void perform() {
        }

        @Override
        public void execute(LorvaViaClient api) {
            logger.log("CustomerVerificationAction started", true);
            // The values are read into locals before the call, so the callback's deferred report
            // uses the PIN as it was at this point.
            String resetPinFinal = pin.get();
            String newPwd1Final = password1.get();
            String newPwd2Final = password2.get();
            String commentFinal = comment.get();
            PushCallback result = new PushCallback() {
                private void complete(ActionResult result) {
                    // Stored before finish so that the posted notify task finds it.
                    getPendingResult(CustomerVerificationModel.this).set(result);
                    finish();
                }

                @Override
                public void failure(KeyCallbackError keyCallbackError) {
                    logger.log("***customerVerification fail() error=" + keyCallbackError, true);
                    complete(new ActionResult(keyCallbackError));
                }

                @Override
                public void success(boolean generateCode) {
                    logger.log("***customerVerification() success***  result=" + generateCode, true);
                    complete(new ActionResult());
                    // runDeferred only parks the report as this model's pending runnable; it runs
                    // when cancelPending is called, for example on a session mismatch or on expiry
                    // in expireIfNeeded.
                    runDeferred(resetPinFinal, false);
                }
            };
            api.custVerify2(isBusy(), resetPinFinal, newPwd1Final, newPwd2Final, commentFinal, status, result);
        }
    }

    public static void notifyCustomerVerificationResult(CustomerVerificationModel model) {
        model.notifyCustomerVerificationResult();
    }

    public final void notifyCustomerVerificationResult() {
        ResultListener listener = this.listener;
        if (listener != null) {
            // getAndSet hands the result over once; with nothing pending, the listener receives
            // null.
            listener.onResult(pendingResult.getAndSet(null));
        } else {
            if (pendingResult.get() != null) {
                logger.debug("notifyCustomerVerificationResultResult skipped due to missing listener" + getSession());
            }
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Attaching a listener delivers any result that arrived while none was set.
            notifyCustomerVerificationResult();
        }
    }

    public void startCustomerVerification(String resetPin, String newPwd1, String newPwd2, String comment, String activationCode) {
        isSessionActive();
        // The activation code becomes the action's status. The action does not use runningAction,
        // so calls are not serialized.
        new CustomerVerificationAction(getApi(), resetPin, newPwd1, newPwd2, comment, activationCode).start();
    }

    @Override
    public String getTag() {
        return tag;
    }

    public interface ResultListener {
        void onResult(ActionResult result);
    }
}
