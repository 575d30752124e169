package portfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import control.Record;

/**
 * The positions that the accounts of the user hold in a contract.
 */
public class PositionsInfo {
    private final List<PositionItem> positions;

    public PositionsInfo(List<PositionItem> positions) {
        this.positions = Collections.unmodifiableList(new ArrayList<>(positions));
    }

    public List<PositionItem> getPositions() {
        return positions;
    }

    public static boolean hasPositions(Record record) {
        PositionsInfo info = record != null ? record.getPositionsInfo() : null;
        return info != null && !info.positions.isEmpty();
    }
}
