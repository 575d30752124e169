/*
 * Table row for the option exercise list. A row built from a Position is a group row that expands
 * into one child row per child position; a row built from PositionData is one of those children,
 * marked portfolio based. Only rows whose position has children are enabled.
 */
package atws.activity.exercise;

import app.rows.RowCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.partition.portfolio.PortfolioRowHolder;

import app.rows.PortfolioRow;

import portfolio.Position;
import portfolio.PositionData;

public class OptionExerciseListRow extends PortfolioRow {
    public final boolean portfolioBased;
    public List rows;

    public OptionExerciseListRow(RowCallback callback, Position item) {
        super(callback, item);
        // Group rows build their children at once in the constructor; child rows never call
        // buildRows themselves.
        portfolioBased = false;
        buildRows();
    }

    public OptionExerciseListRow(RowCallback callback, PositionData positionData) {
        super(callback, positionData);
        portfolioBased = true;
    }

    @Override
    public boolean isPortfolioBased() {
        return portfolioBased;
    }

    @Override
    public boolean isEnabled() {
        return getPortfolioItem() != null && !getPortfolioItem().getChildPositions().isEmpty();
    }

    @Override
    public List buildRows() {
        if (rows == null) {
            rows = new ArrayList();
        }

        Position item = getHolder().getPosition();
        if(PortfolioRowHolder.isSecureDisplay() && item!=null) {
            // Children are rebuilt only when secure display is on and the count differs, so an
            // unchanged count keeps the existing child row objects.
            if(rows.size()!=item.getChildPositions().size() ) {
                rows.clear();
                for (Position o : (Collection<Position>) item.getChildPositions().values()) {
                    PositionData positionData = new PositionData();
                    positionData.setPosition(o);
                    OptionExerciseListRow expContractPositionRow = new OptionExerciseListRow(getCallback(), positionData);
                    rows.add(expContractPositionRow);
                }
            }
        } else {
            // Without secure display or a position the list is emptied, so the row has no
            // children.
            rows.clear();
        }

        return rows;
    }

    /** A placeholder row: it holds no position. */
    public boolean isEmptyRow() {
        return getPortfolioItem() == null;
    }

    public boolean hasSectionType() {
        return getSectionType() != null;
    }

    public OptionExerciseListSectionRowType getSectionType() {
        return OptionExerciseListSectionRowType.get(getHolder().getType());
    }

    @Override
    public String toString() {
        return "OptionExerciseListRow[position=" + getHolder() + "]";
    }
}
