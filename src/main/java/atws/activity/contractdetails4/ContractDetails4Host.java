package atws.activity.contractdetails4;

import atws.activity.base.BaseFragmentHost;

import control.FixTagChangesSet;
import control.Record;

/**
 * By default updateRecordView does nothing; a host that doesn't override it ignores record
 * updates.
 */
public interface ContractDetails4Host extends BaseFragmentHost {
    default void updateRecordView(Record r, FixTagChangesSet changes) {
    }

    /** A record event for the host: its view shows the record. */
    default void onRecordEvent(Record r, FixTagChangesSet changes) {
        updateRecordView(r, changes);
    }
}
