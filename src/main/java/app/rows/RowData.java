package app.rows;

/**
 * The data an expanded row is shown for, as far as the subscription manager reads it: the symbol
 * of its contract.
 */
public interface RowData {

    String getSymbol();
}
