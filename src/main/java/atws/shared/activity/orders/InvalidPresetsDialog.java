/*
 * Builds a dismissible check dialog that shows an error message taken from the arguments bundle,
 * with one positive button titled TITLE. The factory returns null instead of a dialog when no
 * message is supplied.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import resources.StringResources;

import app.dialog3.CheckDialog;

import app.resources.StringIds;

import utils.CommonUtils2;

import android.app.Activity;
import android.os.Bundle;

public class InvalidPresetsDialog  extends CheckDialog {

  public static final String TITLE = StringResources.getString(StringIds.Pi);

  public InvalidPresetsDialog(Activity activity, int id) {
    super(activity, id, false, false);
  }

  public static InvalidPresetsDialog create(Activity activity, Bundle args) {

    final int dialogId = 124;

    InvalidPresetsDialog dialog = new InvalidPresetsDialog(activity, dialogId);

    // A null bundle counts as a missing message, so the emptiness check below rejects both cases
    // and logs an error.
    final String message = args != null ? args.getString("ERROR_MESSAGE") : null;
    if (StringUtils.isEmpty(message)) {
      CommonUtils2.logError("Cannot create InvalidPresetsDialog, message is empty");
      return null;
    }

    dialog.setMessageText(message);
    dialog.setPositiveButton(TITLE, null);
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }
}
