package control;

public interface RecordListener {
    /**
     * By default forwards to onRecordChanged, which does nothing unless overridden.
     */
    default void onRecordEvent(Record record, FixTagChangesSet tagSet) {
        onRecordChanged(record);
    }

    default void onRecordChanged(Record record) {}

    /** The record changed (the name some listeners use); forwards to onRecordChanged. */
    default void onRecordUpdated(Record record) {
        onRecordChanged(record);
    }

    /** The record changed (the name the price wheels use); forwards to onRecordChanged. */
    default void onRecordUpdate(Record record) {
        onRecordChanged(record);
    }

    /** The record has its data (RecordLoader); forwards to onRecordChanged. */
    default void onRecordLoaded(Record record) {
        onRecordChanged(record);
    }
}
