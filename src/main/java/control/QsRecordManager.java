/*
 * Keeps snapshot-quote records with ids QS1, QS2 and onward, and tracks a listener and an
 * AlertStatusRules state for each record key. attachHandler stores both and subscribes the manager
 * to the record, and onRecordChanged then routes each change to that key's listener. Only keys
 * whose state is not IDLE add market requests in getAllRequests and are reset on every
 * setAllRecordsFlag pass. IDLE records are reset only when their changed flag is set.
 */
package control;

import app.contracts.ComboContract;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import mktdata.MarketRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshot Quotes
 */
public class QsRecordManager extends MarketDataRegistry implements ContractProvider {

    /**
     * Fields requested for every record; merged with SNAPSHOT_FIELDS into the set that
     * getContractInfo reports.
     */
    public static final FlagSet DEFAULT_FIELDS = new FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag1,
            MarketDataField.tag2,
            MarketDataField.tag0,
            MarketDataField.tag4,
            MarketDataField.tag6,
            MarketDataField.tag3,
            MarketDataField.tag5,
            MarketDataField.tag30,
            MarketDataField.tag7,
            MarketDataField.tag8,
            MarketDataField.tag41,
            MarketDataField.tag9,
            MarketDataField.tag42,
            MarketDataField.tag72,
            MarketDataField.tag249,
            MarketDataField.tag162,
            MarketDataField.tag619,
            MarketDataField.tag424,
            MarketDataField.tag426,
            MarketDataField.tag589,
            MarketDataField.tag181,
            MarketDataField.tag447,
            MarketDataField.tag135,
            MarketDataField.tag472,
            MarketDataField.tag476,
            MarketDataField.tag577,
            MarketDataField.tag688
    );

    public static final FlagSet SNAPSHOT_FIELDS = new FlagSet(
            MarketDataField.tag70,
            MarketDataField.tag69,
            MarketDataField.tag71,
            MarketDataField.tag73
    );

    public static final FlagSet COMBINED_FIELDS = new FlagSet(DEFAULT_FIELDS, SNAPSHOT_FIELDS);

    /**
     * Both maps are keyed by Record.getKey(). ConcurrentHashMap lets these loops iterate while
     * other threads put or remove entries, without a ConcurrentModificationException.
     */
    public final Map handlersByKey = new ConcurrentHashMap();
    /**
     * The detach branch of attachHandler removes only the handler, so a key keeps the last state
     * it was attached with.
     */
    public final Map statesByKey = new ConcurrentHashMap();
    /**
     * A static counter, so QS numbering continues across instances.
     */
    public static int nextQsId = 1;

    public QsRecordManager() {
    }

    /**
     * Matches the QS prefix that createRecord gives its ids.
     */
    public static boolean isQsRecord(Record record) {
        return record != null && record.getServerId().startsWith("QS");
    }

    @Override
    public FlagSet getContractInfo() {
        return COMBINED_FIELDS;
    }

    /**
     * A key that is not IDLE, including a key never attached whose state is null, has its record
     * reset on every call. An IDLE record is reset and its listener told only if its changed flag
     * was true. getAndSet clears that flag, so later passes skip the record until the flag is set
     * again.
     */
    @Override
    public void setAllRecordsFlag(boolean forRefresh) {
        for (Record record : recordsByKey.values()) {
            if (!AlertStatusRules.IDLE.equals(statesByKey.get(record.getKey()))) {
                record.resetState(forRefresh);
            } else {
                if (record.getChangedFlag().getAndSet(false)) {
                    record.resetState(forRefresh);
                    onRecordChanged(record);
                }
            }
        }
    }

    @Override
    public List getAllRequests() {
        List result = new ArrayList();
        for (Iterator iterator = statesByKey.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!AlertStatusRules.IDLE.equals(entry.getValue())) {
                Record record = recordsByKey.get(entry.getKey());
                if (record != null) {
                    MarketRequest request = record.getMarketRequest();
                    if (request != null) {
                        result.add(request);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Record createRecord(ComboContract contract) {
        String qsId = "QS" + (nextQsId++);
        Record record = new Record(contract, qsId);
        record.setSnapshotRequested(true);
        return record;
    }

    public Record createRecordForSymbol(String symbol) {
        return getOrCreateRecord(new ComboContract(symbol), null, null);
    }

    /**
     * A non-null handler and status are stored under the record key, then the changed flag is
     * flipped from false to true. Only a winning flip subscribes the manager and returns true; if
     * the flag was already true it returns false without subscribing. A null handler or status
     * detaches instead: it unsubscribes, drops the handler and returns true.
     */
    public boolean attachHandler(Record record, RecordListener handler, AlertStatusRules alertStatus) {
        boolean result = true;
        if (handler != null && alertStatus != null) {
            String recordKey = record.getKey();
            statesByKey.put(recordKey, alertStatus);
            handlersByKey.put(recordKey, handler);
            result = record.getChangedFlag().compareAndSet(false, true);
            if (result) {
                record.subscribe(this, true);
                // Sets the flag back to true only if it became false during subscribe; otherwise
                // nothing changes.
                record.getChangedFlag().compareAndSet(false, true);
            }
        } else {
            record.unsubscribe(this, true);
            handlersByKey.remove(record.getKey());
        }
        return result;
    }

    /**
     * Replaces the key's listener without touching its state or subscription, then delivers the
     * current record to it at once.
     */
    public void bindHandler(Record record, RecordListener handler) {
        handlersByKey.put(record.getKey(), handler);
        onRecordChanged(record);
    }

    @Override
    public void onRecordChanged(Record record) {
        RecordListener handler = (RecordListener) handlersByKey.get(record.getKey());
        if (handler != null) {
            handler.onRecordChanged(record);
        }
    }

}
