/*
 * Keeps alert editing state and sends alert changes through a SendAlertRequest. On success,
 * changeAlertWithCallbacks records the sent alert and calls onAlertCreated. That either activates
 * the alert when an activate flag is given, or arms pendingRefresh, whose deferred action runs the
 * caller's callback and then finishes the activity or calls onAlertUpdated. Detail loads use
 * alertCallback, which merges the result into editedAlert and passes it to onAlertLoaded on the UI
 * thread. loadFromSource and getLoadedAlert carry a built alert and its change flags between
 * screens.
 */
package atws.shared.activity.alerts;

import alerts.AlertStatus;

import android.app.Activity;

import atws.shared.activity.base.StateBoundSubscription;

import app.alert.AlertDetailsRequest;
import app.alert.AlertInfo;
import app.alert.OperationCallback;
import app.alert.SendAlertRequest;

import app.logging.Logger;

import l10n.L10N;

public abstract class AlertEditorBase extends AlertActivityHelper {

  public String pendingAlertSubtitle;
  public String pendingAlertTitle;
  public boolean[] conditionFlags;
  public AlertInfo editedAlert;
  public final StateBoundSubscription.ChoiceDialogState choiceDialog;
  public Long alertIdValue;
  public AlertInfo alert;
  public final SendAlertRequest alertRequest = new SendAlertRequest();
  /** Progress shown while the alert's details are loaded. */
  public final StateBoundSubscription.DefaultProgressState loadingState = subscription.new DefaultProgressState();
  /**
   * Details without an id are ignored. When no alert is kept, or mergeFrom returns false, the
   * loaded details replace the kept alert.
   */
  public final OperationCallback alertCallback = new OperationCallback() {
    @Override
    public void onSuccess() {
      AlertInfo tempOrder = getAlertState().getDetails();
      if (tempOrder.getId() == null) {
        return;
      }

      if (editedAlert == null || ! editedAlert.mergeFrom(tempOrder)) {
        editedAlert = tempOrder;
      }

      showSubscription(getLoadingState());
      runOnUi(this::applyEditedAlert);
    }

    private void applyEditedAlert() {
      onAlertLoaded(editedAlert);
    }

    // The failure is logged with the alert id and then shown through the message state.
    @Override
    public void onError() {
      String error = getAlertState().getError();
      getSubscription().getLogger().logError(String.format(".fail [alertId=%s] Reason: %s", alertIdValue, error));

      String message = "Details are not loaded: " + error;
      getMessageState().show(message, getSubscription().errorContext);
    }
  };

  public AlertEditorBase(final AlertSubscription subscription) {
    super(subscription);
    choiceDialog = subscription.new ChoiceDialogState(getCreateStringRes());
  }

  /**
   * A deferred state: performAction runs the stored action once, clears it and the condition
   * flags, then finishes the activity if the refresh flag is set, or otherwise calls
   * onAlertUpdated.
   */
  public class PendingRefreshState extends StateBoundSubscription.DeferredState {

    public Runnable pendingAction;
    public boolean refreshOnResume;

    public PendingRefreshState() {
      AlertEditorBase.this.getSubscription().super();
    }

    @Override
    public void performAction(Activity activity) {
      if (pendingAction != null) {
        pendingAction.run();
        pendingAction = null;
      }
      conditionFlags = null;
      if (refreshOnResume) {
        finishActivity();
      } else {
        onAlertUpdated();
      }
    }

    public final void setRefreshFlag(boolean flag) {
      refreshOnResume = flag;
    }

    public final void setPendingRunnable(Runnable runnable) {
      pendingAction = runnable;
    }
  }

  public final PendingRefreshState pendingRefresh = new PendingRefreshState();

  public String getPendingAlertTitle() {
    return pendingAlertTitle;
  }

  public void setPendingAlertTitle(String value) {
    pendingAlertTitle = value;
  }

  public boolean[] getConditionFlags() {
    return conditionFlags;
  }

  public void setAlertId(Long alertId) {
    this.alertIdValue = alertId;
  }

