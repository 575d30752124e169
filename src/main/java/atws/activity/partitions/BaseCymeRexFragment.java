/*
 * Connects a fixed-column RecyclerView to a partition model. onViewReady takes the model from an
 * existing subscription's container, if there is one, and passes it to the adapter built by
 * createPartitionAdapter. It then adds a scroll listener and a row click listener. Both scroll
 * events and empty-state changes end in requestRows, which asks the model to expand the rows
 * between the first and last visible rows. Subclasses supply getPartitionKey and may replace the
 * adapter or the top offset. The inner PartitionAdapter hands its subscription back to the
 * fragment and inserts the portfolio web widget row for view type 19.
 */
package atws.activity.partitions;

import atws.activity.portfolio.PortfolioWebFragment;
import android.widget.FrameLayout;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioFragment;
import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscriptionHandle;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.LayoutManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import org.json.JSONException;

import cymerex.PartitionPortfolioSubscription;
import cymerex.CymeRexTableModel;

import utils.CommonUtils2;

/**
 * Base portfolio screen backed by a CymeRexTableModel. The adapter is created in
 * onViewReady, and rows are requested for the visible range as the list scrolls.
 */
public abstract class BaseCymeRexFragment<SubsT extends PartitionPortfolioSubscription> extends BasePortfolioFragment<SubsT> {

    /**
     * Read by createAdapter, the row click listener and requestRows; it is null until setupAdapter
     * runs, so requestRows needs onViewReady to have completed first.
     */
    public CymeRexAdapter partitionAdapter;
    /**
     * Caches the viewport row count computed in getPositionCount; it starts at 0, so the first
     * call always computes it.
     */
    public int cachedColumnCount;

    /**
     * Static accessor that the anonymous row click listener uses to reach the adapter.
     */
    public static CymeRexAdapter getPartitionAdapter(BaseCymeRexFragment fragment) {
        return fragment.partitionAdapter;
    }

    public CymeRexAdapter getPartitionedTable() {
        return partitionAdapter;
    }

    /** The table adapter: the partition adapter of the current setup (null before the first). */
    @Override
    public CymeRexAdapter createAdapter() {
        return partitionAdapter;
    }

    public PartitionAdapter createPartitionAdapter(CymeRexTableModel partitionTable) {
        return new PartitionAdapter(this, partitionTable);
    }

    /**
     * Top offset passed to setupRecyclerView in onViewReady; subclasses can override the default
     * of 0.
     */
    public int getTopOffset() {
        return 0;
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // args[0] must be a CymeRexTableModel; any other type fails the cast.
        return (SubsT) new PartitionPortfolioSubscription((CymeRexTableModel) args[0], subscriptionKey);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // no actions
    }

    @Override
    public void onPageScrolled(int firstVisibleItemPosition) {
        // The cast requires the RecyclerView to use a FixedColumnTableLayoutManager. The caller
        // supplies the first row, the manager supplies the last row, and scrolling always requests
        // non-incrementally.
        FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        requestRows(
                false,
                firstVisibleItemPosition,
                layoutManager.getLastVisibleRow());
    }

    @Override
    public int getPositionCount() {
        // recalculated while the cached value is below 12
        if (cachedColumnCount < 12) {
            // For example, a computed count of 10 is computed again on the next call. Once the
            // count reaches 12 or more, it is kept for all later calls, even if the screen
            // dimensions change.
            cachedColumnCount = BaseUIUtil.calcPortfolioViewportRows(
                    ScreenMetrics.getMaxDimensionExcludingIme(getContext(), true),
                    true);
        }
        return cachedColumnCount;
    }

    public abstract String getPartitionKey();

    @Override
    public RowLayout createTableModel() {
        return LayoutManager.getCymeRexLayout();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        setupRecyclerView(getTopOffset());
        BasePortfolioFragmentSubscription sub = findSubscription();
        // With no subscription yet, the adapter is built with a null model. The cast requires the
        // subscription's container to be a CymeRexTableModel.
        CymeRexTableModel partitionTable = sub == null ? null : ((CymeRexTableModel) sub.getContainer());
        setupAdapter(partitionTable);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        // Each run of onViewReady adds another PartitionScrollListener to the same RecyclerView.
        rv.addOnScrollListener(new PartitionScrollListener());
        rv.setOnRowClickListener(rowClickListener);
    }

