/*
 * Abstract base that gives empty bodies to both callbacks PortfolioListener requires and restates
 * most of its defaults, so subclasses override only the events they need. onPositionRemoved is not
 * restated and keeps the interface default, which is also empty.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

public abstract class PortfolioListenerAdapter implements PortfolioListener {
    @Override
    public void onVisibilityChanged(ZalbeVio portfolio, boolean viewVisible) {}

    @Override
    public void onPartitionChanged(ZalbeVio portfolio, Partition partition) {}

    @Override
    public void onPortfolio(ZalbeVio portfolio, Position[] positions, int startRow, boolean reset) {}

    @Override
    public void onPortfolioCollapsed(ZalbeVio portfolio, Partition firstChild) {}

    @Override
    public void onPositionsChanged(ZalbeVio portfolio, PortfolioSelection selection) {}

    @Override
    public void onPortfolioSort(ZalbeVio portfolio) {}

    @Override
    public void onPositionAdded(ZalbeVio portfolio, Position position, int viewportPos) {}

    @Override
    public void onPositionChanged(ZalbeVio portfolio, Position position, int viewportPos) {}

    @Override
    public void symbolSearch(ZalbeVio zalbevio, Integer conid) {}

    /**
     * Failures are ignored here, uri and reset flag alike, unless a subclass overrides this.
     */
    @Override
    public void fail(String uri, boolean resetView) {}

    @Override
    public void fullSynch() {}

    @Override
    public void forceViewportMove(boolean pinToBottom) {}
}
