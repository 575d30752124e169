package app.rows;

import portfolio.Position;

/**
 * Creates rows for portfolio positions.
 */
public interface RowFactory extends RowHost {
    /**
     * Builds the row shown for the given portfolio position.
     */
    PortfolioRow createRow(Position iPortfolioItem);
}
