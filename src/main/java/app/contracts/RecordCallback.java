/*
 * Carries the whole context of one ContractOpener.waitForRecord call, captured at construction,
 * and replays it on each record change. onRecordChanged passes every field, plus the changed
 * record, to ContractOpener.dispatchRecordUpdate, which calls handleRecordUpdate on the stored
 * opener. record is the record subscribed to, and runnable is the timeout posted on handler.
 * activityRef is the weak handle handleRecordUpdate checks before acting.
 */
package app.contracts;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.StateBoundSubscription.ProgressState;

import control.Record;

import java.lang.ref.WeakReference;

import app.quote.QuotePersistentItem;

import control.RecordListener;

public final class RecordCallback implements RecordListener {
    public final ContractOpener opener;
    public final WeakReference<FragmentActivity> activityRef;
    public final Record record;
    public final ProgressState callback;
    public final FragmentActivity activity;
    public final Handler handler;
    public final Runnable runnable;
    public final Runnable timeoutTask;
    public final QuotePersistentItem.Builder request;
    public final Runnable onDone;
    public final boolean openDirectly;
    public final boolean showSupported;

    public RecordCallback(ContractOpener opener, WeakReference<FragmentActivity> activityRef, Record record,
                          ProgressState callback, FragmentActivity activity, Handler handler, Runnable runnable,
                          Runnable timeoutTask, QuotePersistentItem.Builder request, Runnable onDone,
                          boolean openDirectly, boolean showSupported) {
        this.opener = opener;
        this.activityRef = activityRef;
        this.record = record;
        this.callback = callback;
        this.activity = activity;
        this.handler = handler;
        this.runnable = runnable;
        this.timeoutTask = timeoutTask;
        this.request = request;
        this.onDone = onDone;
        this.openDirectly = openDirectly;
        this.showSupported = showSupported;
    }

    /**
     * Each call repeats the checks in handleRecordUpdate, so changes that arrive before the record
     * is ready leave the wait running.
     */
    @Override
    public final void onRecordChanged(Record newRecord) {
        ContractOpener.dispatchRecordUpdate(opener, activityRef, record, callback, activity, handler, runnable,
                timeoutTask, request, onDone, openDirectly, showSupported, newRecord);
    }
}
