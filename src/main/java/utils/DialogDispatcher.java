package utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.DialogItem;
import app.dialogs.DialogsQueue;
import atws.app.TwsApp;

/**
 * Queues a dialog for whichever screen shows queued dialogs, and tells the screens one arrived.
 */
public abstract class DialogDispatcher {

    /**
     * Returns false when the queue already holds a dialog of the same priority.
     */
    public static boolean dispatch(DialogItem item) {
        boolean added = DialogsQueue.getInstance().enqueue(item);
        TwsApp app = TwsApp.getInstance();
        if (added && app != null) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DialogsQueue.dialogAddedAction));
        } else if (!added) {
            CommonUtils2.logWarning("DialogDispatcher: a dialog of priority " + item.getPriority() + " is already queued");
        }
        return added;
    }
}
