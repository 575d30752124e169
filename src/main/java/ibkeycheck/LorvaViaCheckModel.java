package ibkeycheck;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.action.BaseModel;
import app.action.ModelProvider;

import atws.lorvavia.LorvaViaPresetText;

import core.ObservableString;

import directdebit.Account;

import ibkeytext.DisplayText;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import timing.NamedTask;

/**
 * The model of the check deposit: the disclaimer the user accepts once, the accounts a check may
 * be deposited to, the licence key of the check capture (renewed by a device report signed with
 * the PIN), and the deposit itself in two steps: the check's images are submitted (the update),
 * then the key service's reading of them is fetched (the scan). While the screen is rebuilt the
 * images wait here.
 */
public class LorvaViaCheckModel extends BaseModel {
    public static final String NAME = registerId("DCK");
    private static final String DISCLAIMER_ACCEPTED = "lorvavia.checkDisclaimerAccepted";

    public final AtomicReference<ActionResult> updateResult = new AtomicReference<>();
    public final AtomicReference<DepositCheckAction.Result> depositResult = new AtomicReference<>();
    public volatile DepositListener listener;
    private volatile String depositId;
    private byte[] savedImage;
    private byte[] savedThumbnail;

    public LorvaViaCheckModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    public interface DepositListener {
        /**
         * The check was submitted, or the error.
         */
        void onUpdateResult(ActionResult result);

        void onDepositResult(DepositCheckAction.Result result);
    }

    /**
     * Checks a deposit amount.
     */
    public interface AmountValidator {
        DisplayText validate(double amount);
    }

    @Override
    public String getTag() {
        return NAME;
    }

    public boolean isDisclaimerAccepted() {
        return getPlatform().getStoredBoolean(DISCLAIMER_ACCEPTED);
    }

    /**
     * The disclaimer (HTML) of the last device report, or null.
     */
    public String getDisclaimer() {
        return LorvaViaClient.getCheckScanDisclaimer(getPlatform());
    }

    /**
     * The user accepted the disclaimer; false when there is none to accept.
     */
    public boolean reviewDisclaimer() {
        if (getDisclaimer() == null) {
            return false;
        }
        getPlatform().setStoredBoolean(DISCLAIMER_ACCEPTED, true);
        return true;
    }

    public Account[] getAccounts() {
        JSONArray json = LorvaViaClient.getScanAccounts(getPlatform());
        Account[] accounts = new Account[json.length()];
        for (int i = 0; i < accounts.length; i++) {
            JSONObject account = json.optJSONObject(i);
            accounts[i] = new Account(account != null ? account : new JSONObject());
        }
        return accounts;
    }

    /**
     * An amount is a number above zero.
     */
    public AmountValidator getAmountValidator() {
        return amount -> Double.isNaN(amount) || Double.isInfinite(amount) ? LorvaViaPresetText.INVALID_AMOUNT
                : amount > 0 ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.AMOUNT_NOT_POSITIVE;
    }

    /**
     * The licence key of the check capture, or null before a device report gave one.
     */
    public String getRenbeDexKey() {
        return LorvaViaClient.getCaptureKey(getPlatform());
    }

    public byte[] getSavedImage() {
        return savedImage;
    }

    public void setSavedImage(byte[] image) {
        savedImage = image;
    }

    public byte[] getSavedThumbnail() {
        return savedThumbnail;
    }

    public void setSavedThumbnail(byte[] thumbnail) {
        savedThumbnail = thumbnail;
    }

    /**
     * Sets the listener (null detaches it) and hands it the outcomes that waited for one.
     */
    public void setListener(DepositListener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyListener();
        }
    }

    /**
     * Submits the check (front and back, JPEG) for deposit of the amount to the account.
     *
     * @return false when another action of this model runs
     */
    public boolean depositCheck(ObservableString pin, String accountId, double amount, byte[] front, byte[] back) {
        String pinText = pin.get();
        return run("DepositCheckAction", new Step() {
            @Override
            public void execute(LorvaViaClient api, ModelAction action) {
                api.submitDeposit(isBusy(), pinText, accountId, amount, front, back, reply -> {
                    depositId = reply.optString("deposit", null);
                    updateResult.set(depositId != null ? new ActionResult() : new ActionResult(KeyCallbackError.INVALID_RESPONSE));
                    action.finish();
                }, error -> {
                    updateResult.set(new ActionResult(error));
                    action.finish();
                });
            }
        });
    }

    /**
     * Fetches the key service's reading of the submitted check.
     */
    public void scanCheck() {
        String id = depositId;
        if (id == null) {
            depositResult.set(new DepositCheckAction.Result(KeyCallbackError.ERROR));
            notifyListener();
            return;
        }
        DepositCheckAction action = new DepositCheckAction(id);
        run("ScanCheckAction", new Step() {
            @Override
            public void execute(LorvaViaClient api, ModelAction modelAction) {
                action.send(api, isBusy(), reply -> {
                    depositResult.set(action.parse(reply));
                    modelAction.finish();
                }, error -> {
                    depositResult.set(new DepositCheckAction.Result(error));
                    modelAction.finish();
                });
            }
        });
    }

    /**
     * Reports this device to the key service, signed with the PIN, which renews the capture's
     * licence key; the outcome is broadcast (see LorvaViaReportingBroadcastReceiver).
     */
    public void startReporting(String pin) {
        new BaseAction("CheckReportingAction", getApi()) {
            @Override
            public NamedTask createNotifyTask() {
                return new NamedTask("CheckReportingAction notify") {
                    @Override
                    public void run() {
                        logger.debug("check reporting finished" + getSession());
                    }
                };
            }

            @Override
            public void execute(LorvaViaClient api) {
                BaseModel.reportToServerNow(pin, logger, getPlatform(), api, true);
                finish();
            }
        }.start();
    }

    /**
     * Hands each waiting outcome to the listener once.
     */
    public final void notifyListener() {
        DepositListener current = listener;
        if (current == null) {
            return;
        }
        ActionResult update = updateResult.getAndSet(null);
        if (update != null) {
            current.onUpdateResult(update);
        }
        DepositCheckAction.Result deposit = depositResult.getAndSet(null);
        if (deposit != null) {
            current.onDepositResult(deposit);
        }
    }

    private interface Step {
        void execute(LorvaViaClient api, ModelAction action);
    }

    private boolean run(String name, Step step) {
        prepareAction();
        return startAction(new ModelAction(name, getApi(), this) {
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
                step.execute(api, this);
            }
        });
    }
}
