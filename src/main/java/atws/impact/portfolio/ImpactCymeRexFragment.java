/*
 * Shows the partitioned portfolio for Impact without fixed columns, dividers or vertical list
 * scrolling. After the base view setup, it builds a long-press popup controller over the
 * subscription's logic and wires the recycler view to it. It also adds a swipe-to-close gesture
 * and scroll-driven FAB resizing. A partition logo download listener is registered on attach and
 * removed on detach, and it refreshes the adapter. ImpactCymeRexAdapter reaches the popup
 * controller, rows and model through the static accessors.
 */
package atws.impact.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.events2.LongPressPopupController;
import app.events2.TradeActionRouter;
import app.partition.portfolio.CymeRexRow;
import resources.StringResources;
import atws.activity.base.BaseActivity;
import atws.activity.base.LaunchpadFabActivity;
import atws.activity.partitions.BaseCymeRexFragment;
import atws.activity.portfolio.longpresspopup.PortfolioLongPressPopupItem;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.LinksUtils2;
import atws.util.UiUtil;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import java.util.List;

import org.json.JSONException;

import cymerex.PartitionPortfolioSubscription;
import cymerex.CymeRexTableModel;
import portfolio.Position;
import ixrivik.BaseRemoteFileDownloader;
import ui.logo.IAPartitionLogoLoader;

import utils.FeaturesHelper;
import utils.RecyclerItemTouchHelper;
import utils.SwipeActionCallback;

/**
 * Impact representation of partitioned Portfolio
 */
public class ImpactCymeRexFragment extends BaseCymeRexFragment {

