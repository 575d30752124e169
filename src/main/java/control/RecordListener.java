package control;

public interface RecordListener {
    /**
     * By default forwards to onRecordChanged, which does nothing unless overridden.
     */
    default void onRecordEvent(Record record, FixTagChangesSet tagSet) {
        onRecordChanged(record);
    }

    default void onRecordChanged(Record record) {}
}
