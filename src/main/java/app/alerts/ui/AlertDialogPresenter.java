package app.alerts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import alerts.ConditionType;

import app.alert.AlertDetailsRequest;
import app.alert.AlertInfo;
import app.contract.selection.ContractSelectedParcelable;
import app.fyi.config.FYIConfiguration;
import app.fyi.counter.FyiCounter;
import app.mta.MtaAlertDetails;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.alerts.AlertEditorBase;
import atws.shared.activity.alerts.AlertSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseClient;

import feature.fyi.lib.model.FyiConfigType;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor behind the trading-assistant screen (MtaAlertsSubscription): the alert being edited (a
 * working copy of the saved one), the checked state of its sections, the "save changes" dialog (72)
 * and the trade-push FYI setting that the screen's promotion reads.
 */
public class AlertDialogPresenter extends AlertEditorBase implements FyiCounter.FeatureListener {

    private static final int SAVE_DIALOG = 72;

    private final MtaAlertDetails detailsRequest = new MtaAlertDetails();
    private final Map<Integer, Boolean> flags = new HashMap<>();
    private AlertInfo workingAlert;
    private AlertInfo workingSource;
    private Runnable pendingAction;
    private volatile FYIConfiguration configuration;
    private boolean fyiFollowed;
    private boolean alertAsked;

    public AlertDialogPresenter(AlertSubscription subscription) {
        super(subscription);
    }

    /**
     * The alert the screen edits: a copy of the saved alert (an empty one before any), made again
     * after each save or discard.
     */
    public AlertInfo getAlertInfo() {
        if (workingAlert == null) {
            if (getEditedAlert() == null) {
                setEditedAlert(new AlertInfo());
            }
            workingSource = getEditedAlert();
            workingAlert = workingSource.copy();
            // copy() leaves the status out; the sections read it to offer their defaults to an inactive alert
            workingAlert.m_status = getEditedAlert().m_status;
        }
        return workingAlert;
    }

    public Boolean getFlag(int id) {
        return flags.get(id);
    }

    public void setFlag(int id, Boolean flag) {
        flags.put(id, flag);
    }

    /** The chosen contract gets a percent-change condition, and the screen shows the alert again. */
    public void onContractSelected(ContractSelectedParcelable selection) {
        QuotePersistentItem item = selection.getQuoteItem();
        AlertInfo.Condition condition = new AlertInfo.Condition();
        condition.setType(ConditionType.CONDITION_PERCENT_CHANGE.key());
        condition.setConidEx(item.getConIdExText());
        condition.setContractDescription(item.getDescription());
        condition.setOperator(">=");
        condition.setValue("0");
        getAlertInfo().getConditions().add(condition);
        BaseFragmentHost host = getSubscription().getFragmentHost();
        if (host instanceof ViewHost) {
            ((ViewHost) host).showAlert(getAlertInfo());
        }
    }

    /**
     * The changes are to be kept and then, is run: with save they are saved at once, otherwise the
     * user is asked first (dialog 72).
     */
    public void confirm(boolean save, Runnable then) {
        pendingAction = then;
        if (save) {
            saveAlert();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.showDialog(SAVE_DIALOG);
            }
        }
    }

    public Dialog buildDialog() {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SAVE_CHANGES)
                .setPositiveButton(R.string.SAVE, (dialog, which) -> saveAlert())
                .setNegativeButton(R.string.DISCARD, (dialog, which) -> discardChanges())
                .create();
    }

    /** Closes the save dialog; its action is dropped. */
    public void dismiss() {
        pendingAction = null;
        Activity activity = getActivity();
        if (activity != null) {
            activity.removeDialog(SAVE_DIALOG);
        }
    }

    /**
     * The screen is back: the assistant's alert is asked for by its tool (once: a second reply would
     * show a new copy without the defaults the first was given), the saved alert is loaded again
     * and the trade-push setting followed.
     */
    public void onResumed() {
        if (!fyiFollowed) {
            FyiCounter counter = BaseClient.getInstance().getFyiCounterInstance();
            if (counter != null) {
                counter.registerListener("TP", this);
                fyiFollowed = true;
            }
        }
        if (!alertAsked) {
            alertAsked = true;
            detailsRequest.sendDetails(getAlertCallback(), false);
        }
        cancelPendingAlert();
    }

    public void onPaused() {
        dismiss();
    }

    /** The data was reset: the state shown for the old data is cleared. */
    public void onStateChanged(StateBoundSubscription.ActivityState state) {
        if (state != null) {
            showSubscription(state);
        }
    }

    public FYIConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void accept(FYIConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onConfigTypeChanged(FyiConfigType type) {
        getSubscription().getLogger().log(".onConfigTypeChanged " + type, true);
    }

    private void saveAlert() {
        AlertInfo alert = getAlertInfo();
        Runnable then = pendingAction;
        pendingAction = null;
        changeAlert(alert.getId() == null, alert, false, null, then);
    }

    private void discardChanges() {
        workingAlert = null;
        Runnable then = pendingAction;
        pendingAction = null;
        if (then != null) {
            then.run();
        }
    }

    /** After a save the saved alert is the one edited: the next edits start from a new copy. */
    @Override
    public void onAlertCreated(boolean finishOnSuccess, Boolean activateFlag, Runnable callback, boolean creating) {
        workingAlert = null;
        super.onAlertCreated(finishOnSuccess, activateFlag, callback, creating);
    }

    @Override
    public AlertDetailsRequest getAlertState() {
        return detailsRequest;
    }

    /** The same failure dialog as the other alert editor (CreateAlertDetail). */
    @Override
    public int getCreateStringRes() {
        return 59;
    }

    @Override
    public int getUpdateStringRes() {
        return R.string.alert_change_failed;
    }

    @Override
    public void onAlertUpdated() {
        BaseFragmentHost host = getSubscription().getFragmentHost();
        if (host instanceof ViewHost) {
            ((ViewHost) host).refreshView();
        }
    }

    /**
     * The loaded alert is set before this runs on the UI thread, so the screen may already edit a
     * copy of it (with the defaults its sections gave it): that copy is kept.
     */
    @Override
    public void onAlertLoaded(AlertInfo data) {
        if (workingSource != data) {
            workingAlert = null;
        }
        BaseFragmentHost host = getSubscription().getFragmentHost();
        if (host instanceof ViewHost) {
            ((ViewHost) host).showAlert(getAlertInfo());
        }
    }
}