    /**
     * Created in onViewReady and detached and cleared in onDestroyView, so it is null outside the
     * view's lifetime.
     */
    public LongPressPopupController portfolioHelper;
    /**
     * Kept as one field instance so the same listener object is passed to addListener in
     * onAttachGuarded2 and removeListener in onDetach.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 fileDownloadListener = this::refreshAdapter;

    public ImpactCymeRexFragment() {
    }


    public static LongPressPopupController getPortfolioHelper(ImpactCymeRexFragment impactCymeRexFragment) {
        return impactCymeRexFragment.portfolioHelper;
    }

    public static Position getPortfolioItem(ImpactCymeRexFragment impactCymeRexFragment, int position) {
        return impactCymeRexFragment.getItemAt(position);
    }

    public static PartitionPortfolioSubscription getPortfolioModel(ImpactCymeRexFragment impactCymeRexFragment) {
        return impactCymeRexFragment.getModel();
    }

    private void refreshAdapter(String url, String filePath) {
        // Redraws all rows once a download finishes; it is skipped when there is no adapter.
        BaseFixedColumnTableModelAdapter adapter = createAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean usesFixedColumns() {
        return false;
    }

    @Override
    public boolean usesDividerDecoration() {
        return false; // no divider
    }

    @Override
    public void onAttachGuarded2(Context context) {
        IAPartitionLogoLoader.INSTANCE.addListener(fileDownloadListener);
        super.onAttachGuarded2(context);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.impact_partitioned_portfolio_no_chart;
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        AppBarLayout appBar = (AppBarLayout) v.findViewById(R.id.appBarLayout);
        if (appBar != null) {
            UiUtil.disableAppBarDrag(appBar);
            // With a null outline provider, no shadow is drawn under the app bar.
            appBar.setOutlineProvider(null); // disables shadow underneath tab bar
        } else {
            getLog().warn("ImpactCymeRexFragment.onViewCreatedGuarded appBarLayout was not found");
        }
        // The popup controller is built from the subscription's logic, so getModel must already
        // return a subscription when the view becomes ready.
        portfolioHelper = new LongPressPopupController(getModel().getSubscriptionLogic());
        portfolioHelper.attach();
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // Vertical scrolling of the list is turned off. Scroll changes still go to
            // onListScrolled, which resizes the launchpad FAB.
            recyclerView.setVerticalScrollAllowed(false);
            recyclerView.setOnScrollChangeListener(this::onListScrolled);
            AccessibilityHelper.postSetDefaultDelegate(recyclerView);
            portfolioHelper.installTouchInterceptor(recyclerView);
        } else {
            getLog().error(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    @Override
    public BaseCymeRexFragment.PartitionAdapter createPartitionAdapter(CymeRexTableModel tableModel) {
        // This fragment is passed twice: once as the enclosing instance the inner adapter needs,
        // and once as the base fragment argument.
        return new ImpactCymeRexAdapter(this, this, tableModel);
    }

    @Override
    public String getPartitionKey() {
        return LinksUtils2.getFxConversionTag();
    }

    @Override
    public int getTopOffset() {
        // Twice the general gap dimension, for example 8 px becomes 16 px.
        return StringResources.getDimensionPx(R.dimen.general_gap) * 2;
    }

    @Override
    public void setupAdapter(CymeRexTableModel tableModel) {
        super.setupAdapter(tableModel);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) return;
        // Only the start-side swipe is enabled. It is allowed when closing the row's position is
        // permitted and the feature flag is on. It then routes CLOSE_POSITION with the
        // "SwipeToClose" source. End swipes, moves and dragging are all refused.
        SwipeActionCallback callback = new SwipeActionCallback(new SwipeActionCallback.SwipeListener() {
            @Override
            public boolean canSwipeStart(int pos) {
                Position item = getPortfolioItem(ImpactCymeRexFragment.this, pos);
                if (item == null) return false;
                return PortfolioLongPressPopupItem.CLOSE_POSITION.allowed(item) && FeaturesHelper.getInstance().isEnabled();
            }

            @Override
            public boolean canSwipeEnd(int pos) {
                return false;
            }

            @Override
            public boolean onItemMove(int fromPosition, int toPosition) {
                return false;
            }

            @Override
            public void onSwipeStart(int pos) {
                Position item = getPortfolioItem(ImpactCymeRexFragment.this, pos);
                // The action is skipped when the row has no position or the fragment has no
                // activity.
                if (item == null) return;
                BaseActivity activity = ImpactCymeRexFragment.this.getBaseActivity();
                if (activity == null) return;
                TradeActionRouter.INSTANCE.handleAction("CLOSE_POSITION", item, activity, "SwipeToClose");
            }

            @Override
            public void onSwipeEnd(int pos) {
            }

            @Override public boolean isDraggable(int pos) { return false; }

            @Override
            public void onIdleChanged(boolean idle) {

            }
        }, new SwipeActionCallback.SwipeActions(null, SwipeActionCallback.SwipeAction.createRightAction(recyclerView.getContext()), null));
        RecyclerItemTouchHelper.create(recyclerView, callback);
    }

    @Override
    public void onPositionAction(Position position) {
        // A conversion options sheet for the ticker opens only when the auth store is enabled, the
        // position has feature 16 and lacks flag T. Every other case uses the base position
        // action.
        if (Control.getInstance().getAuthStore().isEnabled() && position.hasFeature16() && !position.hasFlagT()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.getTickerSymbol()).show(fragmentManager, "");
        } else {
            super.onPositionAction(position);
        }
    }

    @Override
    public PartitionPortfolioSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // args[0] must be the CymeRexTableModel; any other first argument fails the
        // cast.
        CymeRexTableModel tableModel = (CymeRexTableModel) args[0];
        return new PartitionPortfolioSubscription(tableModel, subscriptionKey);
    }

    /**
     * Returns null for -1 (RecyclerView.NO_POSITION), for a missing adapter, or for an index past
     * the last row. Rows must be CymeRexRow.
     */
    public final Position getItemAt(int position) {
        if (position != -1) {
            BaseFixedColumnTableModelAdapter adapter = this.createAdapter();
            if (adapter == null) return null;
            List rows = adapter.getAllRows();
            if (position >= rows.size()) return null;
            // Example: with 5 rows, index 4 returns that row's portfolio item, while index 5
            // returns null.
            return ((CymeRexRow) rows.get(position)).getPortfolioItem();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (portfolioHelper != null) {
            // The popup controller is detached when the view is destroyed; the next onViewReady
            // creates a new one.
            portfolioHelper.detach();
            portfolioHelper = null;
        }
    }

    @Override
    public void onDetach() {
        // The listener is removed before the base detach, mirroring its registration before the
        // base attach.
        IAPartitionLogoLoader.INSTANCE.removeListener(fileDownloadListener);
        super.onDetach();
    }

    public final void onListScrolled(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        FragmentActivity activity = getActivity();
        // Only a LaunchpadFabActivity host has its FAB resized; other hosts ignore scrolling.
        if (activity instanceof LaunchpadFabActivity) {
            ((LaunchpadFabActivity) activity).shrinkExpandFab(v);
        }
    }

    public final PartitionPortfolioSubscription getModel() {
        // The cast holds because createSubscription builds a PartitionPortfolioSubscription.
        return (PartitionPortfolioSubscription) getSubscription();
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactCymeRexFragment";
    }

}
