/*
 * Holds one current state for a subscription, such as a progress dialog, a message dialog, a toast
 * or a deferred action, and shows it on whichever activity is bound. A state becomes current
 * through start2 or setup on the worker thread and is cleared through clearStateSync, also on the
 * worker thread. Each change then posts checkStates to a main-looper handler. checkStates compares
 * currentState, guarded by stateLock, with shownState. When they differ or the shown state is
 * pending, it dismisses and resets the old state, then attaches and shows the new one on the bound
 * activity. bind reruns that check so a state started while no screen was bound appears later,
 * while unbind only dismisses what is shown and keeps the current state; link helpers reuse the
 * same states to show progress while a link is fetched.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentMode;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.MobileTool;
import atws.shared.web.WebAppParams;

import control.AppType;
import control.Control;
import control.ErrorReason;
import control.LinksCache;
import control.LoginErrorCode;
import control.StateChecks;

import dialogs.ManagedDialog;
import dialogs.StatefulDialog;
import dialogs.ViewDialog;

import java.util.List;
import java.util.Map;

import links.LinkInfo;
import links.LinkType;
import links.LinksCallback;
import links.LinksRequest;
import links.LinksResponseHandler;

import app.strings.LocalizedStrings;

import app.logging.LogEntry;
import app.logging.StringUtils;

import app.resources.StringIds;
import app.resources.ViewIds;

import ssoserver.BrowserType;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import resources.StringResources;

import utils.CommonUtils2;
import utils.HtmlToText;
import utils.LabeledValue;
import utils.LogThreadManager;

/**
 * Subscription which keeps all dialog related actions inside: it holds a single current state (dialog, toast
 * or deferred action) and shows it on whichever activity or fragment is currently bound, independently of the
 * activity lifecycle.
 */
public abstract class StateBoundSubscription extends BaseSubscription {

  /** The screen the subscription keeps its state for: the bound fragment (null while none is). */
  public atws.activity.base.BaseFragmentHost getSavedState() {
    return getFragmentHost();
  }


  /** The subscription is busy while one of its progress states is current (a request runs). */
  public boolean isBusy() {
    // Every progress variant here extends ProgressDialogState, so any of them being current makes
    // this true; the volatile field is read without taking stateLock.
    return currentState instanceof ProgressDialogState;
  }


  /**
   * Cancelable progress dialog whose cancel runs the action given to startWith; cancelling alone
   * does not clear the state, so it stays current until cancelState or another clear, and a later
   * bind would show it again.
   */
  public class ProgressState extends ProgressDialogState {

    public ProgressState() {
      super(true);
    }

    public void cancelState() {
      // Only clears when this is still the current state, and the dialog goes away only once the
      // posted checkStates runs on the main handler.
      clearStateSync(this);
    }

    public void startWith(Runnable action) {
      // The action is stored before start2 posts the start, so it is in place before checkStates
      // ever builds the dialog.
      setCancelAction(action);
      start2();
    }
  }

  /**
   * Progress dialog whose cancellation finishes the screen.
   */
  public class DefaultProgressState extends ProgressDialogState {

    public DefaultProgressState() {
      // finishAction is assigned in the outer constructor, so it is set for any state built
      // afterwards; on cancel it finishes or pops the bound screen unless that activity is already
      // finishing.
      super(true, StateBoundSubscription.this.finishAction);
    }
  }

  /**
   * Progress dialog that does not take focus or touches, so the screen under it stays usable.
   */
  public final class WindowFlagProgressState extends ProgressDialogState {

    public WindowFlagProgressState(boolean cancelable, Runnable cancelAction) {
      super(cancelable, cancelAction);
    }

    @Override
    public Dialog createDialog(Activity activity) {
      Dialog dlg = super.createDialog(activity);
      if (dlg != null) {
        // lets touches pass through the progress dialog's window
        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      }
      return dlg;
    }
  }

  /**
   * Indeterminate progress dialog, built again on each attach from the current message, cancelable
   * flag and cancel action.
   */
  public class ProgressDialogState extends DialogState {

    /**
     * The listener reads cancelAction when the dialog is cancelled, not when it is built, so
     * setCancelAction also affects a dialog already shown; with a null action a cancel only closes
     * the dialog and leaves the state current.
     */
    public DialogInterface.OnCancelListener cancelListener = dialog -> {
      if (this.cancelAction != null) {
        this.cancelAction.run();
      }
    };
    public final boolean cancelable;
    public Runnable cancelAction;
    public String message;

    public ProgressDialogState(boolean cancelable) {
      this(cancelable, null);
    }

    /**
     * @param cancelable defines if this dialog is cancelable
     * @param cancelAction is run when dialog is canceled
     */
    public ProgressDialogState(boolean cancelable, Runnable cancelAction) {
      this.cancelable = cancelable;
      this.cancelAction = cancelAction;
      // The default message is read once here; setMessage2 changes what the next createDialog
      // uses, which happens in attach from checkStates.
      message = StringResources.getString(StringIds.progress_message);
    }

