package atws.shared.activity.alrafen;

import app.fenvenia.IntentHost;

import atws.shared.activity.base.StateBoundSubscription;

/**
 * Gives the book trader its dialogs, activity state and fragment. getIntentHost may return null, so
 * callers check it.
 */
public interface AlraFenHost {
    StateBoundSubscription.MessageDialogState getToolbar();
    StateBoundSubscription getBaseActivity();
    StateBoundSubscription.WindowFlagProgressState getMenu();
    AlraFenCancelController.CancelOrdersDialog getCancelDialog();

    Runnable getNoOp();
    AlraFenTableModel getTableModel();

    IntentHost getIntentHost();

    long getSnapshotTime();
    void setTimestamp(long timestamp);
}
