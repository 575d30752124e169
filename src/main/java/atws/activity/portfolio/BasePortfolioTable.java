/*
 * Adapts a portfolio table model to a RecyclerView with a fixed leading column, header rows with
 * an optional FAQ icon, an optional trailing footer, and sort handling. View type 5 is the footer,
 * built and bound here. View type 19 is a gap stub at the second-to-last index and is never bound.
 * Sorting a column maps it to a PortfolioSorting and applies it through the PortfolioQueuedTable
 * model; slow web columns also start the progress state of the portfolio subscription handle.
 * restoreSortState maps the sort saved in ConfigStorage back to a header column. Subclasses decide
 * whether a footer row exists through computeHasFooter, which the constructor calls.
 */
package atws.activity.portfolio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.sydalio.WebAppColumn;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.ViewHost;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import column.WebColumnOptionData;

import control.AppType;
import control.Control;

import crypto.ContractClarificationOrigin;

import app.partition.portfolio.PortfolioRowHolder;

import impact.ContractColumn;

import java.util.List;

import app.model.ColumnItem;

import portfolio.Position;

import resources.StringResources;

import app.rows.BaseRowItem;

import app.logging.StringUtils;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;

/**
 * Base table adapter for portfolio positions.
 */
public abstract class BasePortfolioTable extends BaseFixedColumnTableModelAdapter {

    /**
     * Selects which portfolio the footer looks up disclaimer contracts for.
     */
    public final ZalbeVioType portfolioType;
    /**
     * Must be set before a slow web-column sort, which reads its progress state.
     */
    public PortfolioSubscriptionHandle portfolioModel;
    /**
     * Fixed at construction from computeHasFooter. When false, no footer row is counted and no gap
     * type is returned.
     */
    public final boolean hasFooterRow;

    /**
     * Footer row: it shows or hides a FAB placeholder, requests clarifications for disclaimer
     * contracts, and shows a brand label in impact mode when branding is not hidden.
     */
    public class PortfolioFooterViewHolder extends PortfolioFooterHolder {
        public final TextView disclaimerLink;
        public final ContractClarificationUILogic disclaimerLogic;
        public final View brandLabel;
        /**
         * Java initializes this field after super(itemView) returns, so itemView is already set.
         */
        public final View fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);

        public PortfolioFooterViewHolder(View itemView) {
            this(itemView, true);
        }

        public PortfolioFooterViewHolder(View itemView, boolean showFooter) {
            super(itemView);
            ((FixedColumnRowLayout) itemView).setScrollable(false);
            // With showFooter false there is no disclaimer logic, and bind skips the clarification
            // request.
            this.disclaimerLogic = showFooter ? new ContractClarificationUILogic(itemView, -1) : null;
            this.brandLabel = itemView.findViewById(R.id.brandLabel);
            this.disclaimerLink = itemView.findViewById(R.id.disclaimer_link);
        }

