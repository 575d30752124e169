/*
 * Drives an alert editing screen by moving alert data between the host and a conditions panel
 * (RaldeViaPanel). onShow and showAlertState push the host's alert into the panel, and checkAlert
 * and onSaveState collect the panel's state back into it. checkAlert compares the edited alert
 * with the host's original. An unchanged alert is dismissed directly, a changed valid one goes to
 * DialogHost.requestAction with pendingAction, and a changed invalid one shows dialog 108, which
 * onCreateDialog builds. launchSelector starts contract selection, and the reply comes back
 * through onActivityResult.
 */
package app.alerts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.alert.AlertInfo;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import resources.AndroidResources;
import app.logging.StringUtils;
import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.FeatureIntro;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import control.Control;

import utils.CommonUtils2;

/**
 * Base presenter of the alert editing screen.
 */
public abstract class AlertIntroPresenter {

  public final DialogHost alertHost;
  public final ViewHost host;
  public final View view;
  public final RaldeViaPanel alertPresenter;
  public final InputMethodManager inputMethod;
  /**
   * Action to run after the host confirms a changed alert; checkAlert stores the caller's runnable
   * here and replaces null with a call to onAlertDismissed.
   */
  public Runnable pendingAction;
  public boolean dismissed;

  public AlertIntroPresenter(ViewHost host, DialogHost alertHost) {
    this.host = host;
    this.alertHost = alertHost;
    alertPresenter = new RaldeViaPanel(host);
    view = host.requireViewById(ViewIds.focusTarget);
    // onTouch uses this service to hide the soft keyboard.
    inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Returning false from onTouch leaves the touch unconsumed, so views under the touch area
    // still handle it after the keyboard is hidden.
    host.requireViewById(ViewIds.touchArea).setOnTouchListener((v, m) -> AlertIntroPresenter.this.onTouch(v, m));
  }

  public void applyCurrentAlert() {
    alertPresenter.applyConditions(alertHost.getAlert(), false);
  }

  // 108: the "alert not completed" dialog
  public static void removeAlertDialog(Activity activity) {
    // Removing the managed dialog makes the next showDialog(108) build it again through
    // onCreateDialog, so its text follows the current restricted mode.
    activity.removeDialog(108);
  }

  public void launchSelector() {
    Intent intent = SelectContractIntents.createSelectContractIntent(
      getActivity(),
      true,
      new String[] {
        SecurityType.BAG.getCode(),
        SecurityType.EVENT_CONTRACT.getCode()
      },
      null,
      OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);

    // The request code lets onActivityResult pick out this reply from other activity results.
    getActivity().startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
  }

  public final void dismissIfFuture(ContractSelectedParcelable selection) {
    // The selected quote's security type code is mapped to SecurityType; only a future selection
    // closes the host dialog.
    SecurityType type = SecurityType.fromCode(selection.getQuoteItem().getSecType());

    if (SecurityType.FUTURE.equals(type)) {
      alertHost.dismissDialog();
    }
  }

  public final Activity getActivity() {
    return host.getActivity();
  }

  /**
   * Checks whether the alert item is valid. The result depends on the current state of the
   * alert conditions panel.
   */
  public final boolean isAlertValid(AlertInfo alertItem) {
    boolean alertValid = true;

    // without a checked section there is nothing to validate
    if (alertPresenter.hasCheckedSection()) {
      String symbolFilter = alertItem.getSymbolFilter();

      // In restricted mode, an alert without a trade condition is accepted with no further checks.
      if (Control.getInstance().getAuthStore().isRestrictedMode() && !alertItem.hasTradeCondition()) {
        // valid as is
      } else if (StringUtils.isNotEmpty(symbolFilter)) {
        // A non-empty symbol filter must pass the email check; with no filter, the alert needs a
        // tool id. Example: an empty filter and no tool id gives false.
        alertValid = AlertsUtility.isValidEmail(symbolFilter);
      } else {
        alertValid = alertItem.hasToolId();
      }
    }
    return alertValid;
  }

