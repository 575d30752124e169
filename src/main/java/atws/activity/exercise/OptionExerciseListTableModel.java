/*
 * Table model for the option exercise list. It creates OptionExerciseListRow rows for positions
 * and uses an OptionExerciseFilterBuilder as its data, passing through the portfolio type, sorting
 * and viewport settings.
 */
package atws.activity.exercise;

import app.rows.PortfolioRow;

import atws.activity.portfolio.PortfolioModelBase;

import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;

import portfolio.Position;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

public class OptionExerciseListTableModel extends PortfolioModelBase {
    public OptionExerciseListTableModel(OptionExerciseListAdapter adapter, ZalbeVioType portfolioType, PortfolioSorting portfolioSorting, boolean shouldFlattenPositions, int viewportHeight, int viewportPosition, Integer positionViewPortHeight, Integer positionPendingScrollTop) {
        super(adapter);
        setData(new OptionExerciseFilterBuilder(this, portfolioType, portfolioSorting, shouldFlattenPositions, viewportHeight, viewportPosition, positionViewPortHeight, positionPendingScrollTop));
    }

    public static RowLayout getDefaultColumns() {
        return LayoutManager.getOptionExpirationLayout();
    }

    @Override
    public String getTag() {
        return "OptionExerciseListTableModel";
    }

    @Override
    public boolean matchesFilter(PortfolioSorting positionFilter, boolean subAccountSelected, boolean showNoChange, boolean sortByPercent) {
        // Rejects every combination of sorting and display flags, whatever is passed.
        return false;
    }

    @Override
    public PortfolioRow createRow(Position item) {
        return new OptionExerciseListRow(this, item);
    }

    public void applyFilter(String filterText) {
        // Filter text is used as the scroll symbol of the filter builder rather than as a row
        // filter.
        getData().setScrollSymbol(filterText);
    }
}
