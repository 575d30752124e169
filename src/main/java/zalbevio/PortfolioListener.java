/*
 * Callback interface for portfolio events. Implementors must handle visibility and partition
 * changes; the other callbacks, covering full row loads, collapse, selection, sorting,
 * per-position add, change and removal at a viewport position, symbol search, failures, full sync
 * and forced viewport moves, default to empty bodies.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

public interface PortfolioListener {
    void onVisibilityChanged(ZalbeVio portfolio, boolean viewVisible);

    void onPartitionChanged(ZalbeVio partfolio, Partition partition);

    default void onPortfolio(ZalbeVio portfolio, Position[] positions, int startRow, boolean reset) {}

    default void onPortfolioCollapsed(ZalbeVio portfolio, Partition firstChild) {}

    default void onPositionsChanged(ZalbeVio portfolio, PortfolioSelection selection) {}

    default void onPortfolioSort(ZalbeVio portfolio) {}

    default void onPositionAdded(ZalbeVio portfolio, Position position, int viewportPos) {}

    default void onPositionChanged(ZalbeVio portfolio, Position position, int viewportPos) {}
    default void symbolSearch(ZalbeVio zalbevio, Integer conid) {}
    default void onPositionRemoved(ZalbeVio portfolio, int viewportPos) {}
    default void fail(String uri, boolean resetView) {}
    default void fullSynch() {}
    default void forceViewportMove(boolean pinToBottom) {}
}
