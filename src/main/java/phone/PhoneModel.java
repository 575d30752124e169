package phone;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import activation.HelpCallback;
import activation.PushCallback;

import app.action.BaseModel;
import app.action.ModelProvider;

import keyapi.callback.KeyErrorInfo;
import keyapi.callback.ValueFactory;

import timing.NamedTask;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The model of the challenge screen: it answers a login challenge with the device key, and runs
 * the seamless (push) approval, where the challenge comes from the key service and the response
 * goes back to it. Results wait until a listener takes them.
 */
public class PhoneModel extends BaseModel {
    public static final String CONTROLLER_ID = BaseModel.registerId("CHL");
    /**
     * A seamless approval that arrived longer ago than this is no longer answered.
     */
    public static final long SEAMLESS_TIMEOUT_MS = 2 * 60 * 1000L;

    public final AtomicReference<ChallengeModel.ChallengeResult> challengeResult = new AtomicReference<>();
    public final AtomicReference<SeamlessResult> seamlessResult = new AtomicReference<>();
    public final AtomicReference<ActionResult> finishResult = new AtomicReference<>();
    public volatile PhoneModelListener listener;
    public volatile String challenge;

    public PhoneModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return CONTROLLER_ID;
    }

    /**
     * The challenge's user (its verifier) is one of this device's users.
     */
    public boolean validateUser(String challenge, String user) {
        return getApi().verifyChallenge(true, challenge, user);
    }

    public boolean isFirstUser() {
        return isUnavailable();
    }

    public ValueFactory getChallengeStore() {
        return getStorage();
    }

    /**
     * The challenge of the running seamless approval.
     */
    public String getChallenge() {
        return challenge;
    }

    public void setChallengeListener(PhoneModelListener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyListener();
        }
    }

    public void generatePasscode(String pin, String challengeText) {
        startAction(new ModelAction("GeneratePasscodeAction", getApi(), this) {
            @Override
            public void perform() {
                logger.log("GeneratePasscodeAction done", true);
            }

            @Override
            public NamedTask createNotifyTask() {
                return notifyTask("GeneratePasscodeAction notify");
            }

            @Override
            public void execute(LorvaViaClient api) {
                api.generateResponse(isBusy(), pin, challengeText, new HelpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        perform();
                        challengeResult.set(new ChallengeModel.ChallengeResult(response));
                        finish();
                    }

                    @Override
                    public void onFail(KeyCallbackError error) {
                        challengeResult.set(new ChallengeModel.ChallengeResult(error));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Fetches the challenge of a seamless approval that arrived at arrivalTime; one that is too
     * old is ignored.
     */
    public void startSeamless(String url, long arrivalTime) {
        if (System.currentTimeMillis() - arrivalTime > SEAMLESS_TIMEOUT_MS) {
            logger.warn("startSeamless: approval arrived too long ago, ignored");
            seamlessResult.set(new SeamlessResult(true, null));
            notifyListener();
            return;
        }
        startAction(new ModelAction("StartSeamlessAction", getApi(), this) {
            @Override
            public void perform() {
                logger.log("StartSeamlessAction done", true);
            }

            @Override
            public NamedTask createNotifyTask() {
                return notifyTask("StartSeamlessAction notify");
            }

            @Override
            public void execute(LorvaViaClient api) {
                api.startSeamless(isBusy(), url, new HelpCallback() {
                    @Override
                    public void onSuccess(String received) {
                        challenge = received;
                        perform();
                        seamlessResult.set(new SeamlessResult(false, null));
                        finish();
                    }

                    @Override
                    public void onFail(KeyCallbackError error) {
                        seamlessResult.set(new SeamlessResult(false, error));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Sends the response of the seamless approval.
     */
    public void submitPasscode(String response) {
        String currentChallenge = challenge;
        startAction(new ModelAction("FinishSeamlessAction", getApi(), this) {
            @Override
            public void perform() {
                challenge = null;
            }

            @Override
            public NamedTask createNotifyTask() {
                return notifyTask("FinishSeamlessAction notify");
            }

            @Override
            public void execute(LorvaViaClient api) {
                api.finishSeamless(isBusy(), currentChallenge, response, new PushCallback() {
                    @Override
                    public void success(boolean result) {
                        perform();
                        finishResult.set(new ActionResult());
                        finish();
                    }

                    @Override
                    public void failure(KeyCallbackError error) {
                        finishResult.set(new ActionResult(error));
                        finish();
                    }
                });
            }
        });
    }

    private NamedTask notifyTask(String name) {
        return new NamedTask(name) {
            @Override
            public void run() {
                notifyListener();
            }
        };
    }

    /**
     * Hands each pending result over once; without a listener they wait.
     */
    public final void notifyListener() {
        PhoneModelListener current = listener;
        if (current == null) {
            return;
        }
        ChallengeModel.ChallengeResult challengeDone = challengeResult.getAndSet(null);
        if (challengeDone != null) {
            current.onChallengeResult(challengeDone);
        }
        SeamlessResult seamlessDone = seamlessResult.getAndSet(null);
        if (seamlessDone != null) {
            current.onStartSeamlessResult(seamlessDone);
        }
        ActionResult finishDone = finishResult.getAndSet(null);
        if (finishDone != null) {
            current.onFinishSeamless(finishDone);
        }
    }

    /**
     * The start of a seamless approval. The challenge screen reads isSuccess() as "the start
     * failed" (it then shows getChallenge(), the error) and otherwise asks for the PIN; the
     * methods answer in that sense. An ignored approval just closes the screen.
     */
    public static class SeamlessResult extends ActionResult {
        private final boolean ignored;

        public SeamlessResult(boolean ignored, KeyCallbackError error) {
            super();
            this.ignored = ignored;
            if (error != null) {
                this.result = getContext().toErrorInfo(error);
            }
        }

        public boolean isIgnored() {
            return ignored;
        }

        public boolean isSuccess() {
            return hasResult();
        }

        public KeyErrorInfo getChallenge() {
            return getResult();
        }
    }
}
