package atws.shared.activity.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import control.Control;
import control.Record;

/**
 * The subscription of an activity whose screens register the records they work on: the records
 * get their updates while the activity's subscription is subscribed.
 */
public abstract class ActivitySubscription extends BaseSubscription {

    private final Map<String, Record> m_records = new ConcurrentHashMap<>();

    public ActivitySubscription(SubscriptionKey key) {
        super(key);
    }

    /** Keeps the record under its id (a record registered again replaces the earlier one). */
    public void registerRecord(String id, Record record) {
        Record previous = m_records.put(id, record);
        if (isActive()) {
            if (previous != null && !previous.getKey().equals(record.getKey())) {
                Control.getInstance().unregisterRecordKey(previous.getKey());
            }
            Control.getInstance().registerRecordKey(record.getKey());
        }
    }

    @Override
    public void subscribeRecords() {
        for (Record record : m_records.values()) {
            Control.getInstance().registerRecordKey(record.getKey());
        }
    }

    @Override
    public void unsubscribeRecords() {
        for (Record record : m_records.values()) {
            Control.getInstance().unregisterRecordKey(record.getKey());
        }
    }
}
