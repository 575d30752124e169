package records;

import app.impact.icons.FlagSet;
import control.PortfolioProvider;
import control.Record;
import portfolio.PartitionFlags;

/**
 * A part of a screen that shows data of a contract record: it names the market-data fields and the
 * portfolio fields it needs, and is told when the record changes. Each question runs through its
 * alternatives in turn, so an implementation answers the one it knows.
 */
public interface RecordSnapshot extends PortfolioProvider {

    @Override
    default PartitionFlags getPortfolio() {
        return getPartitionFlags();
    }

    default PartitionFlags getPartitionFlags() {
        return getFilter();
    }

    default PartitionFlags getFilter() {
        return getMode();
    }

    /** No portfolio fields unless an implementation names some. */
    default PartitionFlags getMode() {
        return new PartitionFlags();
    }

    @Override
    default FlagSet getContractInfo() {
        return getFields();
    }

    default FlagSet getFields() {
        return getFieldFlags();
    }

    default FlagSet getFieldFlags() {
        return getFieldSet();
    }

    default FlagSet getFieldSet() {
        return createCallbacks();
    }

    /** No market-data fields unless an implementation names some. */
    default FlagSet createCallbacks() {
        return FlagSet.EMPTY;
    }

    default void onRecordUpdate(Record record) {
        onRecordChanged(record);
    }
}
