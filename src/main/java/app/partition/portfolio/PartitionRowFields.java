/*
 * Exposes display fields of a partition's summary data as FieldAccessor objects. Each accessor
 * reads the current summary on every getValue call, so replacing the summary through setPartition
 * or update changes what every accessor returns without rebuilding them. Three annotate entries
 * are read from the summary's field map by short keys. Each accessor carries an enabled flag that
 * also decides whether its value is shown in colour.
 */
package app.partition.portfolio;

import account.AccountAnnotateData;

import portfolio.AccountSummaryData;
import portfolio.Partition;

public class PartitionRowFields {

    /**
     * Holds the summary data taken from the Partition, not the Partition itself.
     */
    public AccountSummaryData partition;

    public PartitionRowFields(Partition partition) {
        // The accessor fields are initialised before this body runs, which is harmless: they only
        // capture this object and read partition when getValue is called.
        setPartition(partition);
    }

    public AccountAnnotateData getEarnings() {
        // Looks up the field map under the key "el"; the next two getters do the same with "foh"
        // and "nl".
        return partition.getFieldMap().get("el");
    }

    public AccountAnnotateData getFohAccount() {
        return partition.getFieldMap().get("foh");
    }

    public AccountAnnotateData getNetLiquidity() {
        return partition.getFieldMap().get("nl");
    }

    /**
     * Created disabled, so it is not coloured. Of the ten accessors, only realized and summary are
     * created enabled.
     */
    public final FieldAccessor totalValue = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getTotalValue();
        }
    };
    public final FieldAccessor unrealized = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getUnrealizedPnl();
        }
    };
    /**
     * One of the two accessors created enabled, so its value is coloured.
     */
    public final FieldAccessor realized = new FieldAccessor(true) {
        @Override
        public String getValue() {
            return partition.getRealizedPnl();
        }
    };
    public final FieldAccessor symbolField = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getSymbolValue();
        }
    };
    public final FieldAccessor currency = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getCurrencyCode();
        }
    };
    public final FieldAccessor type = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getTypeName();
        }
    };
    public final FieldAccessor description = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getDescription();
        }
    };
    public final FieldAccessor accountLabel = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getAccountLabel();
        }
    };
    /**
     * The other accessor created enabled.
     */
    public final FieldAccessor summary = new FieldAccessor(true) {
        @Override
        public String getValue() {
            return partition.getSummary();
        }
    };
    public final FieldAccessor marketValue = new FieldAccessor(false) {
        @Override
        public String getValue() {
            return partition.getMarketValue();
        }
    };

    public FieldAccessor getSymbolField() {
        return symbolField;
    }

    public FieldAccessor getTotalValueField() {
        return totalValue;
    }

    public FieldAccessor getMarketValueField() {
        return marketValue;
    }

    public FieldAccessor getCurrencyField() {
        return currency;
    }

    public FieldAccessor getDescriptionField() {
        return description;
    }

    public FieldAccessor getRealizedField() {
        return realized;
    }

    public FieldAccessor getUnrealizedField() {
        return unrealized;
    }

    public FieldAccessor getTypeField() {
        return type;
    }

    public FieldAccessor getSummaryField() {
        return summary;
    }

    /** The fields follow the updated partition. */
    public void update(Partition partition) {
        setPartition(partition);
    }

    public void setPartition(Partition partition) {
        // The partition must not be null; only its summary data is kept.
        this.partition = partition.getSummaryData();
    }

    public FieldAccessor getAccountField() {
        return accountLabel;
    }

    /**
     * Wraps one field with an enabled flag. The flag is public and mutable, and hasColor follows
     * any later change to it.
     */
    public static abstract class FieldAccessor {
        public boolean enabled;

        public FieldAccessor(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** Fields started enabled show their value in the sign colour. */
        public boolean hasColor() {
            return enabled;
        }

        public abstract String getValue();
    }
}
