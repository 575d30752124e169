package control;

public interface RecordListener {
    /**
     * By default forwards to onRecordChanged.
     */
    default void onRecordEvent(Record record, FixTagChangesSet tagSet) {
        onRecordChanged(record);
    }

    /**
     * The names listeners use for "the record changed" form one chain (onRecordChanged,
     * onRecordUpdated, onRecordUpdate, onRecordLoaded): each forwards to the next and the last does
     * nothing, so a listener overrides the one name it uses and gets every change through it.
     */
    default void onRecordChanged(Record record) {
        onRecordUpdated(record);
    }

    default void onRecordUpdated(Record record) {
        onRecordUpdate(record);
    }

    /** The name the price wheels use. */
    default void onRecordUpdate(Record record) {
        onRecordLoaded(record);
    }

    /** The name RecordLoader uses. */
    default void onRecordLoaded(Record record) {
        onRecordReceived(record);
    }

    /** The name the contract details sections use; the end of the chain. */
    default void onRecordReceived(Record record) {}

    /** A change handed over by a holder of the listener (not by the record); starts the chain. */
    default void updateFromRecord(Record record) {
        onRecordChanged(record);
    }
}