    @Override
    public Dialog createDialog(Activity activity) {
      // A fresh dialog per attach ties it to the activity bound at that moment instead of an older
      // one.
      SafeProgressDialog result = new SafeProgressDialog(activity);
      result.setMessage(message);
      result.setCancelable(cancelable);
      result.setOnCancelListener(cancelListener);
      result.setIndeterminate(true);
      return result;
    }

    public void setCancelAction(Runnable action) {
      cancelAction = action;
    }

    public void setMessage2(String progressDialogMessage) {
      message = progressDialogMessage;
    }

    /**
     * Starts the state, so the progress dialog shows on the bound activity.
     */
    public void show() {
      start2();
    }
  }

  /**
   * Message dialog with up to three buttons; a click clears this state and then runs the button's action.
   */
  public abstract class ButtonDialogState extends MessageDialogState {

    /**
     * These wrap the three click handlers so each button clears this state before its callback
     * runs; they are passed to the builder in positive, negative, neutral order.
     */
    public final Runnable retryAction;
    public final Runnable cancelAction;
    public final Runnable neutralAction;
    public final int titleRes;
    public final int messageRes;
    public int buttonCount;

    public ButtonDialogState() {
      // Uses the default positive and negative string ids as the two labels and Integer.MAX_VALUE
      // as the button count, all handed unchanged to BaseUIUtil.createDialogFull.
      this(StringIds.default_positive, StringIds.default_negative, Integer.MAX_VALUE);
    }

    public ButtonDialogState(int titleRes, int messageRes, int buttonCount) {
      retryAction = () -> positiveClicked();
      cancelAction = () -> negativeClicked();
      neutralAction = () -> neutralClicked();
      this.titleRes = titleRes;
      this.messageRes = messageRes;
      this.buttonCount = buttonCount;
    }

    public void setButtonCount(int bc) {
      // Takes effect only on the next createDialog, that is, the next time checkStates attaches
      // this state.
      buttonCount = bc;
    }

    public final void positiveClicked() {
      // The clear is posted to the worker and applies only while this state is still current, so a
      // state started from onPositive is not cleared by it, whichever of the two posts the worker
      // runs first.
      clearStateSync(this);
      onPositive();
    }

    public final void negativeClicked() {
      clearStateSync(this);
      onNegative();
    }

    public final void neutralClicked() {
      clearStateSync(this);
      onNeutral();
    }

    public abstract void onNegative();

    /**
     * Default does nothing beyond the clear already done in neutralClicked.
     */
    public void onNeutral() {}

    public abstract void onPositive();

    @Override
    public Dialog createDialog(Activity activity) {
      return buildDialog(activity, getMessage(), titleRes, messageRes, buttonCount, retryAction, cancelAction, neutralAction);
    }

    /**
     * Subclasses can override this to build another kind of dialog from the same labels, count and
     * actions.
     */
    public Dialog buildDialog(Activity activity, String message, int retryTitle, int retryId, int buttons,
        Runnable posActionr, Runnable negativeAction, Runnable neutralAction) {
      return BaseUIUtil.createDialogFull(activity, message, retryTitle, retryId, buttons, posActionr, negativeAction, neutralAction);
    }
  }

  /**
   * Message dialog that clears itself when dismissed.
   */
  public class RetryableDialogState extends MessageDialogState {

    public RetryableDialogState() {
      super();
    }

    public void showMessage(String message) {
      // Passes the shared no-op, so dismissing only clears the state.
      showMessageThen(message, getNoOpRunnable());
    }

    public void showMessageThen(String message, Runnable dismissAction) {
      // The clear is posted to the worker thread, so dismissAction runs before the state is
      // actually cleared.
      showWithAction(message, () -> {
        clearStateSync(this);
        dismissAction.run();
      });
    }
  }

  /**
   * Message dialog which, depending on the error info and the startup mode, may show a tooltip instead.
   */
  public abstract class TooltipDialogState extends RetryableDialogState {

    /**
     * Built in createDialog for paper-related errors, shown by show2 in place of the dialog, and
     * dropped on reset.
     */
    public Tooltip tooltip;

    /**
     * Always stored through setTooltipInfo, so it is the entry as rewritten by resolveTooltipInfo.
     */
    public LogEntry tooltipInfo;

    public TooltipDialogState() {
      super();
    }

    @Override
    public void reset() {
      // Dropped so the next attach decides again whether a tooltip is needed; clearShownState
      // calls dismissState first, so the tooltip is still set when it is dismissed.
      tooltip = null;
      super.reset();
    }

    @Override
    public void dismissState() {
      Tooltip tooltip = this.tooltip;
      if (tooltip != null) {
        tooltip.dismiss();
      }
      super.dismissState();
    }

    @Override
    public void show2() {
      // With a startup mode, a matching mode shows nothing and any other mode shows the plain
      // dialog; without a mode, a tooltip built during attach wins over the dialog.
      AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
      if (mode != null) {
        if (!matchesStartupMode(mode)) {
          super.show2();
        }
      } else {
        Tooltip tooltip = this.tooltip;
        if (tooltip != null) {
          showTooltip(tooltip);
        } else {
          super.show2();
        }
      }
    }

