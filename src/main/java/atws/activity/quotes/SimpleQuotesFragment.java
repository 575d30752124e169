/*
 * Shows one quote page at a time inside a ViewFlipper, through the inner QuotesPager, with swiping
 * and the navigation drawer's page stepping turned off. The first resume wires a rows adapter to
 * the data model and builds the pager. It then waits for layout before refreshing the current
 * page. Before a switch, the pager saves the scroll state of the outgoing page and deactivates its
 * adapter. It then selects the new page in the page tracker, activates that page's adapter,
 * restores its scroll and subscribes its rows. Row clicks pass through the subscription's record
 * editor before contract details open, and reordered rows are stored through the tracker.
 */
package atws.activity.quotes;

import quotes.QuotesAdapter;
import quotes.QuotesCallbacks;
import app.quotes.QuotesSubscription;
import app.quotes.TableStyle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;
import app.quotes2.QuotePageHost;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;

import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.ui.ActivityHolder;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.SelectContractIntents;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;
import utils.DirtyTrackingList;

public abstract class SimpleQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> implements QuotesCallbacks, RootContainerActivity.RootContainerFragment {

    /**
     * Null until the first onResumeGuarded, which tells a first resume from later ones; until then
     * the holder, adapter and page model getters return null.
     */
    public QuotesPager m_pager;