    /**
     * Logs the row number and passes the click to the adapter's onRowClicked; the adapter argument
     * it receives is not used.
     */
    public final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int rowNum, RecyclerView.Adapter adapter) {
            CommonUtils2.logDebug("Click on CymeRex item: rowNum=" + rowNum);
            getPartitionAdapter(BaseCymeRexFragment.this).onRowClicked(rowNum);
        }
    };

    /**
     * Asks the partition model to mark rows firstRowIndex through lastRowIndex as expanded. The
     * incremental flag passes through unchanged here, while CymeRexFragment may change it before
     * calling this.
     */
    public void requestRows(boolean incremental, int firstRowIndex, int lastRowIndex) {
        partitionAdapter.getPartitionModel().setRowExpanded(firstRowIndex, lastRowIndex, incremental);
    }

    public void setupAdapter(CymeRexTableModel partitionTable) {
        // Replaces any earlier adapter. The RecyclerView receives the adapter, and the adapter
        // keeps a reference back to the RecyclerView.
        partitionAdapter = createPartitionAdapter(partitionTable);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        rv.setAdapter(partitionAdapter);
        partitionAdapter.setRecyclerView(rv);
    }

    @Override
    public void setEmptyState(boolean hasData) {
        // Requests the current visible range through requestRows, with hasData used as the
        // incremental flag.
        FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        requestRows(
                hasData,
                layoutManager.getFirstVisibleRow(),
                layoutManager.getLastVisibleRow());
    }

    @Override
    public Dialog createDialog(int id, Bundle args, Activity activity) {
        // Dialog id 107 builds the interactive advisors dialog from the fragment's activity and
        // args; every other id goes to the base class.
        if (id == 107) {
            return InteractiveAdvisorsDialog.create(getActivity(), args);
        }
        return super.createDialog(id, args, activity);
    }

    /**
     * Row of the partitioned portfolio that shows the portfolio web widget: the portfolio web app
     * placed in the row as a child fragment.
     */
    public class PortfolioWebWidgetHolder extends RecyclerView.ViewHolder {
        public static final String WIDGET_TAG = "PortfolioWebWidget";
        /**
         * The container is created in code and given a freshly generated view id, so the child
         * fragment transaction below can target it.
         */
        public final FrameLayout container;

        public PortfolioWebWidgetHolder(View itemView) {
            super(itemView);
            container = new FrameLayout(itemView.getContext());
            container.setId(View.generateViewId());
            ((ViewGroup) itemView).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each new holder puts a new PortfolioWebFragment, tagged WIDGET_TAG, into its
            // container. commitAllowingStateLoss lets this commit run even after the fragment
            // state is saved, but the change may then be lost on restore.
            getChildFragmentManager().beginTransaction()
                    .replace(container.getId(), new PortfolioWebFragment(), WIDGET_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public class PartitionAdapter extends CymeRexAdapter {
        public PartitionAdapter(BaseCymeRexFragment fragment, CymeRexTableModel partitionTable) {
            super(fragment, partitionTable);
        }

        @Override
        public CymeRexTableModel createModel(int id, CymeRexAdapter adapter) {
            return new CymeRexTableModel(adapter, id, 0);
        }

        @Override
        public PortfolioSubscriptionHandle createSubscription(CymeRexTableModel model, BaseSubscription.SubscriptionKey key) {
            // Looks up the fragment's subscription for the model and stores it as the fragment's
            // current subscription before returning it, so the fragment and the adapter share one
            // subscription. The key argument is not used.
            SubsT fragmentSub = BaseCymeRexFragment.this.getSubscription(model);
            BaseCymeRexFragment.this.setSubscription(fragmentSub);
            return fragmentSub;
        }

        /**
         * Create a view holder which wraps 'portfolio web widget' view
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 19 gets the widget holder, inflated against the parent without attaching
            // it; every other type uses the base holder.
            if (viewType == 19) {
                BaseCymeRexFragment fragment = BaseCymeRexFragment.this;
                return fragment.new PortfolioWebWidgetHolder(fragment.getLayoutInflater()
                        .inflate(R.layout.portfolio_web_widget_container, parent, false));
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public String getConvertCurrencyFaq() {
            // The currency conversion FAQ key is the subclass's partition key.
            return BaseCymeRexFragment.this.getPartitionKey();
        }

        @Override
        public boolean isPortfolioWidgetShown() {
            return PortfolioPages.showPortfolioWidget();
        }
    }

    public class PartitionScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Last state reported to onScrollStateChanged; onScrolled reads it to hold back updates
         * while a scroll is settling.
         */
        public int mScrollState;
        /**
         * Set when a scroll happens while settling; the next IDLE state clears it and reports the
         * visible rows once.
         */
        public boolean mPendingUpdate;
        /**
         * When true, onScrolled returns without reporting rows or setting a pending update.
         */
        public boolean mNoUpdateVisibleRows = false;

        public final void notifyVisibleRow(RecyclerView recyclerView) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleRow = layoutManager.getFirstVisibleRow();
            BaseCymeRexFragment.this.onPageScrolled(firstVisibleRow);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            mScrollState = newState;
            // For example, during a fling each onScrolled call made while SETTLING only sets
            // mPendingUpdate. When the state turns IDLE, the visible rows are requested a single
            // time.
            if (mPendingUpdate && newState == RecyclerView.SCROLL_STATE_IDLE) {
                mPendingUpdate = false;
                notifyVisibleRow(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mNoUpdateVisibleRows) {
                return;
            }
            if (mScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                mPendingUpdate = true;
            } else {
                // Scrolls that happen while dragging or idle report at once and cancel any pending
                // update.
                mPendingUpdate = false;
                notifyVisibleRow(recyclerView);
            }
        }
    }
}