        @Override
        public void bind() {
            BaseUIUtil.setVisible(fabPlaceholder, BaseUIUtil.isFabVisible());

            if (disclaimerLogic != null) {
                // The portfolio is looked up by this table's type on each bind. Nothing is
                // requested when it is absent or lists no disclaimer contracts.
                ZalbeVio portfolio = Control.getInstance().getPortfolio(getPortfolioType(BasePortfolioTable.this));
                if (portfolio != null) {
                    List disclaimerContracts = portfolio.getDisclaimerContracts();
                    if (!disclaimerContracts.isEmpty()) {
                        disclaimerLogic.requestForAll(disclaimerContracts, ContractClarificationOrigin.POSITION_LIST);
                    }
                }
            }
            BaseUIUtil.setVisible(brandLabel, AppType.impact() && !Control.isBrandingHidden());
            BaseUIUtil.setupDisclaimerLink(disclaimerLink, null);
        }
    }

    public static ZalbeVioType getPortfolioType(BasePortfolioTable table) {
        return table.portfolioType;
    }

    public PortfolioSubscriptionHandle getPortfolioModel() {
        return portfolioModel;
    }

    public BasePortfolioTable(ViewHost core, ZalbeVioType portfolioType, BaseTableModel tableModel, int headerLayoutId, int rowLayoutId, int scrollableRowId, RowLayout layout) {
        super(core, tableModel, headerLayoutId, rowLayoutId, scrollableRowId, layout);
        this.portfolioType = portfolioType;
        // computeHasFooter is called from the constructor, so an override runs before the
        // subclass's own field initializers and must not rely on them.
        this.hasFooterRow = computeHasFooter();
    }

    public boolean computeHasFooter() {
        return false;
    }

    @Override
    public Integer getFooterViewType(int index, int rowCount, int rowType) {
        // Gap type 19 is returned only for the second-to-last index with a footer row enabled; for
        // example, with rowCount 10 only index 8 gets it. Every other case defers to the base
        // class.
        if (!hasFooterRow || !hasFooter(rowType) || index != rowCount - 2) {
            return super.getFooterViewType(index, rowCount, rowType);
        }

        // footer gap view type
        return 19;
    }

    @Override
    public boolean hasFooter(int rowType) {
        return true;
    }

    @Override
    public int getColumnsViewId() {
        return R.id.row_scrollable;
    }

    public int getItemCount() {
        int count = super.getItemCount();
        // Adds one item on top of the base count when hasFooterRow holds. hasFooter returns true
        // here for any argument, so the flag alone decides unless a subclass overrides hasFooter.
        if (hasFooterRow && hasFooter(getAllRows().size())) {
            count += 1;
        }
        return count;
    }

    public RecyclerView.ViewHolder createLayoutHolder(ViewGroup parent, int rowType, int layout) {
        // Plain header rows get no FAQ tag, so isFaqVisible is false for their icon.
        return createFaqHolder(parent, rowType, layout, false, null, 0);
    }

    public RecyclerView.ViewHolder createFaqHolder(ViewGroup parent, int rowType, int layout, final boolean showIcon, final String faqTag, final int faqTitleLabel) {
        // Header cell handlers come from the column group for rowType. The FAQ icon is wired
        // through setClickIfAllowed, with isFaqVisible as the test and onFaqClicked as the action.
        RowLayout group = getColumnGroupForType(rowType);
        View compositeView = inflater.inflate(layout, parent, false);

        final View faqImageView = compositeView.findViewById(R.id.header_faq_icon);
        LinksUtils2.setClickIfAllowed(faqImageView, v -> isFaqVisible(faqTag, v), v -> onFaqClicked(faqTag, faqTitleLabel, v));
        return createRowViewHolder(rowType, compositeView, createHeaderHolder(compositeView, createRowCellHandlers(true, compositeView, group, rowType), showIcon));
    }

    public static boolean isFaqVisible(String faqTag, Object v) {
        // True only when the feature filter accepts the view and the tag is non-empty; a null or
        // empty tag always gives false.
        return LinksUtils2.featureFilter.test(v) && !StringUtils.isEmpty(faqTag);
    }

    public static void onFaqClicked(String faqTag, int faqTitleLabel, View v) {
        LinksUtils2.openFaqByTag(faqTag, faqTitleLabel);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int rowType) {
        // footer view type
        if (rowType == 5) {
            return createFooterHolder(parent, rowType);
        } else {
            return super.onCreateViewHolder(parent, rowType);
        }
    }

    public RecyclerView.ViewHolder createFooterHolder(ViewGroup parent, int rowType) {
        // Only type 5 is accepted, the type onCreateViewHolder routes here.
        if (rowType != 5) {
            throw new IllegalStateException("Footer view holder not supported with type " + rowType);
        }
        return newFooterHolder(inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false));
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Type 5 footers bind themselves and type 19 gap items get no data; all other rows use the
        // base binding.
        if (holder.getItemViewType() == 5) {
            ((PortfolioFooterHolder) holder).bind();
        } else if (holder.getItemViewType() == 19) {
            // intentionally left blank to avoid bindData for stub footer item
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onSubRowClicked(ColumnItem subRow) {
        openContractDetails((BaseRowItem) subRow);
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Widget rows attach their fragment before the base attach handling runs.
        if (holder instanceof BasePortfolioFragment.WidgetHolder) {
            BasePortfolioFragment.WidgetHolder wH = (BasePortfolioFragment.WidgetHolder) holder;
            wH.attachFragment();
        }
        super.onViewAttachedToWindow(holder);
    }

    public RecyclerView.ViewHolder newFooterHolder(View footer) {
        return new PortfolioFooterViewHolder(footer);
    }

    public abstract class PortfolioFooterHolder extends RecyclerView.ViewHolder {

        public PortfolioFooterHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind();
    }

    public BaseFixedColumnTableRowAdapter.RowHolder createRowViewHolder(int rowType, View headerView,
                                                                         BaseFixedColumnTableRowAdapter.HeaderHolder holder) {
        return new BaseFixedColumnTableRowAdapter.RowHolder(headerView, holder, null);
    }

    @Override
    public boolean applyColumnSettings(TableColumn column, Boolean sortOrder, boolean fireEvent, boolean showProgressMsg) {
        // A null sort order counts as reversed, so the model gets false for ascending. For
        // example, sortOrder null or true gives false, and only false gives true.
        final boolean reversed = sortOrder == null || sortOrder;

        // Symbol and contract columns map to the default sort, and unrealized P&L columns to the
        // position sort. Each returns the model's matchesFilter result, or falls through to the
        // warning when the model is not a PortfolioQueuedTable.
        if (column instanceof PortfolioSymbolColumn || column instanceof ContractColumn) {
            BaseTableModel tableModel = getTableModel();
            if (tableModel instanceof PortfolioQueuedTable) {
                return ((PortfolioQueuedTable) tableModel).matchesFilter(
                        PortfolioSorting.DEFAULT_SORT, !reversed, fireEvent, showProgressMsg);
            }
        } else if (column instanceof UnrealizedPnlColumn) {
            BaseTableModel tableModel = getTableModel();
            if (tableModel instanceof PortfolioQueuedTable) {
                return ((PortfolioQueuedTable) tableModel).matchesFilter(
                        PortfolioSorting.POSITION_SORT, !reversed, fireEvent, showProgressMsg);
            }
        } else if (column instanceof WebAppColumn) {
            WebAppColumn wcc = (WebAppColumn) column;
            // The sort key depends on the new-column-id feature; an empty key falls through to the
            // warning.
            final String sortKey = getSortKey(wcc);
            if (StringUtils.isNotEmpty(sortKey)) {
                boolean hasSlowSorting = hasSlowSorting(wcc);
                PortfolioSorting portfolioSorting = PortfolioSorting.fromCodeOrDefault(sortKey);
                BaseTableModel tableModel = getTableModel();
                // False when the model is not a PortfolioQueuedTable, since the call is then
                // skipped.
                boolean sortingHasChanged = tableModel instanceof PortfolioQueuedTable
                        && ((PortfolioQueuedTable) tableModel).matchesFilter(portfolioSorting, !reversed, fireEvent, showProgressMsg);
                // Progress is shown only when the sort changed and the column carries a
                // slow-sorting option. The message depends on showProgressMsg.
                if (sortingHasChanged && hasSlowSorting) {
                    StateBoundSubscription.ProgressDialogState settings = getPortfolioModel().getPortfolioSettings();
                    settings.setMessage2(StringResources.getString(showProgressMsg ? R.string.REFRESHING_SORT : R.string.WAIT));
                    settings.start2();
                }
                return sortingHasChanged;
            }
        }

        // Reached for unsupported columns and for every fall-through above; the method then
        // returns false.
        if (column == null) {
            CommonUtils2.logWarning("Portfolio.onSort called with null column");
        } else {
            CommonUtils2.logWarning("Portfolio doesn't support sorting by column with id=" +
                    column.getKeyName() + " & Column Name=" + column.getTitle());
        }

        return false;
    }

    /**
     * Opens Contract details for the selected position.
     */
    public void openContractDetails(BaseRowItem row) {
        // Rows without a position are ignored. With a position, only a PortfolioView context can
        // act on it; otherwise an error is logged.
        Position position = row.getPosition();
        if (position != null) {
            ViewHost ctx = getTableContext();
            if (ctx instanceof PortfolioView) {
                ((PortfolioView) ctx).onPositionAction(position);
            } else {
                CommonUtils2.logError("Failed to open contract details for leg. " +
                        "Context is not instance of IBasePortfolioTableContext");
            }
        }
    }

    @Override
    public int getExtraCellCount() {
        // In secure-display mode this returns the fixed leg row layout id instead of the base
        // value.
        return PortfolioRowHolder.isSecureDisplay() ? R.layout.leg_row_layout_fixed : super.getExtraCellCount();
    }

    @Override
    public int getExtraFooterCount() {
        return PortfolioRowHolder.isSecureDisplay() ? R.layout.leg_row_layout_scrollable : super.getExtraFooterCount();
    }

    public boolean hasSlowSorting(WebAppColumn column) {
        if (column != null) {
            // Scans the column's options for a SLOW_SORTING entry. A null column, or one without
            // such an option, counts as not slow.
            for (final WebColumnOptionData columnOption : column.getColumnData().getOptions()) {
                if (columnOption.getType() == WebColumnOptionData.Type.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onLayoutChanged(boolean resetTable) {
        tableHeader.refreshLayout();
    }

    public String getSortKey(WebAppColumn wcc) {
        Boolean usingNewColumnIds = Control.getInstance().getFeatures().useNewColumnIds();
        // A null feature value counts as false and selects the legacy key.
        return CommonUtils2.valueOrDefaultBoolean(usingNewColumnIds, false) ? wcc.getNewSortKey() : wcc.getLegacySortKey();
    }

    public final TableColumn findSortColumn(PortfolioSorting p) {
        TableColumn sortingColumn = null;
        // In new-id mode, the sorting is translated and its code is used as the column key. In
        // legacy mode, only the default and position sorts map, to INSTRUMENT and UNREALIZED_PL;
        // any other sorting yields null.
        if (CommonUtils2.valueOrDefaultBoolean(Control.getInstance().getFeatures().useNewColumnIds(), false)) {
            String sortingKey = PortfolioSorting.translateForMode(p).getCode();
            sortingColumn = getLayoutModelValue().getColumn(sortingKey);
        } else {
            String sortingKey = p.getCode();
            if (PortfolioSorting.DEFAULT_SORT.getCode().equals(sortingKey)) {
                sortingColumn = getLayoutModelValue().getColumn("INSTRUMENT");
            } else if (PortfolioSorting.POSITION_SORT.getCode().equals(sortingKey)) {
                sortingColumn = getLayoutModelValue().getColumn("UNREALIZED_PL");
            }
        }
        return sortingColumn;
    }

    public void restoreSortState() {
        TableColumn column = findSortColumn(ConfigStorage.instance.getPortfolioSorting());
        if (column != null) {
            // The stored ascending flag is passed inverted, the same relation applyColumnSettings
            // keeps between sortOrder and the model's flag. When no column is found, the header is
            // left unchanged.
            tableHeader.setSortColumn(column, !ConfigStorage.instance.isPortfolioSortAscending(), ConfigStorage.instance.isPortfolioSortAbsolute());
        }
    }

    /** The list that shows the rows, once this adapter is attached to one. */
    public RecyclerView tableView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Null until the adapter is attached to a list.
        tableView = recyclerView;
    }

    public RecyclerView getTableView() {
        return tableView;
    }

    public void setPortfolioModel(PortfolioSubscriptionHandle portfolioModel) {
        this.portfolioModel = portfolioModel;
    }
}
