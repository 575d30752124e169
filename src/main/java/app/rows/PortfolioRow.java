package app.rows;

import java.util.List;

import portfolio.Position;
import portfolio.PositionData;

/**
 * The row of a portfolio table for one position. A top-level row is made from the position; the
 * rows of its child positions are made from holders of those positions and may list children of
 * their own.
 */
public abstract class PortfolioRow extends PositionRow {

    public PortfolioRow(RowCallback callback, Position position) {
        super(callback, position);
    }

    public PortfolioRow(RowCallback callback, PositionData holder) {
        super(callback, holder);
    }

    /** The presenter the row was made by; portfolio tables make their rows through one. */
    public RowPresenter getRowModel() {
        return (RowPresenter) getCallback();
    }

    /** A row made for a child position of a portfolio position. */
    public boolean isPortfolioBased() {
        return isChildRow();
    }

    /** The child rows, made again when the child positions changed. */
    public List buildRows() {
        return getChildren();
    }
}
