package app.subscription;

import control.Record;

/**
 * A record listener given as a lambda: the one method to write is onRecordChanged, which every
 * change of the record reaches.
 */
@FunctionalInterface
public interface RecordListener extends control.RecordListener {
    @Override
    void onRecordChanged(Record record);
}
