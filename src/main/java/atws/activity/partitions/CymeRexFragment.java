/*
 * Positions screen built on the partitioned portfolio base. It installs a
 * PositionsPartitionAdapter and then, after the base onViewReady, a PartitionedRefreshController
 * that row holders reach through getRefreshHelper. Menu callbacks rebuild the layout, reload the
 * data or switch the portfolio type on the partition model. A contract search result sets the
 * model's search text. A pending scroll-up forces the next row request to be incremental.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioRefreshController;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.LayoutManager;
import atws.shared.util.ActivityRequestCodes;

import control.Control;

import cymerex.CymeRexTableModel;

import portfolio.Position;

import app.attrs.Client;

import java.util.List;

import org.json.JSONException;

import zalbevio.ZalbeVioType;

public class CymeRexFragment extends BaseCymeRexFragment implements ConfigMenuSupport {

    public PartitionedRefreshController refreshHelper;

    public static PartitionedRefreshController getRefreshHelper(CymeRexFragment fragment) {
        return fragment.refreshHelper;
    }

    @Override
    public View createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);
        // The shared CymeRex layout is reset to its defaults whenever the view is created while
        // the client is logged out.
        if (!Client.getInstance2().isLoggedIn()) {
            LayoutManager.getCymeRexLayout().resetToDefaults();
        }
        return view;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.partitioned_portfolio;
    }

    @Override
    public boolean shouldShowMenu() {
        return true;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        // Created after super so that the adapter built in the base onViewReady already exists
        // when the controller's constructor reads it; otherwise sorting would not be requested.
        refreshHelper = new PartitionedRefreshController(getRecyclerView(), getSwipeRefreshLayout());
    }

    @Override
    public BaseCymeRexFragment.PartitionAdapter createPartitionAdapter(CymeRexTableModel partitionTable) {
        // Passes this fragment both as the enclosing instance and as the typed outer fragment, so
        // row holders can reach refreshHelper.
        return new PositionsPartitionAdapter(this, this, partitionTable);
    }

    @Override
    public List getMenuItems() {
        // If no activity is attached, the base menu items are returned instead of the positions
        // configuration list.
        BaseActivity activity = (BaseActivity) getActivity5();
        if (activity != null) {
            return PortfolioPages.POSITIONS.configItemsList(
                    activity,
                    new PortfolioPages.ConfigCallbacks() {
                        @Override
                        public RowLayout createTableModel() {
                            return CymeRexFragment.this.createTableModel();
                        }

                        @Override
                        public void onReload() {
                            CymeRexFragment.this.reloadPortfolioData();
                        }

                        @Override
                        public void onPortfolioTypeChanged(ZalbeVioType newType) {
                            // The new portfolio type goes straight to the partition model; this
                            // requires the adapter to have been set up.
                            CymeRexFragment.this.getPartitionedTable().getPartitionModel().setPortfolioType(newType);
                        }
                    });
        }
        return super.getMenuItems();
    }

    @Override
    public String getPartitionKey() {
        return "atws_convert_currency";
    }

    @Override
    public void requestRows(boolean incremental, int firstRowIndex, int lastRowIndex) {
        // A pending scroll-up is used only once: the assignment clears scrollUpPending and the
        // negation makes incremental true. For example, scrollUpPending true with incremental
        // false sends true and leaves the flag false; later calls pass incremental through
        // unchanged.
        if (scrollUpPending) {
            incremental = !(scrollUpPending = false);
        }
        super.requestRows(incremental, firstRowIndex, lastRowIndex);
    }

    public void reloadPortfolioData() {
        // Expands every partition row before Control is told about the portfolio change.
        getPartitionedTable().getPartitionModel().expandAll();
        Control.instance().propagateFlag(false);
        Control.instance().notifyPortfolioChanged();
    }

    @Override
    public void onPositionAction(Position position) {
        // Positions with hasFeature16 and without hasFlagT open the convert-or-close currency
        // sheet with the string cls1pch; all other positions take the base action.
        if (position.hasFeature16() && !position.hasFlagT()) {
            ConvertOrCloseCurrencyBottomSheetFragment.showForPosition(
                    getChildFragmentManager(),
                    requireActivity(),
                    "cls1pch",
                    position);
        } else {
            super.onPositionAction(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful contract selection that carries data with a local search text updates
        // the model; super runs in every case afterwards.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SELECT_CONTRACT && data != null) {
            String searchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (searchText != null) {
                CymeRexTableModel partitionTable = getPartitionedTable().getPartitionModel();
                partitionTable.setSearchText(searchText);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getSubscriptionName() {
        return "CymeRexFragment";
    }

    /**
     * Refresh helper
     */
    public class PartitionedRefreshController extends PortfolioRefreshController {

        /**
         * Sort is requested only when the adapter exists and its partition helper is refreshable.
         * Otherwise setSortRequested gets false, and sortRequested keeps its previous value.
         */
        public PartitionedRefreshController(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
            super(recyclerView, refreshLayout);
            CymeRexAdapter adapter = CymeRexFragment.this.getPartitionedTable();
            boolean refreshable;
            if (adapter != null) {
                refreshable = adapter.getPartitionModel().getPartitionHelper().isRefreshable();
                sortRequested = refreshable;
            } else {
                refreshable = false;
            }
            setSortRequested(refreshable);
        }

        @Override
        public void onDataChanged() {
            super.onDataChanged();
            // After the base handling, every data change resets the adapter's state.
            CymeRexFragment.this.getPartitionedTable().resetState();
        }

        @Override
        public Activity getActivity8() {
            // Gives the base controller the fragment's current activity.
            return CymeRexFragment.this.getActivity();
        }
    }
}
