package records;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.impact.icons.FlagSet;
import control.FixTagChangesSet;
import control.Record;
import control.RecordListener;

/**
 * A subscription to a contract record on behalf of others: it asks for the market-data fields given,
 * keeps the record it was told last, and passes each change of it on to its listener and to the
 * parts of a screen attached to it.
 */
public class OrderDraft implements RecordSnapshot {
    private final FlagSet fields;
    private volatile RecordListener listener;
    private volatile Record record;
    private final List<RecordSnapshot> attached = new CopyOnWriteArrayList<>();

    public OrderDraft() {
        this(null, null);
    }

    public OrderDraft(RecordListener listener, FlagSet fields) {
        this.listener = listener;
        this.fields = fields != null ? fields : FlagSet.EMPTY;
    }

    @Override
    public FlagSet getContractInfo() {
        return fields;
    }

    public Record getRecord() {
        return record;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void addListener(RecordListener listener) {
        setListener(listener);
    }

    public void setSource(RecordListener source) {
        setListener(source);
    }

    public void setProvider(RecordListener provider) {
        setListener(provider);
    }

    public void setRecordListener(RecordListener recordListener) {
        setListener(recordListener);
    }

    public void setCallback(RecordListener callback) {
        setListener(callback);
    }

    public void setActivity(RecordListener activity) {
        setListener(activity);
    }

    /** Takes the record and tells the listener and the attached parts. */
    public void setRecord(Record record) {
        onRecordChanged(record);
    }

    public void recordChanged(Record record) {
        onRecordChanged(record);
    }

    public void update(Record record) {
        onRecordChanged(record);
    }

    /** Follows the changes of the record from now on. */
    public void attachRecord(Record record) {
        this.record = record;
        if (record != null) {
            record.subscribe(this);
        }
    }

    public void attach(RecordSnapshot part) {
        if (part != null && !attached.contains(part)) {
            attached.add(part);
        }
    }

    public void setSnapshot(RecordSnapshot snapshot) {
        attached.clear();
        attach(snapshot);
    }

    @Override
    public void onRecordEvent(Record record, FixTagChangesSet changes) {
        this.record = record;
        RecordListener l = listener;
        if (l != null) {
            l.onRecordEvent(record, changes);
        }
        for (RecordSnapshot part : attached) {
            part.onRecordUpdate(record);
        }
    }

    @Override
    public void onRecordChanged(Record record) {
        this.record = record;
        RecordListener l = listener;
        if (l != null) {
            l.onRecordChanged(record);
        }
        for (RecordSnapshot part : attached) {
            part.onRecordUpdate(record);
        }
    }
}