    public SimpleQuotesFragment() {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("SimpleQuotesFragment()");
        }
    }

    @Override
    public int getCurrentPageIndex() {
        return getPageTracker().getSelectedIndex();
    }

    @Override
    public void onLayoutReady() {
        // Reached after awaitLayoutThenCallback, which only the first resume requests. It
        // refreshes the shown page, then runs the onHeaderReady hook.
        if (m_pager != null) {
            m_pager.refreshCurrentPage();
        }
        onHeaderReady();
    }

    /** The page and its header row are laid out; subclasses may act on it. */
    public void onHeaderReady() {
    }

    /** The pages were rebuilt after a refresh; subclasses may act on it. */
    public void onRefreshHook() {
    }

    /** The simple quote lists have no expanded row to show details in. */
    @Override
    public boolean isRowAttached() {
        return false;
    }

    @Override
    public PageSwiper.PageHolder getTableHolder() {
        return m_pager != null ? m_pager.getCurrentPageHolder() : null;
    }

    @Override
    public QuotesAdapter getAdapter() {
        if (m_pager != null) {
            PageSwiper.PageHolder holder = getTableHolder();
            if (holder != null) {
                // createPageHolder hands the adapter to each QuotesPage as its data, so pages
                // built here hold a QuotesAdapter.
                return (QuotesAdapter) holder.getData();
            }
        }
        return null;
    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable getNavDrawable(TwsToolbar toolbar) {
        // A screen opened in the root gets the default drawable; any other gets a back arrow.
        return canNavigateAwayFromFragment() ? TwsToolbar.defaultNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public QuotePageHost getPageModel() {
        return getAdapter();
    }

    @Override
    public void onResumeGuarded() {

        // Once m_pager is set it is never cleared here, so reopen is true only on the first resume
        // of this instance.
        boolean reopen = m_pager == null;
        if (reopen) {
            // Outside the root a new TableStyle is made and kept on the model. In the root the
            // model's existing adapter is reused and pointed at this fragment, so its callbacks
            // reach the live instance.
            if (!getDataModel().isOpenInRoot()) {
                dataSource = new TableStyle(this);
                getDataModel().setRowsAdapter(dataSource);
            } else {
                dataSource = getDataModel().getRowsAdapter();
                dataSource.setFragment(this);
            }

            m_pager = new QuotesPager(this, (ViewFlipper) getView().findViewById(R.id.swiper));
        } else if (getDataModel().isSelectionPending() && getPageTracker().hasExternalChanges()) {
            // A watchlist was saved in the store while the screen was away (the editor): the
            // pages were read again and the pager is made again as the selection is restored.
            getDataModel().setLoading(true);
        }
        // Restores the current page's scroll state, when a page holder exists, before the base
        // class resumes.
        subscribeRows();
        super.onResumeGuarded();
        if (reopen) {
            awaitLayoutThenCallback();
        }
    }

    @Override
    public boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void refreshSelectedRows(String[] ids) {
        DirtyTrackingList<QuotePersistentItem> rows = getAdapter().getQuotePage().getRows();
        // Works on a copy so the live list can be changed inside the loop.
        List<QuotePersistentItem> tmpRows = new ArrayList<QuotePersistentItem>(rows);
        List<String> newIds = Arrays.asList(ids);
        // Rows with an id are re-inserted at their position in ids; rows whose id is missing from ids are dropped
        for (QuotePersistentItem qr : tmpRows) {
            String uniId = qr.getUniqueId();
            if (StringUtils.isNotEmpty(uniId)) {
                rows.remove(qr);
            }
            // Example: rows A, B, C with ids a, b, c and ids [c, a]. A is removed and put at 1,
            // giving [B, A, C]. B is removed and not put back, giving [A, C]. C is removed and put
            // at 0, giving [C, A]. Rows with an empty id stay where they were.
            int idx = StringUtils.isNotEmpty(uniId) ? newIds.indexOf(uniId) : -1;
            if (idx >= 0) {
                rows.add(idx, qr);
            }
        }
        // The new order is saved through the tracker before the adapter redraws.
        getPageTracker().store();

        getAdapter().refresh();
    }

    @Override
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean canNavigateAwayFromFragment() {
        // With no subscription, the screen counts as not in the root.
        return getQuotesSubscription() != null ? getQuotesSubscription().isOpenInRoot() : false;
    }

    @Override
    public boolean isNavigationOverridden(Activity navigationActivity) {
        // Navigation always becomes contract selection under the SELECT_CONTRACT request code. Its
        // result comes back through onActivityResult2.
        startActivityForResult(SelectContractIntents.createBaseIntent(navigationActivity), ActivityRequestCodes.SELECT_CONTRACT);
        return true;
    }

    @Override
    public final BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        // The nested key is named by the class. Its parent is the host BaseActivity's key, or null
        // when the host is some other activity.
        if (isNestedSubscription()) {
            FragmentActivity activity = getActivity();
            BaseSubscription.SubscriptionKey parentKey = null;
            if (activity instanceof BaseActivity) {
                parentKey = ((BaseActivity) activity).getSubscriptionCallbacks();
            }
            return new BaseSubscription.SubscriptionKey(getClass().getName())
                    .withParent(parentKey);
        }
        return super.getSubscriptionCallbacks();
    }

    @Override
    public boolean isDrawerAllowed() {
        return true;
    }

    @Override
    public void subscribeRows() {
        PageSwiper.PageHolder holder = getTableHolder();
        if (holder != null) {
            getAdapter().restoreScrollState(holder.getRecyclerView());
        }
    }

    @Override
    public QuotesPageTracker getPageTracker() {
        return getDataModel() == null ? null : getDataModel().getPageTracker();
    }

    @Override
    public void rebuildPages(final boolean restoredSession) {
        QuotesSubscription model = getDataModel();
        // Runs only when the model asks for a refresh. The page manager is dropped before
        // m_pager.refresh rebuilds the pages, and rows are subscribed only after the toolbar and
        // symbol flags are reset.
        if (model.isNeedsRefresh()) {
            model.setLoading(false);
            model.onRelogin();
            model.setPageManager(null);
            m_pager.refresh();
            model.resetToolbarState();
            updateSymbolFlags();
            subscribeRows();
            // The reload stays pending only for a restored session.
            setReloadPending(restoredSession);
            onRefreshHook();
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab) {
    }

    @Override
    public PageSwiper.PageHolder createPageHolder(QuotesAdapter adapter, QuotePage quotePage) {
        // Inflated with no parent; the page's list is the quotes_list view.
        View v = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
        OneWayScrollPaceableRecyclerView list = (OneWayScrollPaceableRecyclerView) v.findViewById(R.id.quotes_list);
        return new QuotesPage(adapter, v, list, createItemDecoration(), quotePage);
    }

    public boolean isNestedSubscription() {
        return true;
    }

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... reusableParmas) {
        // The reusable parameters are ignored; only the key and the page name from
        // getQuotesPageName are used.
        return new QuotesSubscription(key, getQuotesPageName());
    }

    public DividerItemDecoration2 createItemDecoration() {
        return new DividerItemDecoration2(getContext());
    }

    @Override
    public int getViewType(PageSwiper.PageIndex pageIndex) {
        // Ignores pageIndex and always answers with the tracker's selected index, so a switch
        // lands on whatever page the tracker already selected.
        return getCurrentPageIndex();
    }

    public final void showRowDetails(final QuotesAdapter adapter, final QuotesTableRow row) {
        openContractDetails(adapter, row, shouldSubscribeOnResume(), null);
    }

    @Override
    public void applyColumnFilter(ExpanderChartCell contractRowCell) {
    }

    @Override
    public void onPlaceholderRowClicked() {

        QuotePage page = getPageTracker().getCurrentPage();

        // The web app opens only for a watchlist page that has rows or still needs a watchlist
        // sync.
        if (page.isWatchlist() && (!page.getRows().isEmpty() || ((QuotesSubscription) getSubscription()).needsWatchlistSync())) {
            openDefaultMarketDataWebApp();
        }
    }

    @Override
    public QuotesPager getTableController() {
        return m_pager;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Results are not handled here but deferred.
        deferActivityResult(requestCode, resultCode, data);
    }

    public RecyclerView.OnScrollListener createScrollListener() {
        // By default null, so QuotesPage adds no extra scroll listener.
        return null;
    }

    @Override
    public void onRowSelected(QuotesTableRow row, QuotesAdapter adapter, int position) {
        Record record = row.getRecord();
        // A row without a record is logged and ignored. Otherwise the record editor gets a
        // callback that opens the row's details.
        if (record == null) {
            logger().err(".contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        ((QuotesSubscription) getSubscription()).openRecordEditor(getActivity(), record, () -> showRowDetails(adapter, row));
    }

    /**
     * Page holder that sets up one quote list. It gives the list no item animator, blocks vertical
     * scrolling, and attaches the row click listener and a visible-rows scroll listener.
     */
    public class QuotesPage extends PageSwiper.PageHolder {

        public final OneWayScrollPaceableRecyclerView m_recyclerView;
        public final VisibleRowsScrollListener m_scrollListener;

        public QuotesPage(QuotesAdapter data, View rootView, OneWayScrollPaceableRecyclerView recyclerView,
                   DividerItemDecoration2 itemDecoration, QuotePage page) {

            super(data, rootView, recyclerView, null, page);
            m_recyclerView = recyclerView;
            m_recyclerView.addItemDecoration(itemDecoration);
            m_recyclerView.setItemAnimator(null);
            recyclerView.setVerticalScrollAllowed(false);
            recyclerView.setOnRowClickListener(rowClickListener);
            m_scrollListener = new VisibleRowsScrollListener();
            recyclerView.addOnScrollListener(m_scrollListener);
            // A subclass listener is added only when createScrollListener returns one.
            if (createScrollListener() != null) {
                recyclerView.addOnScrollListener(createScrollListener());
            }

            // The root view carries its list as its tag.
            rootView.setTag(recyclerView);
            AccessibilityHelper.postSetDefaultDelegate(recyclerView);
        }

        @Override
        public void onDispose() {
            super.onDispose();
            OneWayScrollPaceableRecyclerView table = getRecyclerView();
            // Detaches the click listener and this page's own scroll listener, so a disposed page
            // no longer reacts to row clicks.
            table.setOnRowClickListener(null);
            table.removeOnScrollListener(m_scrollListener);
        }

        @Override
        public void onShow() {
            super.onShow();
            // The visible rows are recomputed each time the page is shown.
            m_scrollListener.updateVisibleRows(m_recyclerView, true);
        }
    }

    public class QuotesPager extends PageSwiper {

        public QuotesPager(ActivityHolder activityHolder, ViewFlipper viewFlipper) {
            super(activityHolder, viewFlipper, true);
        }

        @Override
        public void prepareSwitch(PageIndex pageIndex) {

            // Without a tracker nothing is saved or torn down.
            if (SimpleQuotesFragment.this.getPageTracker() == null) {
                CommonUtils2.logWarning("onBeforeChange with no current page");
                return;
            }

            PageSwiper.PageHolder holder = getCurrentPageHolder();
            if (holder != null) {
                QuotesAdapter adapter = (QuotesAdapter) holder.getData();
                // The outgoing page keeps its scroll position, stops updates and drops its rows,
                // and full relayout is turned off for it.
                adapter.saveScrollState(holder.getRecyclerView());
                adapter.deactivate();
                adapter.clearAll();
                ((FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager()).setFullRelayout(false);
            }
        }

        @Override
        public void beforeSwitch(PageIndex pageIndex) {
            // The tracker is moved to the new page first, so getCurrentPageHolder returns the page
            // being shown. Pages are built on demand when none exists yet.
            int viewIndex = SimpleQuotesFragment.this.getViewType(pageIndex);
            SimpleQuotesFragment.this.getPageTracker().selectPage(viewIndex);

            PageSwiper.PageHolder holder = getCurrentPageHolder();
            if (holder == null) {
                ensurePages();
                holder = getCurrentPageHolder();
            }
            QuotesAdapter adapter = (QuotesAdapter) holder.getData();
            QuotePage quotePage = adapter.getQuotePage();
            adapter.updateFrom(quotePage);
            adapter.setListener(SimpleQuotesFragment.this.dataSource);
            adapter.activate();
            SimpleQuotesFragment.this.updateSymbolFlags();
            RecyclerView recyclerView = holder.getRecyclerView();
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Full relayout is turned on before the scroll state is restored;
            // prepareRelayout(false) then readies the layout manager.
            layoutManager.setFullRelayout(true);
            adapter.restoreScrollState(recyclerView);
            layoutManager.prepareRelayout(false);
            refreshPage(adapter);
            // Rows are subscribed only after the adapter is active and wired to dataSource.
            SimpleQuotesFragment.this.getDataModel().subscribeRows2();
        }

        private void refreshPage(QuotesAdapter adapter) {
            // With data, the selection is refreshed 1500 ms later on the list's handler. Without
            // data, the row state is cleared at once.
            if (adapter.hasData()) {
                PageHolder holder = getPager(SimpleQuotesFragment.this).getCurrentPageHolder();
                if (holder != null) {
                    holder.getRecyclerView().postDelayed(() -> completePageRefresh(adapter), 1500);
                }
            } else {
                adapter.clearRowsState();
            }
        }

        private static void completePageRefresh(QuotesAdapter adapter) {
            adapter.refreshSelection();
        }

        /**
         * Used by onLayoutReady; it does nothing when there is no current page.
         */
        public void refreshCurrentPage() {
            PageSwiper.PageHolder holder = getCurrentPageHolder();
            if (holder != null) {
                refreshPage((QuotesAdapter) holder.getData());
            }
        }

        @Override
        public void onSwitchStarted() {
        }


        @Override
        public boolean canShowNext() {
            // Both neighbours are reported as unavailable, so the flipper offers no next or
            // previous page.
            return false;
        }

        @Override
        public boolean canShowPrevious() {
            return false;
        }


    }

    /**
     * Gives the pager outside an instance; it is null before the first resume.
     */
    public static SimpleQuotesFragment.QuotesPager getPager(SimpleQuotesFragment fragment) {
        return fragment.m_pager;
    }

}
