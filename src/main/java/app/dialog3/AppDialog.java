package app.dialog3;

import app.http2.CqeResult;

import app.resources.ViewIds;

import app.nav.AppFacade;

import android.app.Activity;
import android.view.View;

import atws.shared.app.BaseAlertDialog;
import atws.shared.persistent.PersistentStorage;

/**
 * Base dialog which runs its action instead of showing when it is ready.
 */
public abstract class AppDialog extends BaseAlertDialog implements ActionHandler {

  public final Activity activity;
  public final int dialogId;
  public View progressView;
  public MessageBodyViewHolder progressHelper;

  public AppDialog(Activity activity, int dialogId) {
    super(activity);
    this.activity = activity;
    this.dialogId = dialogId;
  }

  public Activity activity() {
    return activity;
  }
  
  /**
   * Returns the persistent store that holds acknowledgement state.
   */
  public static PersistentStorage isDebugLogging() {
    return AppFacade.getPersistentStore();
  }

  public void scheduleRefresh() {
    // Needs showPendingIfReady first; until then progressHelper is null.
    progressHelper.stopLoading();
  }

  public void showPendingIfReady() {
    progressView = findViewById(ViewIds.progress_container);
    progressView.setVisibility(View.VISIBLE);
    progressHelper = new MessageBodyViewHolder(getContentView());
    progressHelper.bind(null);
  }

  /**
   * Returns true only when it asked the activity to show the dialog. A ready dialog runs its
   * action instead and returns false.
   */
  public boolean showIfNeeded() {
    if (isReady()) {
      if (getAction() != null) {
        getAction().run();
      }

      return false;
    } else {
      this.activity.showDialog(dialogId);
      return true;
    }
  }

  /**
   * The activity that owns the dialog is finishing or gone: the dialog can no longer show.
   */
  public boolean isActivityDestroyed() {
    return activity.isFinishing() || activity.isDestroyed();
  }

  public void setProgressListener(CqeResult result) {
    progressHelper.bind(result);
  }

  /** Shows the CQE explanation that arrived for the dialog's message. */
  public void showCqeResponse(CqeResult result) {
    progressHelper.bind(result);
  }

  /** The CQE request failed: the loading dots stop and no explanation is shown. */
  public void showCqeError() {
    progressHelper.stopLoading();
  }

  @Override
  public void show() {
    // Does nothing on a destroyed activity. A ready dialog runs its action in place of being
    // shown.
    if (isActivityDestroyed()) {
      return;
    }

    if (isReady()) {
      if (getAction() != null) {
        getAction().run();
      }
    } else {
      super.show();
    }
  }

}
