/*
 * Builds the dialog an activity asks for by numeric id, handing each known id to the helper that
 * creates it and returning null for any other id. Only id 76 is built here: an information alert
 * showing the name of the SSO parameters, whose dismissal removes it from the activity. Static
 * fields hold an activity class and the current activity for other code to set and read.
 */
package app.nav;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.locale.LoginDialogs;
import app.quotes2.FutureRollDialog;
import app.resources.StringIds;
import app.sso.SsoAuthenticator;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.log.Uploader;
import atws.shared.util.BaseUIUtil;
import utils.LabeledValue;

abstract public class ActivityDialogs {

  public static Class activityClass;
  public static Activity currentActivity;

  public static boolean isConfigMenuActivity(Activity activity) {
    return (activity instanceof ConfigMenuSupport) && ((ConfigMenuSupport) activity).shouldShowMenu();
  }

  /**
   * args is read only for id 26, whose account is looked up from the string stored under
   * atws.act.order.account.
   */
  public Dialog createDialog(int id, Bundle args, final Activity activity) {
    switch (id) {
      case 48:
        return SsoAuthenticator.createDialog(activity);
      case 60:
        return FutureRollDialog.create(activity);
      case 45:
        return LoginDialogs.createProgressDialog(activity);
      case 46:
        return LoginDialogs.createInfoPanel(activity);
      case 76: {
        LabeledValue p = StateBoundSubscription.getSsoParams();
        return BaseUIUtil.createAlertDialogBuilder(activity)
            .setTitle(StringIds.INFORM_TITLE)
            .setMessage(p.getName())
            .setPositiveButton(StringIds.CLOSE, null)
            .setOnDismissListener(v -> dismissDialog(activity, v))
            .create();
      }
      case 206:
        return SsoAuthenticator.createForecastDialog(activity);
      case 26:
        return AlertsUtility.createAlertEmailDialog(activity, AllocationDataHolder.findAccount(args.getString("atws.act.order.account")));
      case 9:
        return Uploader.createReportView(activity);
      case 10:
        return Uploader.createProgressDialog(activity);
      default:
        break;
    }
    return null;
  }

  /** Dialog interface dismissed - we can remove dialog from the activity. */
  public static void dismissDialog(Activity activity, DialogInterface dlg) {
    // Always removes id 76, the only dialog here given this listener, so the next request for it
    // recreates it through createDialog.
    activity.removeDialog(76);
  }

  public static Class getActivityClass() {
    return activityClass;
  }

  public static void setActivityClass(Class activityClass) {
    ActivityDialogs.activityClass = activityClass;
  }

  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  public static void setCurrentActivity(Activity activity) {
    ActivityDialogs.currentActivity = activity;
  }
}
