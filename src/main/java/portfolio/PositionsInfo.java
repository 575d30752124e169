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

    /** The position held in the selected account, else the first one; null when there is none. */
    public PositionItem positionRow() {
        account.Account selected = control.Control.getInstance().getSelectedAccount();
        for (PositionItem position : positions) {
            if (selected != null && app.logging.StringUtils.areEqual(selected.getAccountId(), position.getAccount())) {
                return position;
            }
        }
        return positions.isEmpty() ? null : positions.get(0);
    }

    public static boolean hasPositions(Record record) {
        PositionsInfo info = record != null ? record.getPositionsInfo() : null;
        return info != null && !info.positions.isEmpty();
    }
}