    public abstract boolean matchesStartupMode(AppStartupParamsMgr.StartupMode mode);

    public abstract void showTooltip(Tooltip tt);

    @Override
    public Dialog createDialog(Activity activity) {
      // In the impact app type with a startup mode no dialog is built, so the show2 above has
      // nothing to show.
      if (AppType.impact() && AppStartupParamsMgr.getStartupMode() != null) {
        return null;
      }
      // Paper-related errors get a tooltip instead of a dialog; the null return leaves
      // DialogState.show2 nothing to show, and this class's show2 shows the tooltip when no
      // startup mode is set.
      if (LoginErrorCode.isPaperRelated(getTooltipInfo())) {
        tooltip = createTooltip();
        return null;
      }
      return super.createDialog(activity);
    }

    @Override
    public Dialog createDialog(Activity activity, String msg, Runnable dialogDismissAction) {
      // Invalid credentials with the invalid-credentials state still at zero get the subclass's
      // tooltip dialog; otherwise the simple dialog is built, with its text changed below when the
      // entry carries a URL.
      LogEntry info = tooltipInfo;
      if (isTooltipApplicable(info)
          && StateChecks.isZeroState(ConfigStorage.INSTANCE.getInvalidCredentialsState())) {
        return buildTooltipDialog(activity);
      }
      Dialog dlg = super.createDialog(activity, msg, dialogDismissAction);
      if (info != null && StringUtils.isNotEmpty(info.getUrl())) {
        // Relies on BaseUIUtil.createSimpleDialog returning a ViewDialog whose message view is a
        // LinkTextView.
        ViewDialog vd = (ViewDialog) dlg;
        LinkTextView tv = (LinkTextView) vd.getContentView().findViewById(ViewIds.message_text);
        // Auto-linking is switched off so only the anchors in the entry's HTML text become links,
        // handled by LinkMovementMethod.
        tv.setAutoLinkMask(0);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(BaseUIUtil.htmlToSpanned(info.getText()), TextView.BufferType.SPANNABLE);
        // A link click first cancels the dialog, which runs the cancel listener from
        // MessageDialogState.createDialog and so the dismiss action, then opens the entry's URL in
        // the browser.
        tv.setPreClickAction(() -> {
          dlg.cancel();
          BaseClient.getInstance().launchBrowserUrl(info.getUrl(), false);
        }, true);
      }
      return dlg;
    }

    public abstract Dialog buildTooltipDialog(Activity activity);

    public abstract Tooltip createTooltip();

    public LogEntry getTooltipInfo() {
      return tooltipInfo;
    }

    public void setTooltipInfo(LogEntry errorReason) {
      // The entry is rewritten before it is stored, so a reset-password URL added there reaches
      // createDialog through getUrl.
      tooltipInfo = resolveTooltipInfo(errorReason);
    }

    public final boolean isTooltipApplicable(LogEntry info) {
      // Either invalid-credentials code counts: the ErrorReason one or the LoginErrorCode one.
      return info != null && (info.getCode() == ErrorReason.INVALID_CREDENTIALS.getCode()
                              || info.getCode() == LoginErrorCode.invalidCredentials.getCode());
    }

    public final LogEntry resolveTooltipInfo(LogEntry info) {
      // info must not be null, since its code is read before any check.
      int code = info.getCode();
      if (isTooltipApplicable(info)) {
        // Only with an applicable code and a non-empty stored misc URL is the entry replaced; in
        // every other case it is returned as is.
        String miscUrlsRaw = SharedPersistentStorage.getInstance().getMiscUrlsRaw();
        if (StringUtils.isNotEmpty(miscUrlsRaw)) {
          // The localized reset-password text gets an anchor around that URL, newlines become
          // <br/>, the text is wrapped in html tags, and the URL also becomes the new entry's URL
          // while code, title and retryable flag are kept.
          String text = LocalizedStrings.formatString(LocalizedStrings.invalidUsrOrPwdResetPwd, "<a href=\"" + miscUrlsRaw + "\">", "</a>");
          text = text.replaceAll("\n", "<br/>");
          text = "<html>" + text + "</html>";
          return new ErrorReason(code, text, info.getTitle(), info.isRetryable(), miscUrlsRaw);
        }
      }
      return info;
    }
  }

  /**
   * Message dialog with an icon and an additional text. Dismissing it finishes the screen.
   */
  public class ChoiceDialogState extends RetryableDialogState {

    /**
     * Second text shown beside the message, set by showChoice.
     */
    public String message2;
    public final int iconRes;
    public final boolean cancelable;

    public ChoiceDialogState(int iconRes) {
      this(iconRes, true);
    }

    public ChoiceDialogState(int iconRes, boolean cancelable) {
      super();
      this.iconRes = iconRes;
      this.cancelable = cancelable;
    }

