/*
 * Runs a device check for a push token on a background thread and delivers the ActionResult to a
 * PushListener. The client callback stores the result in pendingResult, then finish posts a task
 * that calls notifyRequestPushResult on the context. A listener can be attached only while the
 * platform is active.
 */
package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import activation.PushCallback;

import core.ObservableString;

import timing.NamedTask;

import java.util.concurrent.atomic.AtomicReference;

public class RequestPushModel extends BaseModel {
    public static String tag = registerId("DBG");
    public static final String TAG = tag;
    public PushListener listener;
    /**
     * Single slot: a later result replaces one not yet delivered.
     */
    public AtomicReference<ActionResult> pendingResult = new AtomicReference<>();

    public RequestPushModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    public static AtomicReference<ActionResult> getPendingResult(RequestPushModel model) {
        return model.pendingResult;
    }

    public class RequestPushAction extends BaseAction {
        public final ObservableString token = new ObservableString();

        public RequestPushAction(LorvaViaClient api, String token) {
            super("RequestPushAction", api);
            this.token.set(token);
        }

        @Override
        public NamedTask createNotifyTask() {
            return new NamedTask("RequestPushAction notify") {
                @Override
                public void run() {
                    notifyRequestPushResult();
                }
            };
        }

        @Override
        public void perform() {

        }

        @Override
        public void execute(LorvaViaClient api) {
            api.runDeviceCheck(isBusy(), token.get(), new PushCallback() {
                private void complete(ActionResult result) {
                    // Stored before finish so that the notify task can pick it up.
                    getPendingResult(RequestPushModel.this).set(result);
                    finish();
                }

                @Override
                public void failure(KeyCallbackError keyCallbackError) {
                    complete(new ActionResult(keyCallbackError));
                }

                @Override
                public void success(boolean generateCode) {
                    complete(new ActionResult());
                }
            });
        }
    }

    public static void notifyRequestPushResult(RequestPushModel model) {
        model.notifyRequestPushResult();
    }

    public final void notifyRequestPushResult() {
        PushListener listener = this.listener;
        if (listener != null) {
            listener.onResult(pendingResult.getAndSet(null));
        } else {
            if (pendingResult.get() != null) {
                logger.debug("notifyRequestPushResult skipped due to missing listener" + getSession());
            }
        }
    }

    public void startRequestPush(String token) {
        isSessionActive();
        // No runningAction check, so overlapping requests can overwrite each other's result.
        new RequestPushAction(getApi(), token).start();
    }

    public void resetState() {
        ModelProvider.shutdown();
    }

    public void setListener(PushListener listener) {
        // On an inactive platform, the earlier listener stays in place and any pending result
        // stays stored.
        if (isPlatformInactive()) {
            logger.error("Attempt to register to deactivated model!" + getSession());
            return;
        }
        this.listener = listener;
        if (listener != null) {
            // Delivers directly rather than through notifyRequestPushResult, and hands over null
            // when nothing is pending.
            listener.onResult(pendingResult.getAndSet(null));
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    public interface PushListener {
        void onResult(ActionResult result);
    }
}