  public String getPendingAlertSubtitle() {
    return pendingAlertSubtitle;
  }

  public void setPendingAlertSubtitle(String value) {
    this.pendingAlertSubtitle = value;
  }

  public void clearAlertState() {
    alert = null;
    conditionFlags = null;
  }

  public void changeAlert(boolean isNew, AlertInfo data, boolean hideAfter, Boolean activationFlag, Runnable action) {
    changeAlertWithCallbacks(isNew, data, hideAfter, activationFlag, action, null);
  }


  /**
   * The delete subscriptions are activated for the request and shown again on failure. The error
   * callback runs only when hideAfter is false.
   */
  public void changeAlertWithCallbacks(boolean creating, AlertInfo data, boolean hideAfter, Boolean activationFlag, Runnable action, Runnable errorCallback) {
    getDeleteSubscriptions().activate();
    alertRequest.sendAlert(creating, data, new OperationCallback() {
      @Override
      public void onSuccess() {
        setEditedAlert(data);
        onAlertCreated(hideAfter, activationFlag, action, creating);
      }

      @Override
      public void onError() {
        getSubscription().getLogger().logError(String.format("Alert change failed: %s", alertRequest.getError()));
        showChangeFailure();
        if (!hideAfter && errorCallback != null) {
          errorCallback.run();
        }
        showSubscription(getDeleteSubscriptions());
      }
    });
  }

  public void setEditedAlert(AlertInfo data) {
    editedAlert = data;
  }

  public abstract AlertDetailsRequest getAlertState();

  public OperationCallback getAlertCallback() {
    return alertCallback;
  }

  public abstract int getCreateStringRes();

  public abstract int getUpdateStringRes();

  public AlertInfo getEditedAlert() {
    return editedAlert;
  }

  public abstract void onAlertUpdated();

  /**
   * A non-null activate flag activates the alert under the id returned by the request, passing on
   * the finish flag and callback; null defers both through pendingRefresh.
   */
  public void onAlertCreated(
      boolean finishOnSuccess,
      Boolean activateFlag,
      final Runnable callback,
      boolean creating
  ) {
    final Logger log = getSubscription().getLogger();

    if (log.isDebugEnabled()) {
      log.debug("New alert creation success");
    }

    if (activateFlag != null) {
      activateAlert(alertRequest.getAlertId(), activateFlag, finishOnSuccess, callback);
    } else {
      pendingRefresh.setRefreshFlag(finishOnSuccess);
      pendingRefresh.setPendingRunnable(callback);
      pendingRefresh.activate();
    }
  }

  /**
   * Captures the form's built alert and its change flags; clearAlertState drops both.
   */
  public void loadFromSource(final AlertEntryBase source) {
    alert = source.buildOrder();
    conditionFlags = source.getChangedFlags();
  }

  public AlertInfo getLoadedAlert() {
    return alert;
  }

  public void showChangeFailure() {
    String message = alertRequest.getError();
    choiceDialog.showChoice(L10N.getString(getUpdateStringRes()), message);
  }

  public StateBoundSubscription.DefaultProgressState getLoadingState() {
    return loadingState;
  }

  public abstract void onAlertLoaded(AlertInfo data);

  /**
   * Requests details only for a known id, and only when the kept alert is absent or not cancelled;
   * the loading state is activated first.
   */
  public void cancelPendingAlert() {
    if (alertIdValue != null && (editedAlert == null || AlertStatus.getById(editedAlert.getStatus()) != AlertStatus.CANCELLED)) {
      getLoadingState().activate();
      getAlertState().sendDetails(alertIdValue, alertCallback, true);
    }
  }

  public void clearPending() {
    getAlertState().sendDefaultDetails();
  }

  /**
   * Refreshes without finishing the activity, so the deferred action ends in onAlertUpdated.
   */
  @Override
  public void onAlertChanged() {
    pendingRefresh.setRefreshFlag(false);
    pendingRefresh.activate();
  }
}
