/*
 * Passes straight through to MessageDialog, leaving onConfirm for subclasses to supply.
 */
package app.dialog3;

import android.app.Activity;

public abstract class SimpleMessageDialog extends MessageDialog {

  public SimpleMessageDialog(Activity activity, int dialogId, int dialogIdResId) {
    super(activity, dialogId, dialogIdResId);
  }

}
