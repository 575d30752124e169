/*
 * Builds the option-exercise table on top of PortfolioTableBase. The constructor picks the row and
 * header layouts by app type and links the subscription with the OptionExerciseListTableModel.
 * Each row is mapped to a view type, so section rows get their own layout and a single
 * SectionRowViewHolder cell. The inner RowExpander builds quote-detail holders for expanded rows,
 * opens row details when a row is bound, refreshes the footer when data changes, and passes the
 * expanded row key to the table model as its filter.
 */
package atws.activity.exercise;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioTableBase;
import atws.app.R;
import atws.shared.activity.base.SubscriptionOwner;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.QuoteDetailRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.ViewHost;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

import app.model.ColumnItem;

import resources.StringResources;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

public class OptionExerciseListAdapter extends PortfolioTableBase {

    public OptionExerciseListAdapter(ViewHost viewHost, BasePortfolioFragmentSubscription subscription, OptionExerciseListTableModel model) {
        super(viewHost,
                ZalbeVioType.OPTION_EXERCISE,
                model,
                AppType.impact() ? R.layout.impact_portfolio_row : R.layout.option_exercise_list_row,
                -1,
                AppType.impact() ? R.layout.impact_table_header_row : R.layout.table_header_row,
                OptionExerciseListTableModel.getDefaultColumns());

        // The wiring runs both ways: the subscription gets the table model as its container and as
        // its callback, and the adapter keeps the subscription as its portfolio model.
        // getPortfolioAdapter casts the table model, so it has to be the
        // OptionExerciseListTableModel that createModel returns.
        subscription.setContainer(getPortfolioAdapter());
        setPortfolioModel(subscription);
        getPortfolioAdapter().setCallback(subscription);

        // Stable ids let RecyclerView match items across data changes by their item id, not only
        // by their position.
        setHasStableIds(true);
    }

    /**
     * Sizes the cell for the given view type before wrapping the renderer, so a section row's
     * handler list contains exactly that one renderer.
     */
    private List wrapInViewHolderList(View view, int viewType, ColumnRenderer columnRenderer) {
        applyCellWidth(view, viewType, columnRenderer);

        List holders = new ArrayList();
        holders.add(columnRenderer);
        return holders;
    }

    @Override public int getRowPadding() {
        // In the impact app both the row padding and the fixed leading width use the general_gap
        // dimension; otherwise the base values apply.
        return AppType.impact() ? StringResources.getDimension(R.dimen.general_gap) : super.getRowPadding();
    }

    @Override public int getFixedLeadingWidth() {
        return AppType.impact() ? StringResources.getDimension(R.dimen.general_gap) : super.getFixedLeadingWidth();
    }

