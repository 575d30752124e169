/*
 * Read-only view of a window of rows: maps a position to a row and reports the window's bounds and
 * scroll state.
 */
package app.grid;

import java.util.List;

public interface RowSource {

    int rowAt(int pos);

    int getFirstIndex();

    int getLastIndex();

    List<Integer> getItems();

    int getScrollOffset();

    int getVisibleCount();
}
