/*
 * Reports grid cell width, height and padding, and can be told to invalidate.
 */
package app.grid;

public interface CellMetrics {

    void invalidate();

    int getCellWidth();

    int getCellHeight();

    int getCellPadding();
}