    public void showChoice(String message, String choice) {
      // Dismissing clears the state and then finishes or pops the screen, but only if an activity
      // is bound when the dismiss runs.
      message2 = choice;
      showMessageThen(message, new Runnable() {
        @Override
        public void run() {
          Activity activity = activity();
          if (activity != null) {
            finishOrPop(activity);
          }
        }
      });
    }

    @Override
    public Dialog createDialog(Activity activity) {
      // The message and the choice text are passed together as one labeled value.
      LabeledValue returnResult = new LabeledValue(getMessage(), message2);
      // When allowed, cancelling only clears the state, so unlike dismissing it does not finish
      // the screen.
      Runnable cancelRunnable = cancelable ? () -> onChoiceCancel() : null;
      return BaseUIUtil.createCancelableDialog(activity, iconRes, returnResult, getDismissAction(), cancelRunnable);
    }

    public final void onChoiceCancel() {
      clearStateSync(this);
    }
  }

  /**
   * Shows a toast once an activity is bound.
   */
  public class ToastState extends DeferredState {

    /**
     * Empty text and a short length until showToast sets them.
     */
    public String text = "";
    public int length = Toast.LENGTH_SHORT;

    public ToastState() {
      super();
    }

    public Toast makeToast() {
      // Uses the bound activity as context; performAction is reached only after
      // DeferredState.show2 found one bound.
      return Toast.makeText(activity(), text, length);
    }

    /**
     * Schedules showing of specified text message to user.
     */
    public void showToast(String text, int length) {
      this.text = text;
      this.length = length;
      // With no activity bound, checkStates leaves shownState null, so the toast is shown on the
      // next bind, when this state differs from the shown one.
      start2();
    }

    @Override
    public void performAction(Activity activity) {
      makeToast().show();
    }
  }

  private void finishIfNotFinishing() {
    Activity activity = activity();
    // Skips an activity that is already finishing, so the screen is not finished or popped twice.
    if (activity != null && !activity.isFinishing()) {
      finishOrPop(activity);
    }
  }

  /**
   * Built in the constructor; DefaultProgressState runs it on cancel.
   */
  public final Runnable finishAction;

