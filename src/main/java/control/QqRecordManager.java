/*
 * Creates records flagged for a snapshot and named QQ1, QQ2 and onward, from one static counter
 * shared by all instances.
 */
package control;

import app.contracts.ComboContract;

public class QqRecordManager extends MarketDataRegistry {

    public static int qqCounter = 1;

    @Override
    public Record createRecord(ComboContract contract) {
        Record r = new Record(contract, nextQqId());
        r.setSnapshotRequested(true);
        return r;
    }

    public final String nextQqId() {
        return "QQ" + (qqCounter++);
    }
}
