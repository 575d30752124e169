/*
 * Builds an alert dialog from an inflated layout with a message, detail text, link text and a
 * "don't show again" check box, and skips showing once its key is acknowledged. Each button action
 * is wrapped so that a press first saves the acknowledgement if the box is checked, then runs the
 * caller's action, then removes the dialog from the activity by dialogId. The key is the dialog id
 * as text, and isReady asks MessageDialog.isAcknowledged about it; when ready, AppDialog runs
 * dismissAction instead of showing. While the auth store is enabled, ids in hiddenCodes lose the
 * check box and are never ready.
 */
package app.dialog3;

import app.logging.StringUtils;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import resources.StringResources;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.SymbolSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AlertDialog based dialog, supporting "don't show again logic"
 * 
 * */
public class CheckDialog extends AppDialog {
  // dialog ids which get no check box and are never skipped while the auth store is enabled
  public static final Set<Integer> hiddenCodes = new HashSet<>(Arrays.asList(139, 164));
  public View contentView;
  public final TextView messageView;
  public final CheckBox checkBox;

  public Runnable dismissAction;
  public final TextView detailView;
  public final LinkTextView linkView;

  public CheckDialog(Activity activity, int dialogId) {
    this(activity, dialogId, true, false);
  }

  public CheckDialog(Activity activity, int dialogId, boolean checkBoxVisible, boolean checkByDefault) {
    this(activity, dialogId, checkBoxVisible, checkByDefault, null);
  }

  public CheckDialog(Activity activity, int dialogId, boolean checkBoxVisible, boolean checkByDefault, String title) {
    super(activity, dialogId);

    // getLayoutId is called during construction, so a subclass changes the layout by overriding
    // it. The layout must hold dont_show_check_box, message and detail_message, which are used
    // directly; link_text may be absent because setLinkTextAction checks for null.
    contentView = getLayoutInflater().inflate(getLayoutId(), null);
    setView(contentView);
    checkBox = (CheckBox) contentView.findViewById(ViewIds.dont_show_check_box);
    // For example, id 139 with the auth store enabled stays gone and unchecked even when
    // checkByDefault is true, so saveIfChecked can never acknowledge it.
    checkBox.setVisibility(checkBoxVisible && !isHidden(dialogId) ? View.VISIBLE : View.GONE);
    checkBox.setChecked(checkByDefault && !isHidden(dialogId));
    if (StringUtils.isNotEmpty(title)) {
      setTitle(title);
    }

    messageView = (TextView) contentView.findViewById(ViewIds.message);
    messageView.setMovementMethod(new LinkMovementMethod());
    // Not cancelable by default; ConfirmDialog and InfoDialog turn it back on.
    setCancelable(false);
    detailView = (TextView)contentView.findViewById(ViewIds.detail_message);
    linkView = (LinkTextView)contentView.findViewById(ViewIds.link_text);
    
    // On each show, the window is resized to wrap its content.
    setOnShowListener(di -> applyWindowLayout(di));
  }

