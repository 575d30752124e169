package app.pairs;

import app.model.ColumnItem;
import app.values.PairTypes;

/**
 * Holds a primary and a secondary value. Both fields are final, and the constructor accepts null
 * for either.
 */
public final class ResultPair extends ColumnItem {
    public final PairTypes.PrimaryValue primary;
    public final PairTypes.SecondaryValue secondary;

    public ResultPair(PairTypes.PrimaryValue primary, PairTypes.SecondaryValue secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
    public PairTypes.SecondaryValue getSecondary() {
        return secondary;
    }
    public PairTypes.PrimaryValue getPrimary() {
        return primary;
    }
}
