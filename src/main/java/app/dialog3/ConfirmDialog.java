/*
 * Yes/no dialog built on CheckDialog: the positive and cancel buttons wrap the given actions, and
 * the ok action also serves as dismissAction. Once acknowledged, the ok action runs in place of
 * showing. Unlike its base, the dialog can be cancelled. Checking the box hides and disables the
 * cancel button, so only the ok choice can be remembered.
 */
package app.dialog3;

import app.logging.StringUtils;

import app.resources.StringIds;

import resources.StringResources;

import android.app.Activity;
import android.widget.Button;
import android.widget.CompoundButton;

import atws.shared.util.BaseUIUtil;

/**
 * Confirmation dialog.
 * 
 */
public class ConfirmDialog extends CheckDialog {

  public ConfirmDialog(Activity activity, int dialogId, Runnable okAction, Runnable cancelAction) {
    this(activity, dialogId, okAction, cancelAction, StringResources.getString(StringIds.confirm_positive), StringResources.getString(StringIds.confirm_negative));
  }

  /**
   * The extra string becomes the message text, with the default button titles.
   */
  public ConfirmDialog(Activity activity, int dialogId, Runnable okAction, Runnable cancelAction, String replaceTitle) {
    this(activity, dialogId, okAction, cancelAction);
    setMessageText(replaceTitle);
  }

  public ConfirmDialog(Activity activity, int dialogId, Runnable okAction, Runnable cancelAction, String okTitle, String cancelTitle) {
    super(activity, dialogId);
    setCancelable(true);
    setPositiveButton(okTitle, okAction);
    setCancelButton(cancelTitle, cancelAction);
    setDismissAction(okAction);
    getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button is fetched on each change because it may not exist yet; a button with empty
        // text is left untouched.
        Button cancel = getButton(BUTTON_NEGATIVE);
        if (cancel != null && StringUtils.isNotEmpty(cancel.getText())) { // can be null
          cancel.setEnabled(!isChecked);
          BaseUIUtil.setVisibleOrGone(cancel, !isChecked);
        }
      }
    });
  }
}