  private void applyWindowLayout(DialogInterface di) {
    ViewGroup.LayoutParams matchParamrs = new ViewGroup.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT);
    getWindow().setLayout(matchParamrs.width, matchParamrs.height);
  }

  public int getLayoutId() {
    return LayoutIds.check_dialog;
  }

  public void setDismissAction(Runnable runnable) {
    this.dismissAction = runnable;
  }

  public void setLinkTextAction(CharSequence text, Runnable preClickAction) {
    if (linkView != null) {
      linkView.setText(text, TextView.BufferType.SPANNABLE);
      linkView.setVisibility(View.VISIBLE);
      if (preClickAction != null) {
        linkView.setPreClickAction(preClickAction, false);
      }
    }
  }

  public void setDetailText(CharSequence text) {
    // Empty text hides the detail view and leaves its previous text in place.
    boolean empty = StringUtils.isEmpty(text);
    detailView.setVisibility(empty ? View.GONE : View.VISIBLE);
    if (!empty) {
      detailView.setText(text);
    }
  }
  
  public void setSubtitle(String subtitle) {
    TextView subtitleView = (TextView) contentView.findViewById(ViewIds.subtitle);
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(View.VISIBLE);
  }

  /**
   * Runs the action already wrapped by wrapDismiss; dialog and which are unused.
   */
  public static void runCancel(Runnable action, DialogInterface dialog, int which) {
    action.run();
  }

  public static void runNeutral(Runnable action, DialogInterface dialog, int which) {
    action.run();
  }

  public static void runPositive(Runnable action, DialogInterface dialog, int which) {
    action.run();
  }

  public void setMessageRes(int resourceId) {
    setMessageText(StringResources.getString(resourceId));
  }

  public void setMessageText(String messageText) {
    messageView.setText(BaseUIUtil.htmlToSpanned(messageText));
  }

  /**
   * A null action is allowed: the wrapper still saves the check state and removes the dialog, and
   * runIfPresent skips the null.
   */
  public void setCancelButton(String buttonTitle, Runnable action) {
    Runnable wrapped = wrapDismiss(action);
    setButton(BUTTON_NEGATIVE, buttonTitle, (dialog, which) -> runCancel(wrapped, dialog, which));
  }

  public void setNeutralButton(String buttonTitle, Runnable action) {
    Runnable wrapped = wrapDismiss(action);
    setButton(BUTTON_NEUTRAL, buttonTitle, (dialog, which) -> runNeutral(wrapped, dialog, which));
  }

  public void setPositiveButton(String buttonText, Runnable action) {
    Runnable wrapped = wrapDismiss(action);
    setButton(BUTTON_POSITIVE, buttonText, (dialog, which) -> runPositive(wrapped, dialog, which));
  }

  /**
   * Only keys known to MessageCatalog are also written by saveAcknowledged; every key, even an
   * empty or unknown one, is passed to MessageDialog.acknowledge.
   */
  public void acknowledgeIfNeeded(String key) {
    if (StringUtils.isNotEmpty(key) && MessageCatalog.findEntry(key) != null) {
      saveAcknowledged(key);
    }

    MessageDialog.acknowledge(key);
  }

  /**
   * Adds the key to SymbolSet and stores an empty value with 0L under it in the current user
   * storage; the store step is skipped when no user storage is current.
   */
  public static void saveAcknowledged(String key) {
    SymbolSet.addSymbol(key);
    
    PersistentSettings properties = UserPersistentStorage.current();
    if (properties != null) {
      properties.saveValue(key, "", 0L);
    }
  }

  public void saveIfChecked() {
    // Reads the box at the moment of the press, not when it was toggled.
    if (checkBox.isChecked()) {
      acknowledgeIfNeeded(getKey());
    }
  }

  public final Runnable wrapDismiss(Runnable action) {
    return () -> finishAndRun(action);
  }

  /**
   * Saving comes first, so the action already sees the key as acknowledged; removeDialog comes
   * last, so the activity builds a fresh dialog on the next showDialog for this id.
   */
  public final void finishAndRun(Runnable action) {
    saveIfChecked();
    MessageDialog.runIfPresent(action);
    activity.removeDialog(dialogId);
  }

  public String getKey() {
    return String.valueOf(dialogId);
  }

  public final boolean isHidden(int dialogId) {
    // Lets the check box and isReady treat hiddenCodes only while the auth store is enabled.
    if (Control.getInstance().getAuthStore().isEnabled()) {
      return hiddenCodes.contains(dialogId);
    } else {
      return false;
    }
  }

  public TextView getMessageView() {
    return messageView;
  }

  @Override
  public Runnable getAction() {
    return dismissAction;
  }

  @Override
  public boolean isReady() {
    // For example, an acknowledged dialog 164 is not ready with the auth store enabled, so it
    // shows again, but is ready and skipped when the store is disabled.
    if (Control.getInstance().getAuthStore().isEnabled()) {
      return !hiddenCodes.contains(dialogId) && MessageDialog.isAcknowledged(getKey());
    } else {
      return MessageDialog.isAcknowledged(getKey());
    }
  }

  @Override
  public View getContentView() {
    return contentView;
  }

  public Activity getActivity() {
    return activity;
  }
  
  public CheckBox getCheckBox() {
    return checkBox;
  }
}
