/*
 * Loads a control Record for a contract id and passes it to a RecordListener once the record has
 * data. loadRecord wraps the callback in an OrderDraft built with the merged FlagSet, forces a
 * refresh and subscribes the wrapper to the record. The wrapper unsubscribes itself after
 * delivering. A Handler timer also unsubscribes it after two seconds, whether or not data arrived,
 * so the callback may never fire.
 */
package records;

import android.os.Handler;

import app.contracts.ContractOpener;
import app.impact.icons.FlagSet;

import records.OrderDraft;
import control.RecordListener;

import control.Control;
import control.ContractProvider;
import control.Record;

/**
 * Utils to load control Record asynchronously.
 */
public class RecordLoader {

    /**
     * Starts from the features that ContractOpener creates; the constructor then merges in the
     * caller's set.
     */
    public final FlagSet gateway = new FlagSet(ContractOpener.createFeatures());
    /**
     * Holds only the listener from the latest loadRecord call. handleRecord unsubscribes this
     * field; each loadRecord call unsubscribes its own listener.
     */
    public ContractProvider listener;

    public RecordLoader(FlagSet gateway) {
        this.gateway.merge(gateway);
    }

    public void requestRecord(String conid, RecordListener callback) {
        Record r = Control.getInstance().getRecordByConid(conid);
        loadRecord(r, callback);
    }

    /** The same, with the loaded record handed to a plain callback. */
    public void requestRecord(String conid, java.util.function.Consumer<Record> callback) {
        requestRecord(conid, new RecordListener() {
            @Override
            public void onRecordLoaded(Record record) {
                callback.accept(record);
            }
        });
    }

    public final void handleRecord(RecordListener callback, Record record) {
        // A record whose data is null is ignored, and the callback is not called.
        if (record.data() != null) {
            callback.onRecordLoaded(record);
            record.unsubscribe(listener);
        }
    }

    public final void loadRecord(final Record record, final RecordListener callback) {
        // new Handler() binds to the calling thread's Looper, so loadRecord must run on a thread
        // that has one; the two-second timeout runs on that thread as well.
        final Handler handler = new Handler();
        // A one-element array lets both anonymous classes reach the listener, which is created
        // after the timer is posted.
        final ContractProvider[] own = new ContractProvider[1];
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                record.unsubscribe(own[0]);
            }
        }, 2 * 1000);
        own[0] = new OrderDraft(new RecordListener() {
            @Override
            public void onRecordLoaded(Record record) {
                if (record.data() != null) {
                    callback.onRecordLoaded(record);
                    record.unsubscribe(own[0]);
                }
            }
        }, gateway);
        listener = own[0];
        record.setForceRefresh(true);
        record.subscribe(own[0]);
    }
}