    @Override public void onDataReset() {
        super.onDataReset();
        // After the base reset, the table model is asked for a new refresh so the list follows the
        // reset data.
        getPortfolioAdapter().requestRefresh();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Section rows skip the base holder creation and inflate the section row layout; every
        // other view type goes through PortfolioTableBase.
        if (viewType == 16) {
            return createSectionViewHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public final RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = createLayoutHolder(parent, viewType, R.layout.option_exercise_list_section_row);
        return result;
    }

    // 16 marks section header rows
    public int getRowViewType(OptionExerciseListRow portfolioRow) {
        // Worked cases: a section row gives 16 whether or not it is enabled, and any other row
        // gives 4 when enabled and 3 when not.
        return portfolioRow.hasSectionType() ? 16 : (portfolioRow.isEnabled() ? 4 : 3);
    }

    @Override public int getRowViewType(ColumnItem value) {
        // Every ColumnItem that reaches this table must be an OptionExerciseListRow, because the
        // cast throws on any other type.
        return getRowViewType((OptionExerciseListRow) value);
    }

    @Override public List createRowCellHandlers(boolean isHeader, View view, RowLayout layout, int viewType) {
        // This check has to match the one in onCreateViewHolder, so that view type 16 gets both
        // its holder and its cell handlers from the section path.
        if (viewType == 16) {
            return wrapInViewHolderList(view, viewType, new SectionRowViewHolder(view));
        }
        return super.createRowCellHandlers(isHeader, view, layout, viewType);
    }

    @Override public BaseTableModel createModel(BaseFixedColumnTableModelAdapter model) {
        // The impact app sorts with DAYS_TO_LTD_SORT and passes false for the boolean flag; other
        // apps use DEFAULT_SORT with true. The position count comes from the table context, which
        // must be a BaseRegularPortfolioFragment or the cast fails.
        return new OptionExerciseListTableModel(
                (OptionExerciseListAdapter) model,
                ZalbeVioType.OPTION_EXERCISE,
                AppType.impact() ? PortfolioSorting.DAYS_TO_LTD_SORT : PortfolioSorting.DEFAULT_SORT,
                !AppType.impact(),
                ((BaseRegularPortfolioFragment) getTableContext()).getPositionCount(),
                0,
                null,
                null);
    }

    public OptionExerciseListTableModel getPortfolioAdapter() {
        return (OptionExerciseListTableModel) getTableModel();
    }

    @Override public RecyclerView.ViewHolder newFooterHolder(View v) {
        return new PortfolioFooterViewHolder(v, false);
    }

    @Override public boolean applyColumnSettings(TableColumn column, Boolean state, boolean isSortColumnAction, boolean isParentSortAction) {
        // Any column setting change only schedules a row update and reports the change as handled,
        // whatever the state and sort arguments are.
        updateRowsWhenReady();
        return true;
    }

    @Override public RowExpander createDefaultExpandLogic() {
        return new OptionExerciseTableModel(null);
    }

    /**
     * Drives row expansion for this adapter. It reaches back into the outer adapter to open
     * details, update the footer, find the owner page model and apply the expanded-row filter.
     */
    public class OptionExerciseTableModel extends RowExpander {

        public OptionExerciseTableModel(OptionExerciseListCallbacks callbacks) {
            this();
        }

        public OptionExerciseTableModel() {
        }

        @Override public ColumnRenderer createFooterView(View row, ColumnItem value) {
            // Footers use the same QuoteDetailRowHolder as ordinary rows, so the value is cast to
            // OptionExerciseListRow.
            return createRowHolder(row, (OptionExerciseListRow) value);
        }

        @Override public ColumnRenderer createLabelView(View expandedRow, int portfolioRowViewType) {
            // The legs label is searched for under the expanded row's parent, which must be a
            // ViewGroup containing R.id.legs_label.
            ViewGroup rowGroup = (ViewGroup) expandedRow.getParent();
            final View legAvailableView = rowGroup.findViewById(R.id.legs_label);
            return new QuoteDetailRowHolder(expandedRow, true) {
                @Override public void bindData(ColumnItem value) {
                    super.bindData(value);
                    ExpanderChartCell chartCell = (ExpanderChartCell) value.getFilter();
                    // The label shows only when the item's filter is an ExpanderChartCell whose
                    // contract has legs; a null filter hides it.
                    boolean isVisible = chartCell != null ? chartCell.getRecord().getContract().hasLegs() : false;
                    BaseUIUtil.setVisibleOrGone(legAvailableView, isVisible);
                }
            };
        }

        public ColumnRenderer createRowHolder(View row, OptionExerciseListRow value) {
            return new QuoteDetailRowHolder(row, true);
        }

        public void onRowSelected(OptionExerciseListRow portfolioRow) {
            OptionExerciseListAdapter.this.openRowDetails(portfolioRow);
        }

        @Override public void onRowBound(ColumnItem value) {
            // Binding a row immediately opens its details through onRowSelected.
            onRowSelected((OptionExerciseListRow) value);
        }

        @Override public void onDataChanged() {
            OptionExerciseListAdapter.this.onFooterUpdate();
        }

        @Override public SubscriptionOwner getOwner() {
            return OptionExerciseListAdapter.this.getPortfolioModel().getPageModel();
        }

        @Override public boolean canExpand(int rowIndex, List list) {
            boolean canExpand = super.canExpand(rowIndex, list);
            // The expanded row key goes to the table model (as its filter text) every time
            // canExpand is asked, keeping the two in sync.
            OptionExerciseListAdapter.this.getPortfolioAdapter().applyFilter(getExpandedRowKey());
            return canExpand;
        }
    }

    /**
     * Header holder for the long and short position sections. Both labels are read into static
     * fields once, when the class loads.
     */
    public static class SectionRowViewHolder extends ColumnRenderer {
        public final TextView sectionNameView;
        public static final String LONG_POSITIONS_LABEL  = StringResources.getString(R.string.LONG_POSITIONS);
        public static final String SHORT_POSITIONS_LABEL  = StringResources.getString(R.string.SHORT_POSITIONS);
        public SectionRowViewHolder(View row) {
            super(row);
            sectionNameView = (TextView) row.findViewById(R.id.option_exercise_section_name);
            FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) row.findViewById(R.id.option_exercise_section_row);
            // Turns scrolling off for the section row's fixed-column layout.
            rowLayout.setScrollable(false);
        }

        @Override public void bindData(ColumnItem value) {
            if (value instanceof OptionExerciseListRow) {
                OptionExerciseListSectionRowType type = ((OptionExerciseListRow) value).getSectionType();
                // Any section type other than the two known ones, null included, sets an empty
                // label so a recycled view does not keep an old section name.
                String label = "";
                if (type == OptionExerciseListSectionRowType.LONG_POSITIONS_SECTION) {
                    label = LONG_POSITIONS_LABEL;
                } else if (type == OptionExerciseListSectionRowType.SHORT_POSITIONS_SECTION) {
                    label = SHORT_POSITIONS_LABEL;
                }
                sectionNameView.setText(label);
            }
        }
    }
}