  public static void showToast(Activity activity, CharSequence text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  /**
   * Dialog state showing a single message.
   */
  public class MessageDialogState extends DialogState {

    public String message;
    /**
     * Set by showWithAction and cleared in attach; while set, checkStates rebuilds the dialog even
     * if this state is already shown, so a second message on the same state replaces the first.
     */
    public boolean showPending;
    public Runnable onDismissAction;
    /**
     * Dismissing with this action only clears the state.
     */
    public Runnable closeAction = new Runnable() {
      @Override
      public void run() {
        clearStateSync(MessageDialogState.this);
      }
    };

    public MessageDialogState() {
      super();
    }

    @Override
    public boolean isPending() {
      return showPending;
    }

    @Override
    public void attach(Activity activity) {
      // Cleared before the dialog is built, so the next checkStates sees the state as settled and
      // leaves its dialog up.
      showPending = false;
      super.attach(activity);
    }

    @Override
    public Dialog createDialog(Activity activity) {
      Dialog dlg;
      // An empty or null message gives no dialog; the state stays current but nothing is shown.
      if (StringUtils.isNotEmpty(message)) {
        // The HTML message becomes plain text, and both dismissing and cancelling run
        // onDismissAction.
        dlg = createDialog(activity, HtmlToText.htmlToText(message), onDismissAction);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            onDismissAction.run();
          }
        });
      } else {
        dlg = null;
      }
      return dlg;
    }

    public Dialog createDialog(Activity activity, String message, Runnable dialogDismissAction) {
      return BaseUIUtil.createSimpleDialog(activity, message, dialogDismissAction);
    }

    public String getMessage() {
      return message;
    }

    public Runnable getDismissAction() {
      return onDismissAction;
    }

    public void show3(String message) {
      showWithAction(message, closeAction);
    }

    public void show(String message) {
      show3(message);
    }

    public void showWithAction(final String message, final Runnable onDismiss) {
      Runnable runnable = new Runnable() {
        // Message, dismiss action, pending flag and setup are all applied in one worker runnable,
        // in this order, before the recheck is posted to the main handler.
        @Override
        public void run() {
          MessageDialogState.this.message = message;
          MessageDialogState.this.onDismissAction = onDismiss;
          showPending = true;
          setup();
          postCheckStates();
        }
      };
      WorkerSubsystem.getInstance().post(runnable);
    }
  }

  /**
   * Finishes or pops the screen.
   */
  public class FinishActivityState extends DeferredState {

    public FinishActivityState() {
      super();
    }

    @Override
    public void performAction(Activity activity) {
      // Called from checkStates on the main thread with the bound activity.
      finishOrPop(activity);
    }

    /** Finishes or pops the bound screen, or the next one bound when none is. */
    public void finish() {
      // Same steps as start2 without onComplete, which does nothing for a deferred state anyway:
      // execute is empty and finishAfter is false.
      setup();
      postCheckStates();
    }
  }

  /**
   * Performs its action on the bound activity and then clears itself; without a bound activity it waits
   * until one is bound.
   */
  public abstract class DeferredState extends ImmediateState {

    /**
     * Set when show2 finds no activity to act on.
     */
    public boolean deferred;

    public DeferredState() {
      // finishAfter is false so onComplete does not clear the state before it has acted.
      super(false);
    }

    @Override
    public boolean isPending() {
      // While deferred is set, checkStates shows this state again even though it is already the
      // shown one.
      return deferred;
    }

    @Override
    public void show2() {
      Activity activity = activity();
      // With an activity the action runs once and a clear is posted, which applies only while this
      // state is still current.
      if (activity != null) {
        deferred = false;
        performAction(activity);
        finishState();
      } else {
        deferred = true;
      }
    }

    @Override
    public void execute() {
    }

    public void finishState() {
      clearStateSync(DeferredState.this);
    }

    public abstract void performAction(Activity activity);
  }

  /**
   * Runs an action when started and shows no dialog; optionally clears itself afterwards.
   */
  public abstract class ImmediateState extends ActivityState {

    /**
     * When true, onComplete clears the state right after execute.
     */
    public final boolean finishAfter;

    public ImmediateState(boolean finishAfter) {
      super();
      this.finishAfter = finishAfter;
    }

    @Override
    public void onComplete() {
      execute();
      if (finishAfter) {
        clearCurrent();
      }
    }

    public abstract void execute();

    @Override
    public void dismissState() {}

    @Override
    public void show2() {}
  }

  /**
   * State backed by a dialog that is built per activity in attach and shown in show2.
   */
  public abstract class DialogState extends ActivityState {

    public Dialog dialog;

    public DialogState() {
      super();
    }

    @Override
    public void reset() {
      // Drops the dialog built for the previous activity; clearShownState calls this after
      // dismissState.
      dialog = null;
    }

    @Override
    public void onComplete() {}

    @Override
    public void dismissState() {
      Dialog dialog = this.dialog;
      if (dialog != null) {
        dialog.dismiss();
      }
    }

    @Override
    public void attach(Activity activity) {
      // A null result means nothing is shown for this activity.
      dialog = createDialog(activity);
    }

    @Override
    public void show2() {
      Dialog dialog = this.dialog;
      if (dialog != null) {
        dialog.show();
      }
    }

    public abstract Dialog createDialog(Activity activity);

    public Dialog getDialog() {
      return dialog;
    }

    public boolean isShowing() {
      Dialog dialog = this.dialog;
      return (dialog != null) && dialog.isShowing();
    }
  }

  /**
   * Dialog state that keeps a flag of its dialog when it is reset and removes the managed dialog from its
   * owner activity when dismissed.
   */
  public abstract class ManagedDialogState extends DialogState {

    public boolean savedState;

    public ManagedDialogState() {
      super();
    }

    @Override
    public void reset() {
      // The dialog must be a ManagedDialog or null; its flag is kept only when the state is not
      // pending, before the dialog reference is dropped.
      StatefulDialog statefulDialog = (ManagedDialog) getDialog();
      if (statefulDialog != null && !isPending()) {
        savedState = statefulDialog.getState();
      }
      super.reset();
    }

    @Override
    public void dismissState() {
      super.dismissState();
      Dialog dialog = (ManagedDialog) getDialog();
      if (dialog != null) {
        Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null) {
          // Removing the dialog by id makes the owner activity drop its managed copy as well.
          ownerActivity.removeDialog(getDialogId());
        }
      }
    }

    @Override
    public void show2() {
      // Managed dialogs are shown through display instead of Dialog.show.
      if (getDialog() instanceof ManagedDialog) {
        ((ManagedDialog) getDialog()).display();
      }
    }

    public abstract int getDialogId();

    public void setSavedState(boolean savedState) {
      this.savedState = savedState;
    }

    public boolean getSavedState() {
      return savedState;
    }
  }

  /**
   * A dialog that is built again whenever its screen comes back; the flag it was built with (for
   * example whether it may be dismissed) is kept for the next build.
   */
  public abstract class ResumableDialogState extends DialogState {

    public boolean savedFlag;

    public ResumableDialogState() {
      super();
    }

    public abstract int getDialogId();

    public boolean getSavedFlag() {
      return savedFlag;
    }

    public void setSavedFlag(boolean flag) {
      savedFlag = flag;
    }
  }

  /**
   * Base of all states; a state is current once setup runs and is shown by checkStates through
   * attach and show2, then dismissed and reset when replaced.
   */
  public abstract class ActivityState {

    /**
     * Makes this the current state, runs {@link #onComplete()} and rechecks which state to show.
     */
    public Runnable startAction = new Runnable() {
      @Override
      public void run() {
        // setup comes before onComplete, so an ImmediateState clearing itself there finds itself
        // current; the recheck is posted last, to the main handler.
        setup();
        onComplete();
        postCheckStates();
      }
    };

    /**
     * Drops references to what was created for the bound activity.
     */
    public void reset() {}

    /**
     * Clears the current state if it is this state.
     * @return true if this state was cleared.
     */
    public boolean clearCurrent() {
      // The compare and the clear share the lock, so a state set up concurrently is not cleared by
      // mistake.
      synchronized (stateLock) {
        if (currentState != this) {
          return false;
        }
        logState(".clearCurrentState", null);
        currentState = null;
      }
      return true;
    }

    public abstract void onComplete();

    public abstract void dismissState();

    public String getStateName() {
      return getClass().getSimpleName();
    }

    /* true if the state has to be shown again even though it is already the shown one */
    public boolean isPending() {
      return false;
    }

    public void attach(Activity activity) {}

    /**
     * Makes this the current state.
     */
    public void setup() {
      // Replaces any current state without dismissing it; the old one is dismissed only when
      // checkStates next sees the change.
      synchronized (stateLock) {
        currentState = this;
      }
      logState(".setupCurrentState", null);
    }

    public abstract void show2();

    /**
     * Starts the state (as start2).
     */
    public void activate() {
      start2();
    }

    public void start() {
      start2();
    }

    public void start2() {
      // Starts run on the worker thread; with no worker the start is dropped and only logged,
      // through the app logger when its thread manager exists and Android's log otherwise.
      WorkerSubsystem worker = WorkerSubsystem.getInstance();
      if (worker != null) {
        worker.post(startAction);
      } else {
        LogThreadManager ltm = LogThreadManager.getInstance();
        String msg = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed", getClass().getName());
        if (ltm != null) {
          logger().err(msg);
        } else {
          Log.e("aTws", msg);
        }
      }
    }
  }

  /**
   * Progress dialog which remembers whether it was canceled by the user.
   */
  public class FlaggedProgressState extends ProgressDialogState {

    /**
     * Set when the user cancels, so a running request can tell not to act on its result.
     */
    public boolean finished;

    public FlaggedProgressState() {
      super(true);
      setCancelAction(new Runnable() {
        @Override
        public void run() {
          // Marked before the clear is posted, so isFinished is already true for a callback that
          // runs right after.
          finished = true;
          clearStateSync(FlaggedProgressState.this);
        }
      });
    }

    @Override
    public void onComplete() {
      // Reset on every start, as startAction runs onComplete, so a reused state begins not
      // finished.
      finished = false;
    }

    public boolean isFinished() {
      return finished;
    }
  }

  public final Object stateLock;
  public volatile ActivityState currentState; // state that must be shown, guarded by stateLock
  /**
   * Set by checkStates and cleared by clearShownState; compared with currentState to decide
   * whether the screen must change.
   */
  public ActivityState shownState; // state that is currently shown

  /**
   * Main-looper handler used by postCheckStates; while null every recheck is dropped, as after
   * setRawMode(false) or destroy.
   */
  public Handler handler;

  public StateBoundSubscription(BaseSubscription.SubscriptionKey key) {
    this(key, true);
  }

  public StateBoundSubscription(BaseSubscription.SubscriptionKey key, boolean storeRawEvents) {
    super(key, storeRawEvents);
    // finishAction and stateLock are created before initHandler, which may post work that uses
    // them.
    finishAction = new Runnable() {
      @Override
      public void run() {
        finishIfNotFinishing();
      }
    };
    stateLock = new Object();
    ssoHelper = new BrowserLauncher(this);
    initHandler();
  }

  public void initHandler() {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Without a worker the handler is set at once; with one, the assignment is queued behind
    // earlier worker tasks, and a recheck posted before it runs does nothing.
    if (WorkerSubsystem.getInstance() == null) {
      handler = mainHandler;
    } else {
      WorkerSubsystem.getInstance().post(new Runnable() {
        @Override
        public void run() {
          handler = mainHandler;
        }
      });
    }
  }

  public void postCheckStates() {
    // Read once into a local, since the worker may set the field to null at the same time.
    Handler mainHandler = handler;
    if (mainHandler != null) {
      mainHandler.post(() -> checkStates());
    }
  }

  public void closeDialogManager() {
    getDialogManager().close();
  }

  /**
   * Installs a main thread handler when raw is set, removes it otherwise, and rechecks the states.
   */
  @Override
  public void setRawMode(boolean raw) {
    // The handler is built on the calling thread but assigned on the worker, followed by a
    // recheck; with no worker neither happens and only the superclass is told.
    WorkerSubsystem worker = WorkerSubsystem.getInstance();
    if (worker != null) {
      final Handler mainHandler = raw
          ? new Handler(Looper.getMainLooper())
          : null;
      worker.post(new Runnable() {
        @Override
        public void run() {
          handler = mainHandler;
          postCheckStates();
        }
      });
    }
    super.setRawMode(raw);
  }

  public void post(Runnable r) {
    postRunnable(r);
  }

  /**
   * Shows the current state on the bound activity if it differs from the shown one or is pending.
   */
  public final void checkStates() {
    ActivityState desiredState;
    synchronized (stateLock) {
      desiredState = currentState;
    }
    logState(".checkStates: ", null);
    // Example: current is a toast and nothing is shown, so the toast is attached and shown;
    // current is null and a dialog is shown, so the dialog is dismissed and nothing replaces it.
    if (shownState != desiredState || (shownState != null && shownState.isPending())) {
      clearShownState();
      Activity activity = activity();
      // A finishing or destroyed activity gets nothing and shownState stays null, so the next bind
      // shows the current state again.
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        shownState = desiredState;
        if (desiredState != null) {
          // attach comes first because it builds the dialog that show2 shows.
          desiredState.attach(activity);
          shownState.show2();
        }
      } else {
        shownState = null;
        logState(".checkStates Activity is unbinded", null);
      }
    }
  }

  public final void clearShownState() {
    if (shownState != null) {
      // dismissState runs before reset, since reset drops the dialog reference that dismissState
      // needs.
      shownState.dismissState();
      shownState.reset();
      shownState = null;
    }
  }

  /**
   * Clears the current state on the worker thread.
   * @param state the state to clear; it is cleared only if it is the current one. If null, any current state is cleared.
   */
  public void clearStateSync(final ActivityState state) {
    logState(".clearStateSync requested state: " + (state != null ? state.getStateName() : "null"), null);
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        synchronized (stateLock) {
          // clearCurrent takes stateLock again inside this block, which Java's reentrant monitors
          // allow.
          if (currentState != null && (state == null || state == currentState)) {
            currentState.clearCurrent();
          }
        }
        // Posted whether or not anything was cleared.
        postCheckStates();
      }
    };
    WorkerSubsystem.getInstance().post(runnable);
  }

  /** Clears the state if it is the current one (on the worker thread, as clearStateSync). */
  public void clearState(ActivityState state) {
    clearStateSync(state);
  }

  /** A state of a logic that stops: cleared if it is the current one. */
  public void unregisterState(ActivityState state) {
    clearStateSync(state);
  }

  public ActivityState getShownState() {
    return shownState;
  }

  /** The key the subscription is known by: its name. */
  public String key() {
    return getSubscriptionName();
  }

  /**
   * Returns the current state, read from the volatile field without stateLock.
   */
  public ActivityState getTable() {
    return currentState;
  }

  /**
   * Dismisses the shown state when the activity is unbound.
   */
  @Override
  public final void unbind(Activity activity) {
    logState(".unbind (activity)", activity);
    // The current state stays set, so binding again shows it anew.
    clearShownState();
    onActivityUnbind(activity);
  }

  public void onActivityUnbind(Activity activity) { }

  /**
   * Dismisses the shown state when the fragment is unbound.
   */
  @Override
  public final void unbind(BaseFragmentHost fragment) {
    logState(".unbind (fragment)", fragment);
    clearShownState();
    onFragmentUnbind(fragment);
  }

  public void onFragmentUnbind(BaseFragmentHost fragment) { }

  public void onActivityBind(Activity activity) { }

  public void onFragmentBind(BaseFragmentHost fragment) { }

  @Override
  public final void bind(Activity activity) {
    // The hook runs first, then the check shows whatever state is current on the newly bound
    // activity.
    onActivityBind(activity);
    logState(".bind (activity)", activity);
    checkStates();
  }

  @Override
  public void bind(BaseFragmentHost fragment) {
    onFragmentBind(fragment);
    logState(".bind (fragment)", fragment);
    checkStates();
  }

  /**
   * Clears the current state and drops the handler on the worker thread.
   */
  @Override
  public void destroy(Activity activity) {
    // The states are checked once more, and then the state and handler are cleared on the worker
    // thread (or right away when there is no worker), so later rechecks do nothing.
    checkStates();
    Runnable clearAction = new Runnable() {
      @Override
      public void run() {
        synchronized (stateLock) {
          if (currentState != null) {
            currentState.clearCurrent();
          }
        }
        handler = null;
      }
    };
    WorkerSubsystem worker = WorkerSubsystem.getInstance();
    if (worker != null) {
      worker.post(clearAction);
    } else {
      clearAction.run();
    }
    // The superclass is told once the clear is posted, which may be before it has run.
    super.destroy(activity);
  }

  /**
   * Builds the message only when debug logging is on; both states are read without the lock, so
   * the snapshot can be stale.
   */
  public final void logState(String msg, Object parent) {
    if (logger().isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      if (parent != null) {
        sb.append(parent.getClass().getName());
        sb.append("(");
        sb.append(parent);
        sb.append(") ");
      }
      ActivityState cs = currentState;
      ActivityState ss = shownState;
      sb.append(msg).append(" ").append("currentState: ");
      sb.append(cs == null ? "null" : cs.getStateName());
      sb.append(" ").append("shownState: ");
      sb.append(ss != null ? ss.getStateName() : "null");
      logger().log(sb.toString());
    }
  }

  public DialogManager mainManager;

  public DialogManager getDialogManager() {
    // Created on first use and reused afterwards.
    if (mainManager == null) {
      mainManager = new DialogManager(this);
    }
    return mainManager;
  }

  public WebAppParams createSsoWebAppBuilder(String url, SsoAction action, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType,
      List rules, String title, boolean nativeContentNavigationRequired) {
    // External browser navigation is allowed only when native navigation is required, there are no
    // display rules, and the app type check in this condition is false.
    boolean allowNavigateInExtBrowser = nativeContentNavigationRequired && CommonUtils2.isCollectionEmpty(rules) && !AppType.hsbc();
    WebAppParams fromDetailsPageBuilder = new WebAppParams().setSsoAction(action).setBaseUrl(url)
        .setAllowNavigateInExtBrowser(allowNavigateInExtBrowser).setDisplayRules(rules).setTitle(title);

    // With an SSO type it is set; with none, SSO authentication is skipped instead.
    if (ssoType != null) fromDetailsPageBuilder.setSsoType(ssoType);
    else fromDetailsPageBuilder.setSkipSsoAuthentication(true);
    return fromDetailsPageBuilder;
  }

  public static Runnable getNoOpRunnable() {
    return NO_OP;
  }

  public void finishOrPop(Activity activity) {
    // Single-fragment mode finishes the given activity; otherwise the bound activity, cast to
    // MultiFragmentHost, handles a back press.
    if (FragmentMode.isSingleFragmentMode()) {
      activity.finish();
    } else {
      ((MultiFragmentHost) activity()).handleBackPressed();
    }
  }

  /**
   * One shared do-nothing action, returned by getNoOpRunnable.
   */
  public static final Runnable NO_OP = new Runnable() { @Override public void run() {}};

  public static LabeledValue getSsoParams() {
    return BrowserLauncher.getPendingLinkDialog();
  }

  public static void setSsoParams(LabeledValue ssoParams) {
    BrowserLauncher.setPendingLinkDialog(ssoParams);
  }

  public final boolean openSsoLink(String url, BrowserType browser, String link, boolean showDialog, SsoAction ssoActionToGo,
      RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, MobileTool.OpenCallback callback) {
    return ssoHelper.openUrlWithOptions(url, browser, link, showDialog, ssoActionToGo, ssoType, callback);
  }

  /**
   * Built in the constructor with this subscription; both openSsoLink and openLink delegate to it.
   */
  public final BrowserLauncher ssoHelper;

  /**
   * How long error messages of this screen stay up (a Toast length).
   */
  public final int errorContext = android.widget.Toast.LENGTH_LONG;

  public final boolean openLink(String url, boolean external, String msg) {
    return ssoHelper.openUrl(url, external, msg);
  }

  /** Opens the server's link of this type, or the fallback URL when the server has none. */
  public void openLink(LinkType linkType, String unsupportedUrl, LinksUtils.UnsupportedUrlHandler handler) {
    requestLink(linkType, unsupportedUrl, handler);
  }

  public void requestLink(final LinkType linkType, final String unsupportedUrl, final LinksUtils.UnsupportedUrlHandler handler) {
    // A cached entry is used at once, with no progress state: its URL opens when supported,
    // otherwise its message goes to onNotSupported.
    final LinkInfo linkServerInfo = LinksCache.findLinks(linkType, LinksCache.getInstance().getLinks());
    if (linkServerInfo != null) {
      if (linkServerInfo.isSupported()) {
        handler.openUrl(linkServerInfo.getUrl());
      } else {
        handler.onNotSupported(linkServerInfo.getMessage());
      }
    } else {
      // A cancelable FlaggedProgressState shows while the request runs, and its flag tells the
      // callbacks whether the user cancelled.
      final FlaggedProgressState pds = new FlaggedProgressState();
      pds.start2();
      Control.getInstance().sendMessage(LinksRequest.create(linkType), new LinksResponseHandler(
          new LinksCallback() {
            @Override
            public void onFailed(String errorCode) {
              // The flag is read before the clear; if the user cancelled, only the error is logged
              // and the fallback URL is not opened.
              boolean finished = pds.isFinished();
              clearStateSync(pds);
              logger().err(".requestLink Could not fetch link of type: " + linkType + ". Reason: " + errorCode);

              if (!finished) {
                handler.openUrl(unsupportedUrl);
              }
            }

            @Override
            public void onLinks(Map urls) {
              boolean finished = pds.isFinished();
              clearStateSync(pds);
              if (!finished) {
                // The type is looked up in the response map, not the cache; with no entry the
                // fallback URL opens and an error is logged.
                LinkInfo linkServerInfo2 = LinksCache.findLinks(linkType, urls);
                if (linkServerInfo2 != null) {
                  handler.openUrl(linkServerInfo2.getUrl());
                } else {
                  handler.openUrl(unsupportedUrl);
                  logger().err(".requestLink Could not fetch link of type: " + linkType + ". Got empty link in response");
                }
              }
            }
          }));
    }
  }

  public void showToastOnUiThread(final CharSequence message) {
    final Activity activity = activity();
    // Uses the activity bound at call time; with none bound the message is dropped.
    if (activity != null) {
      activity.runOnUiThread(() -> showToast(activity, message));
    }
  }
}
