/*
 * Base for dialogs whose layout holds a message, a confirm check box, a second check box, a title,
 * two buttons, a link and detail text. Acknowledgement state lives in the store returned by
 * isDebugLogging and is reached through static helpers keyed by name; int ids become their decimal
 * string. On dismissal, a checked box triggers the subclass onConfirm, then cancelAction runs once
 * and is cleared. getAction returns positiveAction, which AppDialog runs instead of showing when
 * isReady holds.
 */
package app.dialog3;

import app.resources.ViewIds;

import resources.StringResources;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.VisibilityTextView;

public abstract class MessageDialog extends AppDialog {

  public Runnable cancelAction = null;
  public final TextView messageView;
  public Runnable positiveAction;
  public final CheckBox checkBox;
  public final CheckBox secondCheckBox;
  public TextView titleView;
  public final Button rightButton;
  public final Button leftButton;
  public final LinkTextView linkView;
  public final TextView detailView;

  public MessageDialog(Activity activity, int dialogId, int dialogIdResId) {
    super(activity, dialogId);

    // Runs before the layout is inflated and before any view field is assigned, so an override
    // sees those fields as null.
    initViews();
    View content = getLayoutInflater().inflate(dialogIdResId, null);
    setView(content);

    messageView = (TextView) content.findViewById(ViewIds.message);
    messageView.setMovementMethod(new ScrollingMovementMethod());
    checkBox = (CheckBox) content.findViewById(ViewIds.confirm_check_box);
    secondCheckBox = (CheckBox) content.findViewById(ViewIds.second_check_box);
    titleView = (TextView) content.findViewById(ViewIds.title);
    // Both buttons are looked up inside buttons_panel, so the layout needs that container.
    leftButton = (Button) content.findViewById(ViewIds.buttons_panel).findViewById(ViewIds.left_button);
    rightButton = (Button) content.findViewById(ViewIds.buttons_panel).findViewById(ViewIds.right_button);

    setOnDismissListener(new OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        // onConfirm runs before cancelAction; clearing cancelAction afterwards keeps a later
        // dismiss of the same dialog from running it again.
        handleDismiss();
        runIfPresent(cancelAction);
        cancelAction = null;
      }
    });
    
    linkView = (LinkTextView) content.findViewById(ViewIds.link_text);
    detailView = (TextView)content.findViewById(ViewIds.detail_text);
  }

  /**
   * For example, id 42 is checked under the name "42".
   */
  public static boolean isAcknowledgedId(int dialogId) {
    return isAcknowledged(String.valueOf(dialogId));
  }

  public static boolean isAcknowledged(String dialogName) {
    return isDebugLogging().isAcknowledged(dialogName);
  }

  public static boolean isFlagged(String dialogName) {
    return isDebugLogging().isFlagged(dialogName);
  }

  public static void runIfPresent(Runnable runnable) {
    if (runnable != null) {
      runnable.run();
    }
  }

  public static void acknowledgeId(int dialogId) {
    acknowledge(String.valueOf(dialogId));
  }

  public static void acknowledge(String dialogName) {
    isDebugLogging().acknowledge(dialogName);
  }

  public void setMessageRes(int resourceId) {
    setMessageText(StringResources.getString(resourceId));
  }

  public void setMessageSpanned(Spanned spanned) {
    messageView.setText(spanned, TextView.BufferType.SPANNABLE);
  }
  
  public void setMessageText(String messageText) {
    messageView.setText(messageText);
  }

  public void setDetailText(CharSequence text) {
    // Tolerates layouts without detail_text; unlike CheckDialog, empty text still makes the view
    // visible.
    if (detailView != null) {
      detailView.setText(text);
      detailView.setVisibility(View.VISIBLE);
    }
  }

  public abstract void onConfirm();

  public void handleDismiss() {
    if (checkBox.isChecked()) {
      onConfirm();
    }
  }

  @Override
  public Runnable getAction() {
    return positiveAction;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    VisibilityTextView.setTargetVisibility(getWindow().getDecorView(), false);
  }

  public boolean isCheckedBox() {
    return checkBox.isChecked();
  }

  public boolean isCheckBoxVisible() {
    return checkBox.getVisibility() == View.VISIBLE;
  }

  /**
   * Override this to init clients before base class init.
   */
  public void initViews() {
  }

  public void setPositiveAction(Runnable positiveAction) {
    this.positiveAction = positiveAction;
  }

  /**
   * linkEnabled sets whether touches on the link are handled.
   */
  public void setLinkText(CharSequence text, boolean linkEnabled) {
    if (linkView != null) {
      linkView.setText(text, TextView.BufferType.SPANNABLE);
      linkView.setVisibility(View.VISIBLE);
      linkView.setLinkTouchEnabled(linkEnabled);
    }
  }
}
