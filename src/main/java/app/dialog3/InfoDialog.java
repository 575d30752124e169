/*
 * Single-button variant of CheckDialog with its own layout; its positive button has a null action,
 * so it only saves a checked box and removes the dialog, while back or an outside touch cancel
 * without saving.
 */
package app.dialog3;

import app.resources.LayoutIds;
import app.resources.StringIds;

import resources.StringResources;

import android.app.Activity;

public class InfoDialog extends CheckDialog {

  public InfoDialog(Activity activity, int dialogId, boolean checkBoxVisible, boolean checkByDefault) {
    super(activity, dialogId, checkBoxVisible, checkByDefault);
    setPositiveButton(StringResources.getString(StringIds.info_positive), null);
    setCancelable(true);
    setCanceledOnTouchOutside(true);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.info_dialog;
  }
}
