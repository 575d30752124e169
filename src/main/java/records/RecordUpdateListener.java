package records;

import control.Record;

/**
 * Told when the contract record of a screen changes.
 */
public interface RecordUpdateListener {
    void onRecordUpdate(Record record);
}
