/*
 * A ColumnItem that pairs a CarbonOffsetsService Transaction with a CarbonLibrary. Both references
 * are final and set once in the constructor, and the class exposes them only through getters.
 */
package app.pairs;

import app.model.ColumnItem;
import carbon.offsets.CarbonOffsetsService;

public final class ResultPair extends ColumnItem {
    public final CarbonOffsetsService.Transaction primary;
    public final CarbonOffsetsService.CarbonLibrary secondary;

    public ResultPair(CarbonOffsetsService.Transaction primary, CarbonOffsetsService.CarbonLibrary secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
    public CarbonOffsetsService.CarbonLibrary getSecondary() {
        return secondary;
    }
    public CarbonOffsetsService.Transaction getPrimary() {
        return primary;
    }
}
