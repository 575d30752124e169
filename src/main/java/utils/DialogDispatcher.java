package utils;

import android.app.Activity;

import app.dialogs.DialogItem;
import app.dialogs.DialogsQueue;
import app.nav.AppFacade;
import atws.activity.base.BaseActivity;
import atws.shared.app.BaseTwsPlatform;
import atws.ui.dialog.GenericAlertDialogFragment;

/**
 * Queues a dialog for the screen in front that takes queued dialogs, and shows them there, highest
 * priority first.
 */
public abstract class DialogDispatcher {

    /**
     * Returns false when the queue already holds a dialog of the same priority.
     */
    public static boolean dispatch(DialogItem item) {
        boolean added = DialogsQueue.getInstance().enqueue(item);
        if (!added) {
            CommonUtils2.logWarning("DialogDispatcher: a dialog of priority " + item.getPriority() + " is already queued");
        }
        BaseTwsPlatform.runOnUiThread(() -> showQueued(AppFacade.getTopActivity()));
        return added;
    }

    /**
     * Shows the queued dialogs (with their buttons' texts and actions) on the screen while it is in
     * front and takes them: the screen that picks up the parked notices when it gets the focus
     * (BaseActivity.shouldRefocus, the main screen). Otherwise they wait for its focus check.
     */
    public static void showQueued(Activity screen) {
        DialogItem item;
        while (screen instanceof BaseActivity && ((BaseActivity) screen).shouldRefocus() && screen.hasWindowFocus() && !screen.isFinishing()
                && (item = DialogsQueue.getInstance().poll()) != null) {
            if (item instanceof DialogItem.Builder) {
                GenericAlertDialogFragment.create((DialogItem.Builder) item).show(((BaseActivity) screen).getSupportFragmentManager(), "dialog" + item.getDialogId());
            }
        }
    }
}
