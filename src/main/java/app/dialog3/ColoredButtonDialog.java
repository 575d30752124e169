/*
 * CheckDialog with its own layout whose positive button text is tinted with the theme's positive
 * button color. applyColorOnShow tints at once if the dialog is already showing, otherwise
 * installs a show listener that tints when it appears.
 */
package app.dialog3;

import app.resources.ColorIds;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.DialogInterface;

import atws.shared.util.BaseUIUtil;

public class ColoredButtonDialog extends CheckDialog {
  public ColoredButtonDialog(Activity ownerActivity, int msgId, boolean showCheckBox, boolean checkByDefault, String key) {
    super(ownerActivity, msgId, showCheckBox, checkByDefault, key);
  }

  @Override public int getLayoutId() {
    return LayoutIds.coloredButtonDialog;
  }

  private void applyPositiveColor() {
    getButton(BUTTON_POSITIVE).setTextColor(BaseUIUtil.getThemeColor(getContext(), ColorIds.positiveButtonColor));
  }

  public void applyColorOnShow() {
    if (isShowing()) {
      applyPositiveColor();
    } else {
      setOnShowListener(new DialogInterface.OnShowListener() {
        @Override public void onShow(DialogInterface dialog) {
          applyPositiveColor();
        }
      });
    }
  }
}
