/*
 * Shows positions in a fixed-column recycler table. onViewReady sets up the recycler and compares
 * the stored screen max dimension with the current one. When isSwipeThresholdReached returns true
 * for that pair, it drops existing subscriptions and the old model. It then builds the
 * PortfolioTable adapter and a RefreshController over the recycler and swipe layout. The adapter
 * takes its column-group title from the refresh controller, the controller refreshes the table
 * rows when data changes, and row clicks are bounds-checked against the adapter's rows before
 * reaching onPortfolioRowClick.
 */
package atws.activity.portfolio;

import app.rows.BaseRowItem;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.ScreenMetrics;

import app.attrs.Client;
import app.attrs.SubscriptionMgr;

import java.util.List;

import org.json.JSONException;

import portfolio.Position;

import zalbevio.ZalbeVioType;

public class PortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {

    public PortfolioTable    tableAdapter;
    public TextView          loadingText;
    public RefreshController refreshController;

    /**
     * The empty body replaces the parent's version, so no create-time work runs here.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.portfolio_new;
    }

    @Override
    public boolean shouldShowMenu() {
        return true;
    }

    @Override
    public void onPageScrolled(int firstVisibleItem) {
        final OneWayScrollPaceableRecyclerView tableView = getRecyclerView();
        // The cast requires the recycler to use a FixedColumnTableLayoutManager.
        FixedColumnTableLayoutManager lm = ((FixedColumnTableLayoutManager) tableView.getLayoutManager());
        updateScrollPosition(false, firstVisibleItem, lm.getLastVisibleRow());
    }


    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        loadingText = (TextView) view.findViewById(R.id.loading_text);
        initRecyclerView();

        // The stored value is overwritten right after the comparison, so the next view creation
        // compares against the current screen.
        final int storedScreenHeight = ConfigStorage.instance.getPortfolioScreenMaxHeight();
        final int screenHeight = ScreenMetrics.getMaxDimension();
        final boolean screenRotated = isSwipeThresholdReached(storedScreenHeight, screenHeight);
        ConfigStorage.instance.setPortfolioScreenMaxHeight(screenHeight);
        final PortfolioFragmentSubscription subscription = findSubscription();
        PortfolioModel model = subscription == null ? null : (PortfolioModel) subscription.getContainer();
        // Subscriptions are cleaned up with a null argument and the model is discarded, so
        // setupAdapter starts without the old data.
        if (screenRotated && subscription != null) {
            SubscriptionMgr.cleanupSubscriptions(null);
            model = null;
        }
        // When the client is not initialized, the saved portfolio column layout is reset before
        // the adapter is built.
        if( !Client.getInstance2().isInitialized() ) {
            LayoutManager.getPortfolioLayout().reset();
        }
        setupAdapter(model);
        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new BaseRegularPortfolioFragment.ColumnScrollListener());
            recyclerView.setOnRowClickListener(rowClickListener);
        } else {
            getLog().warn(".onViewCreatedGuarded can't init recycler view. View is absent");
        }
        // Built after setupAdapter so that its constructor can read the sort-requested state from
        // the new table model.
        refreshController = new RefreshController(recyclerView, getSwipeRefreshLayout());
    }

    @Override
    public PortfolioTableBase getPortfolioPresenter() {
        return tableAdapter;
    }

    public final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int rowNum, RecyclerView.Adapter adapter) {
            // Clicks at or beyond the row count are logged and ignored; for example, rowNum 5 with
            // 5 rows is dropped.
            final int total = tableAdapter.getAllRows().size();
            if (rowNum < total) {
                final PortfolioModel.PortfolioRow pRowItem = (PortfolioModel.PortfolioRow) tableAdapter.getRow(rowNum);
                // A click on a hidden row is ignored.
                if (BaseRowItem.isHidden(pRowItem)) {
                    return;
                }
                Position pItem = pRowItem.getPortfolioItem();
                PortfolioFragment.this.onPortfolioRowClick(rowNum, pRowItem, pItem);
            } else {
                getLog().warn(".m_listItemClick.onRowClick ignored click on row num " + rowNum + " since out of rows num=" + total);
            }
        }
    };

    @Override
    public List getMenuItems() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // Menu items come from the POSITIONS page definition, and the callbacks let it rebuild
            // the row layout, enable snapshot and switch portfolio type on the current table
            // model.
            return PortfolioPages.POSITIONS.configItemsList(activity, new PortfolioPages.PageCallbacks() {
                @Override
                public RowLayout getRowLayout() {
                    return PortfolioFragment.this.createTableModel();
                }

                @Override
                public void onEnableSnapshot() {
                    tableAdapter.getTableModel2().enableSnapshot();
                }

                @Override
                public void onPortfolioTypeChanged(ZalbeVioType portfolioType) {
                    tableAdapter.getTableModel2().setPortfolioType(portfolioType);
                }
            });
        } else {
            // With no activity the parent's list is returned.
            return super.getMenuItems();
        }
    }

    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        final PortfolioModel model;
        // A model passed as the first argument is reused; anything else, including no arguments,
        // gives a subscription with a null model.
        if (args != null && args.length > 0 && args[0] instanceof PortfolioModel) {
            model = (PortfolioModel) args[0];
        } else
            model = null;

        return new PortfolioFragmentSubscription(model, subscriptionKey);
    }

    @Override
    public String getScreenName() {
        return "PortfolioFragment";
    }

    public final void setupAdapter(PortfolioModel model) {
        // Each call replaces tableAdapter with a new anonymous PortfolioTable bound to the given
        // model, which may be null.
        tableAdapter = new PortfolioTable(this, model) {
            @Override
            public PortfolioSubscriptionHandle createModel(PortfolioModel model, BaseSubscription.SubscriptionKey key) {
                // The table gets its subscription handle from the fragment's subscription for this
                // model, cast to the handle interface.
                return (PortfolioSubscriptionHandle) PortfolioFragment.this.getSubscription(model);
            }

            @Override
            public String getFaqTopic() {
                return "atws_convert_currency";
            }

            @Override
            public BaseFixedColumnTableRowAdapter.ColumnGroupHolder createColumnGroupHolder(View baseView, RowLayout model, int columnGroupIndex) {
                // The group title follows the refresh controller: hint text, binding colour,
                // clearing the sort on click, and visible only while the sort is refreshable;
                // these callbacks read refreshController, which is assigned after setupAdapter
                // returns.
                return new BaseFixedColumnTableRowAdapter.TitledGroupHolder(baseView, model, columnGroupIndex) {
                    @Override
                    public String getTitle() {
                        return refreshController.getRefreshHint();
                    }

                    @Override
                    public void onBindTitle(int textColor) {
                        refreshController.bindRow(textColor);
                    }

                    @Override
                    public void onTitleClick() {
                        refreshController.clearSortSetting();
                    }

                    @Override
                    public boolean isTitleVisible() {
                        return refreshController.isSortRefreshable();
                    }
                };
            }

            @Override
            public void onLayoutChanged(boolean isOrientationChanged) {
                super.onLayoutChanged(isOrientationChanged);
                // After the base layout work, the refresh controller is told that the sort is
                // done.
                refreshController.onSortDone();
            }
        };
        // loadingText has already been found in onViewReady before this call.
        tableAdapter.setTitleView(loadingText);
        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // set the recyclerView adapter
            recyclerView.setAdapter(tableAdapter);
        } else {
            // Without a recycler view no adapter can be attached, so the fragment fails at once.
            throw new IllegalStateException("Can't set adapter to missed recycler view");
        }
    }

    @Override
    public TableCallbacks createAdapter() {
        return tableAdapter;
    }

    private void updateScrollPosition(boolean scrollUp, int firstVisibleItem, int lastVisibleItem) {
        // A pending scroll-up request forces scrollUp to true one time, then the flag is cleared.
        if (scrollUpPending) {
            scrollUpPending = false;
            scrollUp = true;
        }

        final PortfolioTableBase presenter = tableAdapter;
        if (presenter != null) {
            // Example: firstVisibleItem 12 with no pending request calls setSortOrder(12, false).
            presenter.getModel().setSortOrder(firstVisibleItem, scrollUp);
        }
    }

    @Override
    public void onPositionAction(Position position) {
        // A cash position that is not in the base currency opens the convert-or-close bottom
        // sheet; every other position uses the parent action.
        if (position.isCashPosition() && !position.isBaseCurrency()) {
            ConvertOrCloseCurrencyBottomSheetFragment.showForPosition(getChildFragmentManager(), requireActivity(), "cls1pch", position);
        } else {
            super.onPositionAction(position);
        }
    }

    public class RefreshController extends PortfolioRefreshController {

        public RefreshController(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
            super(recyclerView, swipeRefreshLayout);
            // With no adapter yet, sort-requested starts false; otherwise it copies the table
            // data's flag into the field and passes it to setSortRequested.
            final boolean requested;
            if (tableAdapter != null) {
                requested = tableAdapter.getTableModel2().getData().isSortRequested();
                sortRequested = requested;
            } else {
                requested = false;
            }
            setSortRequested(requested);
        }

        @Override
        public Activity getActivity8() {
            return PortfolioFragment.this.getActivity();
        }

        @Override
        public void onDataChanged() {
            super.onDataChanged();
            // Rows are refreshed after the base data handling, which requires tableAdapter to be
            // set.
            tableAdapter.refreshRows();
        }
    }
}