  public final boolean onTouch(View v, MotionEvent m) {
    // Only ACTION_DOWN hides the keyboard, so a gesture hides it once and not on every move event.
    if (m.getAction() == MotionEvent.ACTION_DOWN) {
      inputMethod.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results, other request codes and missing data are ignored.
    if (requestCode == ActivityRequestCodes.SELECT_CONTRACT && resultCode == Activity.RESULT_OK && data != null) {
      // Intent data without extras yields no selection, and nothing changes.
      ContractSelectedParcelable selection = data.getExtras() != null
        ? ContractSelectedParcelable.fromIntent(data)
        : null;

      if (selection != null) {
        // The host receives the contract before the panel updates, and a possible dismissal for
        // futures comes last.
        alertHost.onContractSelected(selection);
        alertPresenter.selectNotChecked();
        dismissIfFuture(selection);
      }
    }
  }

  // Returns true when there are no unsaved changes to the alert.
  public boolean checkAlert(boolean dismiss, Runnable hunt) {
    dismissed = dismiss;
    pendingAction = hunt;
    boolean applied = true;
    AlertInfo alertItem = alertHost.getAlert();

    // With no alert loaded there is nothing to compare: the result stays true, and dismissal runs
    // only if requested.
    if (alertItem == null) {
      if (dismiss) onAlertDismissed();
    } else {
      // The panel's state is written into the alert before the comparison, so the user's latest
      // edits count as changes.
      alertPresenter.collectConditions(alertItem, false);

      if (!AlertsUtility.alertsEqual(alertHost.getOriginalItem(), alertItem)) {
        // A changed but invalid alert only shows the incomplete dialog; pendingAction is not run.
        if (!isAlertValid(alertItem)) {
          host.getActivity().showDialog(108);
        } else {
          if (pendingAction == null) {
            pendingAction = new Runnable() {
              @Override
              public void run() {
                AlertIntroPresenter.this.onAlertDismissed();
              }
            };
          }

          alertHost.requestAction(false, pendingAction);
        }

        // Any change, valid or not, returns false, which tells the caller the screen is still
        // open.
        applied = false;
      } else if (dismiss) {
        onAlertDismissed();
      }
    }

    return applied;
  }

  public Dialog onCreateDialog(int id, Activity activity) {
    Dialog d = null;

    // Id 72 is delegated to the host, and 108 gets the incomplete-alert dialog with restricted or
    // normal text; any other id returns null.
    if (72 == id) {
      d = alertHost.createDialog();
    } else
    if (108 == id) {
      d = BaseUIUtil.createSimpleDialog(
        activity,
        AndroidResources.getString(Control.getInstance().getAuthStore().isRestrictedMode() ? StringIds.alertIncompleteRestricted : StringIds.alertIncomplete),
        () -> AlertIntroPresenter.removeAlertDialog(activity));
    }

    return d;
  }

  public abstract void onAlertDismissed();

  public void reset() {
    alertPresenter.resetAll();
  }

  public boolean onKeyDown(int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The back key is always consumed. checkAlert(true, null) closes an unchanged alert at once
      // and sends a changed one through confirmation with the default dismiss action.
      dismissed = true;
      pendingAction = null;
      checkAlert(true, null);
      return true;
    } else {
      return false;
    }
  }

  public void persist() {
    alertPresenter.persistNotChecked();
  }

  public void onShow() {
    view.requestFocus();
    FeatureIntro initialIntro = FeatureIntro.MTA;

    // The MTA intro counts as shown once this screen appears.
    if (!initialIntro.isShown()) {
      initialIntro.markShown();
    }

    // The alert is applied to the panel before its stored settings are loaded.
    showAlertState(alertHost.getAlert(), false);
    alertPresenter.loadSettings(alertHost);
  }

  public void onSaveState(Bundle o) {
    // Settings are saved even before an alert loads; conditions are collected only when an alert
    // exists, and here the second argument is true instead of false.
    alertPresenter.saveSettings(alertHost);
    AlertInfo e = alertHost.getAlert();

    if (e != null) {
      alertPresenter.collectConditions(e, true);
    } else {
      CommonUtils2.logWarning("onSaveInstanceStateGuarded MTA alert not yet loaded");
    }
  }

  public void showAlertState(AlertInfo e, boolean x) {
    alertPresenter.applyConditions(e, x);
  }
}
