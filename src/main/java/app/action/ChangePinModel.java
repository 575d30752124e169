/*
 * Runs a PIN change on a background thread and hands each result to a ProviderListener through the
 * context's post queue. ChangePinAction calls the client's changePin. Its callback queues an
 * ActionResult and sets pendingResult, then finish posts a task that calls notifyChangePinResult.
 * Results wait in the queue until a listener is attached, and setListener delivers them right
 * away. A success also starts a forced server report.
 */
package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import activation.PushCallback;

import core.ObservableString;

import provider.listener.ProviderListener;

import timing.NamedTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class ChangePinModel extends BaseModel {
    public static String tag = BaseModel.registerId("CHP");
    public static final String TAG = tag;
    public ProviderListener listener;
	/**
	 * Holds only the latest result; the queue keeps every result, so none is lost when several
	 * actions finish before notification.
	 */
	public AtomicReference<ActionResult> pendingResult = new AtomicReference<>();
	private final ConcurrentLinkedQueue<ActionResult> queuedResults = new ConcurrentLinkedQueue<>();

	public ChangePinModel(final ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    public static AtomicReference<ActionResult> getPendingResult(ChangePinModel model) {
        return model.pendingResult;
    }

    public class ChangePinAction extends BaseAction {
        public final ObservableString oldPin = new ObservableString();
        public final ObservableString newPin = new ObservableString();
        public final ObservableString confirmPin = new ObservableString();
		public final ObservableString extraPin = new ObservableString();

		public ChangePinAction(LorvaViaClient api, String oldPin, String newPin, String confirmPin, String extraPin) {
			super("ChangePinAction", api);
			this.oldPin.set(oldPin);
			this.newPin.set(newPin);
			this.confirmPin.set(confirmPin);
			this.extraPin.set(extraPin);
		}

		@Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("ChangePinAction notify") {
                @Override
                public void run() {
                    notifyChangePinResult();
                }
            };
        }

        @Override
        public void perform() {

        }

        @Override
        public void execute(LorvaViaClient api) {
            ChangePinModel.this.logger.log("ChangePinAction started", true);
            PushCallback result = new PushCallback() {
                // The result must be stored before finish posts the notify task, or the task could
                // find nothing to deliver.
                private void complete(ActionResult result) {
                    queuedResults.add(result);
                    ChangePinModel.getPendingResult(ChangePinModel.this).set(result);
                    finish();
                }

                @Override
                public void failure(KeyCallbackError keyCallbackError) {
                    ChangePinModel.this.logger.log("ChangePinAction fail() error=" + keyCallbackError, true);
                    complete(new ActionResult(keyCallbackError));
                }

                @Override
                public void success(boolean generateCode) {
                    ChangePinModel.this.logger.log("ChangePinAction success() result=" + generateCode, true);
                    complete(new ActionResult());
                    // Passes the extra PIN as the report tag; because the report is forced, it
                    // ignores the skip checks.
                    BaseModel.runForced(extraPin.get(), logger);
                }
            };
            api.changePin(BaseModel.isBusy(), oldPin.get(), newPin.get(), confirmPin.get(), extraPin.get(), result);
        }

		public static ObservableString getExtraPin(ChangePinAction action) {
			return action.extraPin;
		}
	}

	public static void notifyChangePinResult(ChangePinModel model) {
		model.notifyChangePinResult();
	}

	/**
	 * Each result is handed over only once. A listener can receive null when nothing is
	 * pending.
	 */
	public final void notifyChangePinResult() {
		ProviderListener listener = this.listener;
		if (listener != null) {
			ActionResult result = queuedResults.poll();
			if (result != null) {
				// Clears pendingResult only if it still holds this same result. For example, A
				// then B complete, giving queue [A,B] with B pending; the first call delivers A
				// and leaves B pending, and the second delivers B and clears it.
				pendingResult.compareAndSet(result, null);
			} else {
				result = pendingResult.getAndSet(null);
			}
			listener.addListener(result);
		} else {
			if (pendingResult.get() != null) {
				logger.debug("notifyChangePinResultResult skipped due to missing listener" + getSession());
			}
		}
	}

    public void setListener(ProviderListener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyChangePinResult();
        }
    }

    public void startChangePin(String oldPin, String newPin, String confirmPin, String extraPin) {
        isSessionActive();
        // A plain BaseAction rather than a ModelAction, so it bypasses runningAction and several
        // changes can run at once.
        new ChangePinAction(getApi(), oldPin, newPin, confirmPin, extraPin).start();
    }

    @Override
    public String getTag() {
        return tag;
    }
}
