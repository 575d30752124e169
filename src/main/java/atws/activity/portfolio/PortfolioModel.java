/*
 * Table model for portfolio positions that hands row data, sorting, viewport and scrolling to a
 * ZalbeVioLogic created in the constructor and reached through getData(). A sort change is saved
 * to ConfigStorage and applied only after the data logic reports that data is loaded. Rows are
 * PortfolioRow objects. A row built from a Position is a top-level row and fills its child rows
 * from the position's child positions. A row built from PositionData is marked as a child row.
 */
package atws.activity.portfolio;

import resources.StringResources;

import atws.app.R;
import atws.shared.ui.table.IndexedItem;

import app.partition.portfolio.PortfolioRowHolder;
import app.rows.RowPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import payloads.PositionPayload;

import app.portfolio.base.ZalbeVioLogic;

import portfolio.Position;
import portfolio.PositionData;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

import atws.shared.persistent.ConfigStorage;

/**
 * Table model for positions. Row data, sorting and options live in the ZalbeVioLogic that is set
 * in the constructor.
 */
public class PortfolioModel extends PortfolioModelBase {

    /**
     * setData runs in the constructor, so getData() is never null for calls made on a constructed
     * model. Every sorting, viewport and row-count option goes straight into the data logic, with
     * this model as its owner.
     */
    public PortfolioModel(PortfolioTable portfolioTable, ZalbeVioType zalbeVioType, PortfolioSorting portfolioSorting, boolean ascending, boolean absolute, int viewportHeight, final int viewportPosition, Integer maxRows, Integer minRows) {
        super(portfolioTable);
        setData( new ZalbeVioLogic(this, zalbeVioType, portfolioSorting, ascending, absolute, viewportHeight, viewportPosition, maxRows, minRows));
    }

    @Override
    public String getTag() {
        return "PortfolioTableModel";
    }

    @Override
    public String getEmptyMessage() {
        // When the portfolio widget is shown, the empty message is the empty string. Otherwise it
        // is the resource text.
        return PortfolioPages.showPortfolioWidget() ? "" : StringResources.getString(R.string.NOTHING_TO_DISPLAY_IN_PORTFOLIO);
    }

    @Override
    public app.rows.PortfolioRow createRow(Position position) {
        return new PortfolioRow(this, position);
    }

    @Override
    public boolean matchesFilter(PortfolioSorting sortingType, boolean ascending, boolean absolute, boolean forceReload) {
        if (getData().isDataLoaded()) {
            ConfigStorage.instance.saveSorting(sortingType, ascending, absolute);
            getData().updateOptions(sortingType, ascending, absolute, forceReload);
            return true;
        }
        getLogger().debug(".sortingTypeChanged ignored - snapshot not yet received");
        return false;
    }

    /**
     * The text is passed on as the scroll symbol. This method does not filter rows itself.
     */
    public void setFilterText(String str) {
        getData().setScrollSymbol(str);
    }

    public void setPortfolioType(ZalbeVioType zalbeVioType) {
        getData().setPortfolioType(zalbeVioType);
    }

    /**
     * The field string is handed to scrollTo, so this moves the list rather than changing the
     * sort.
     */
    public void setSortField(String str) {
        getData().scrollTo(str);
    }

    public static class PortfolioRow extends app.rows.PortfolioRow implements IndexedItem {
        /**
         * Created on the first getChildren call and then reused, so callers get the same list
         * instance each time.
         */
        public List children;
        public final boolean isChildRow;

        /**
         * Top-level row. Calling getChildren here builds the child rows as soon as the row exists.
         */
        public PortfolioRow(RowPresenter rowModel, Position position) {
            super(rowModel, position);
            this.isChildRow = false;
            getChildren();
        }

        /**
         * Child-row constructor. It does not build children at construction.
         */
        public PortfolioRow(RowPresenter rowModel, PositionData positionData) {
            super(rowModel, positionData);
            this.isChildRow = true;
        }

        @Override
        public boolean isChildRow() {
            return this.isChildRow;
        }

        @Override
        public int getSortKey() {
            // Rows order by the position's own sort index.
            return getPortfolioItem().getSortIndex();
        }

        @Override
        public List getChildren() {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            Position position = getHolder().getPosition();
            if (PortfolioRowHolder.isSecureDisplay() && position != null) {
                // Rebuild the child rows only when the number of child positions changed
                if (this.children.size() != position.getChildPositions().size()) {
                    this.children.clear();
                    for (Position childPosition : (Collection<Position>) position.getChildPositions().values()) {
                        // Each child position is wrapped in a fresh PositionData, so the row goes
                        // through the child-row constructor and reports isChildRow true.
                        PositionData newImData = new PositionData();
                        newImData.setPosition(childPosition);

                        this.children.add(new PortfolioRow(getRowModel(), newImData));
                    }
                }
            } else {
                this.children.clear();
            }
            return this.children;
        }

        @Override
        public PositionPayload getPayload2() {
            Position portfolioItem = getPortfolioItem();
            // A payload is made only for positions with a conid; otherwise null.
            return portfolioItem.isConidEmpty() ? null : new PositionPayload(portfolioItem);
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getHolder() + "]";
        }
    }
}
