/*
 * Message dialog with its own layout that places msg, formatted through the textMessageFormat
 * string resource, into its message text view; titles, buttons and their actions are handed to
 * MessageDialogBase.
 */
package app.dialog3;

import resources.StringResources;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.widget.TextView;

public class TextMessageDialog extends MessageDialogBase {
  public TextMessageDialog(Context context, String title, int posButTextResId, int negButTextResId, int neutralButTextResId, Runnable posRun, Runnable negRun, Runnable neutralRun, String msg) {
    super(context, title, null, posButTextResId, negButTextResId, neutralButTextResId, posRun, negRun, neutralRun);
    ((TextView) getContentView().findViewById(ViewIds.messageText)).setText(StringResources.getFormatted(StringIds.textMessageFormat, msg));
  }

  @Override public int getLayoutResId() {
    return LayoutIds.textMessageDialog;
  }
}
