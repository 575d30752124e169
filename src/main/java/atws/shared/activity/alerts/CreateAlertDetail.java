/*
 * An alert editor backed by its own AlertDetailsRequest. It forwards loaded and updated alerts to
 * the activity's alert screen when the activity provides one, and sends telemetry after every
 * successful create or update.
 */
package atws.shared.activity.alerts;

import app.logging.StringUtils;

import app.resources.StringIds;

import android.app.Activity;

import app.alert.AlertDetailsRequest;
import app.alert.AlertInfo;

import telemetry.AlertsTelemetryManager;

public class CreateAlertDetail extends AlertEditorBase {
  public final AlertDetailsRequest detailsRequest = new AlertDetailsRequest();


  public CreateAlertDetail(final AlertSubscription subscription) {
    super(subscription);
  }

  @Override
  public AlertDetailsRequest getAlertState() {
    return detailsRequest;
  }

  @Override
  public int getCreateStringRes() {
    return 59;
  }

  @Override
  public int getUpdateStringRes() {
    return StringIds.alert_change_failed;
  }

  /**
   * Nothing happens unless the activity is an AlertViewProvider with a non-null screen;
   * onAlertLoaded follows the same rule.
   */
  @Override
  public void onAlertUpdated() {
    Activity actualContext = getActivity();
    if (actualContext instanceof AlertViewProvider) {
      final AlertActivityView alertScreen = ((AlertViewProvider) actualContext).getAlertScreen();
      if (alertScreen != null) {
        alertScreen.updateViews();
      }
    }
  }

  /**
   * Telemetry follows the base handling. The action is the pending title when it is non-empty,
   * otherwise the create action key, and the pending subtitle is passed last.
   */
  @Override
  public void onAlertCreated(
      boolean finishOnSuccess,
      Boolean activateFlag,
      Runnable callback,
      boolean creating
  ) {
    super.onAlertCreated(finishOnSuccess, activateFlag, callback, creating);
    String type = getPendingAlertTitle();
    String action = !StringUtils.isNotEmpty(type) ? AlertsTelemetryManager.ActionType.Create.getApiKey() : type;
    AlertsTelemetryManager.INSTANCE.sendAlertEvent("submit", action, getEditedAlert(), getPendingAlertSubtitle());
  }

  @Override
  public void onAlertLoaded(AlertInfo data) {
    Activity context = getActivity();
    if (context instanceof AlertViewProvider) {
      final AlertActivityView alertScreen = ((AlertViewProvider) context).getAlertScreen();
      if (alertScreen != null) {
        alertScreen.bindOrder(data);
      }
    }
  }

  @Override
  public boolean isAlertEnabled() {
    return false;
  }
}
