/*
 * Builds the portfolio positions table. It picks the forex or common portfolio type from
 * ConfigStorage, reuses the page's subscription handle or has the subclass create one, and
 * registers that handle as the table model's callback. Each row gets one of five view types from
 * its kind; cash, currency header and header rows get dedicated holders, and header rows can carry
 * a FAQ icon. The table model is built from the stored sorting, order and absolute flag, and the
 * header's sort state is restored at the end of construction. The inner RowExpander routes row
 * clicks to details, filters the model on expand and forwards data changes to the footer.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionOwner;
import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.QuoteDetailRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.RowSelectionModel;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import sort.TableHelper;

import java.util.List;

import app.model.ColumnItem;

import resources.StringResources;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

public abstract class PortfolioTable extends PortfolioTableBase {

    /**
     * Chosen once, when the class loads, from the app type at that moment.
     */
    public static final int cashRowLayout = AppType.impact() ? R.layout.impact_portfolio_cash_row : R.layout.portfolio_cash_row;
    /**
     * Static, so it applies to every table. When true, newly built models get one column.
     */
    public static boolean singleColumnMode = false;

    /** The selected rows of this table. */
    public final RowSelectionModel selectionModel = new RowSelectionModel(this);

    public RowSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public int getRowPadding() {
        return AppType.impact() ? StringResources.getDimension(R.dimen.general_gap) : super.getRowPadding();
    }

    public abstract PortfolioSubscriptionHandle createModel(PortfolioModel tableModel, BaseSubscription.SubscriptionKey subscriptionKey);

    public abstract String getFaqTopic();

    public static RowLayout defaultTableColumns() {
        return LayoutManager.getPortfolioLayout();
    }

    public static int resolveColumnCount(PortfolioView tableContext) {
        // For example, with singleColumnMode false and a context reporting 4 from
        // getPositionCount, the model gets 4; with it true, always 1.
        return singleColumnMode ? 1 : tableContext.getPositionCount();
    }

    @Override
    public int getRowViewType(ColumnItem data) {
        PortfolioModel.PortfolioRow row = (PortfolioModel.PortfolioRow) data;

        return rowViewType(row);
    }

    // View types: 14 cash, 15 currency header, 18 header, 13 currency value, 3/4 position (impact/light)
    public int rowViewType(PortfolioModel.PortfolioRow row) {
        // Checks run in this order, so a row matching several kinds takes the first. For example,
        // a cash row that is also a header row gets 14.
        return row.isCashRow() ? 14 :
                row.isCurrencyHeaderRow() ? 15 :
                        row.isHeaderRow() ? 18 :
                                row.isCurrencyValueRow() ? 13 :
                                        AppType.impact() ? 3 : 4;
    }

    public final PortfolioView getTableContext2() {
        return (PortfolioView) getOwner();
    }

    @Override
    public RowLayout getColumnGroupForType(int type) {
        // Only cash rows use a separate column layout; all other types share the base group.
        if (type == 14) {
            return LayoutManager.getCashRowLayout(false);
        } else {
            return super.getColumnGroupForType(type);
        }
    }

    public PortfolioTable(PortfolioView tableContext, PortfolioModel positionsTableModel) {
        super(tableContext,
                ConfigStorage.instance.useForexPortfolio() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON,
                positionsTableModel,
                AppType.impact() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row,
                -1,
                AppType.impact() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row, defaultTableColumns());
        PortfolioSubscriptionHandle model = tableContext.getPageHandle();
        // Without a handle from the page, the subclass creates one bound to this table's model and
        // the context's subscription key.
        if (model == null)
            model = createModel(getTableModel2(), tableContext.getSubscriptionKey());
        setPortfolioModel(model);
        // The same handle serves as the adapter's portfolio model and as the table model's
        // callback.
        getTableModel2().setCallback(model);

        // Tells RecyclerView that item ids identify the same row across data changes.
        setHasStableIds(true);
        // Runs last, once the model and handle are in place, so the header reflects the stored
        // sort.
        restoreSortState();
    }

    public PortfolioModel getTableModel2() {
        return (PortfolioModel) getTableModel();
    }

    @Override
    public int getFixedLeadingWidth() {
        return AppType.impact() ? StringResources.getDimension(R.dimen.general_gap) : super.getFixedLeadingWidth();
    }

    public void refreshRows2() {
        getTableModel2().enableSnapshot();
    }

    @Override
    public void onDataReset() {
        super.onDataReset();
        // After the base reset, the model is asked to refresh.
        getTableModel2().requestRefresh();
    }

    @Override
    public BaseTableModel createModel(BaseFixedColumnTableModelAdapter context) {
        PortfolioView tableContext = getTableContext2();
        // The stored sorting is translated for the current column-id mode, and the column count
        // comes from resolveColumnCount.
        PortfolioSorting sorting = PortfolioSorting.translateForMode(ConfigStorage.instance.getPortfolioSorting());
        boolean ascending = ConfigStorage.instance.isPortfolioSortAscending();
        boolean absolute = ConfigStorage.instance.isPortfolioSortAbsolute();
        return new PortfolioModel((PortfolioTable) context,
                BaseClient.getPortfolioType(),
                sorting,
                ascending,
                absolute,
                resolveColumnCount(tableContext), 0, null, null);
    }

    @Override
    public RowExpander createDefaultExpandLogic() {
        return new PortfolioRowViewHolders();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cash rows use the plain row holder in impact mode and the layout holder otherwise.
        // Currency headers get the subclass's FAQ topic, while plain headers get no tag.
        if (viewType == 14) {
            if (AppType.impact()) {
                return createRowHolder(inflateView(cashRowLayout, parent), getColumnGroupForType(viewType), viewType);
            } else {
                return createLayoutHolder(parent, viewType, cashRowLayout);
            }
        } else if (viewType == 15) {
            return createFaqHolder(parent, viewType, R.layout.portfolio_header_row, true, getFaqTopic(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        } else if (viewType == 18) {
            return createFaqHolder(parent, viewType, R.layout.portfolio_header_row, true, null, 0);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public TableHelper createSortModel(Context context) {
        return new TableHelper(context, this, false);
    }

    public class PortfolioRowViewHolders extends RowExpander {
        public ColumnRenderer createCellHolder(View view, PortfolioModel.PortfolioRow row) {
            return new QuoteDetailRowHolder(view);
        }

        public void onRowClicked(PortfolioModel.PortfolioRow row) {
            openRowDetails(row);
        }

        @Override
        public ColumnRenderer createLabelView(final View view, int rowType) {
            // position row in non-impact mode
            if (rowType == 4) {
                // The legs label lives in the parent of the cell view. It is shown only when the
                // row's filter is an expander chart cell whose record is a bag contract.
                final View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
                return new QuoteDetailRowHolder(view) {

                    @Override
                    public void bindData(ColumnItem cellView) {
                        super.bindData(cellView);
                        final ExpanderChartCell holder = (ExpanderChartCell) cellView.getFilter();
                        boolean showLegsLabel = holder != null &&
                                holder.getRecord().getContractInfo().isBag();
                        BaseUIUtil.setVisible(legsLabel, showLegsLabel);
                    }
                };
            }

            // Non-impact cash rows get a dedicated holder; any other row type gets no label view.
            if (rowType == 14 && !AppType.impact())
                return new cymerex.CashRowViewHolder(getActivity7(), view);

            return null;
        }

        @Override
        public ColumnRenderer createFooterView(View view, ColumnItem rowData) {
            return createCellHolder(view, (PortfolioModel.PortfolioRow) rowData);
        }

        @Override
        public boolean canExpand(int rowType, List rowData) {
            boolean expand = super.canExpand(rowType, rowData);
            // The model's filter text is set to the expanded row key on every check, whatever the
            // result.
            getTableModel2().setFilterText(getExpandedRowKey());
            return expand;
        }

        @Override
        public SubscriptionOwner getOwner() {
            // Expanded rows are owned by the page model of the portfolio handle.
            return getPortfolioModel().getPageModel();
        }

        @Override
        public void onDataChanged() {
            PortfolioTable.this.onFooterUpdate();
        }

        @Override
        public void onRowBound(ColumnItem data) {
            // Binding a row calls the same handler as a click, which passes the row to
            // openRowDetails.
            onRowClicked((PortfolioModel.PortfolioRow) data);
        }
    }
}
