package app.dialog3;

import android.app.Activity;
import android.content.Context;

import dialog.DialogBase;

/**
 * Message dialog whose body comes from a layout given by getLayoutResId(); the title, an optional
 * message and up to three buttons (Integer.MAX_VALUE for none) are set up as in DialogBase.
 */
public class MessageDialogBase extends DialogBase {

  public MessageDialogBase(Activity owner, int posButTextResId, String title, String message, Runnable posRun, Runnable negRun) {
    this(owner, title, message, posButTextResId, Integer.MAX_VALUE, Integer.MAX_VALUE, posRun, negRun, null);
  }

  public MessageDialogBase(Context context, String title, String message, int posButTextResId, int negButTextResId, int neutralButTextResId,
                           Runnable posRun, Runnable negRun, Runnable neutralRun) {
    // A dialog is shown over an activity, so the context is the activity that owns it.
    super((Activity) context, message, title, posButTextResId, negButTextResId, neutralButTextResId, posRun, negRun, neutralRun);
  }

  /**
   * The layout of the dialog's body; 0 for none.
   */
  public int getLayoutResId() {
    return 0;
  }

  @Override
  public int getLayoutId() {
    return getLayoutResId();
  }
}
