/*
 * Runs the three key-service calls of the new-password screen and queues their results for one
 * listener. Each step goes through run, which wraps the client call in a ModelAction; the callback
 * stores a success or an error in that step's AtomicReference and then calls finish. The action's
 * notify task calls notifyListener, which takes each stored result exactly once and passes it on.
 * While no listener is set, results stay stored until setController supplies one.
 */
package app.action;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import activation.HelpCallback;

import ibkeybase.LorvaViaModel;
import ibkeydata.PasswordData;

import timing.NamedTask;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The model of the new-password screen. A new password is had in three steps: the key service
 * gives a challenge for the user (requestChallenge), the challenge is answered with the device
 * key that the PIN opens and the service returns a token (submitPin), and the token is exchanged
 * for the new password (showError). Each step's result waits until the listener takes it.
 */
public class LorvaViaNewPasswordCallbacks extends BaseModel {
    /**
     * createModel in AppModelProvider returns this model for this tag.
     */
    public static final String SCREEN_ID = BaseModel.registerId("NPW");

    /**
     * Each reference holds at most one undelivered result; a second result of the same step
     * replaces one the listener has not taken yet.
     */
    public final AtomicReference<ChallengeResult> challengeResult = new AtomicReference<>();
    public final AtomicReference<LorvaViaModel.UpdateResult> updateResult = new AtomicReference<>();
    public final AtomicReference<NewPasswordResult> newPasswordResult = new AtomicReference<>();
    /**
     * Volatile so a listener set on one thread is seen by notifyListener running on another.
     */
    public volatile Listener listener;

    public LorvaViaNewPasswordCallbacks(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return SCREEN_ID;
    }

    /**
     * Setting a listener delivers at once whatever arrived while none was set; setting null just
     * detaches.
     */
    public void setController(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyListener();
        }
    }

    public void requestChallenge(String user) {
        // Success and failure both land in challengeResult; which ChallengeResult constructor
        // built it tells them apart.
        run("RequestPasswordChallengeAction", (api, callback) -> api.requestPasswordChallenge(isBusy(), user, callback),
                value -> challengeResult.set(new ChallengeResult(value)), error -> challengeResult.set(new ChallengeResult(error)));
    }

    public void submitPin(String pin, String challenge) {
        run("SendPasswordResponseAction", (api, callback) -> api.sendPasswordResponse(isBusy(), pin, challenge, callback),
                value -> updateResult.set(new LorvaViaModel.UpdateResult(value)), error -> updateResult.set(new LorvaViaModel.UpdateResult(error)));
    }

    /**
     * Exchanges the token for the new password.
     */
    public void showError(String token) {
        // The returned string is wrapped in PasswordData before it is stored.
        run("FetchNewPasswordAction", (api, callback) -> api.fetchNewPassword(isBusy(), token, callback),
                value -> newPasswordResult.set(new NewPasswordResult(new PasswordData(value))), error -> newPasswordResult.set(new NewPasswordResult(error)));
    }

    /**
     * The name labels both the action and its notify task, for example "FetchNewPasswordAction
     * notify".
     */
    private void run(String name, Request request, java.util.function.Consumer<String> onValue, java.util.function.Consumer<KeyCallbackError> onError) {
        startAction(new ModelAction(name, getApi(), this) {
            @Override
            public NamedTask createNotifyTask() {
                return new NamedTask(name + " notify") {
                    @Override
                    public void run() {
                        notifyListener();
                    }
                };
            }

            @Override
            public void execute(LorvaViaClient api) {
                // On both paths the result is stored before finish() is called.
                request.send(api, new HelpCallback() {
                    @Override
                    public void onSuccess(String value) {
                        onValue.accept(value);
                        finish();
                    }

                    @Override
                    public void onFail(KeyCallbackError error) {
                        onError.accept(error);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Hands each pending result over once.
     */
    public final void notifyListener() {
        // The volatile field is read once, so a concurrent setController(null) cannot empty it
        // between the check and the calls.
        Listener current = listener;
        if (current == null) {
            return;
        }
        // getAndSet(null) takes and clears in one step, so even if two notifications run together
        // a result reaches the listener once; results go out in step order.
        ChallengeResult challenge = challengeResult.getAndSet(null);
        if (challenge != null) {
            current.onChallengeResult(challenge);
        }
        LorvaViaModel.UpdateResult update = updateResult.getAndSet(null);
        if (update != null) {
            current.onUpdateResult(update);
        }
        NewPasswordResult password = newPasswordResult.getAndSet(null);
        if (password != null) {
            current.onNewPasswordResult(password);
        }
    }

    /**
     * Lets run take the step's client call as a lambda while sharing the callback handling.
     */
    private interface Request {
        void send(LorvaViaClient api, HelpCallback callback);
    }

    /**
     * A distinct subclass so the listener can tell the challenge from the token result, though
     * both are UpdateResults.
     */
    public static class ChallengeResult extends LorvaViaModel.UpdateResult {
        public ChallengeResult(String challenge) {
            super(challenge);
        }

        public ChallengeResult(KeyCallbackError error) {
            super(error);
        }
    }

    public static class NewPasswordResult extends BaseModel.ActionResult {
        private final PasswordData password;

        public NewPasswordResult(PasswordData password) {
            this.password = password;
        }

        public NewPasswordResult(KeyCallbackError error) {
            super(error);
            // A failed fetch carries no password, so getValue returns null then.
            this.password = null;
        }

        public boolean isFailed() {
            return hasResult();
        }

        @Override
        public keyapi.KeyError getError() {
            return (keyapi.KeyError) getResult();
        }

        public PasswordData getValue() {
            return password;
        }
    }

    public interface Listener {
        void onChallengeResult(ChallengeResult result);

        void onUpdateResult(LorvaViaModel.UpdateResult result);

        void onNewPasswordResult(NewPasswordResult result);
    }
}
