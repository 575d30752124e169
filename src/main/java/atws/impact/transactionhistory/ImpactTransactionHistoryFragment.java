/*
 * Hosts a tabbed transaction-history screen: a ViewPager2 whose adapter maps each page type to a
 * child fragment built on first request, with a TabLayout titled through TabLayoutMediator. The
 * mode is read in onCreateGuarded from saved state or arguments, and the adapter later uses it to
 * choose its page list. Each selected page's code name is kept in pageName and persisted to
 * ConfigStorage. restoreCurrentPage then chooses the starting tab from saved state, the
 * destination argument, the persisted name, or index 0, in that order. Account sections for the
 * toolbars are built on resume and unregistered on release or refresh.
 */
package atws.impact.transactionhistory;

import app.logging.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment;
import atws.activity.jaltavio.OrdersFragment;
import atws.activity.jaltavio.TransactionsContainerFragment;
import atws.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import atws.activity.recurringinvesttment.ImpactRecurringInvestmentFragment;
import atws.activity.trades.BaseTradesFragment;
import atws.app.R;
import atws.impact.trades.ImpactTradesFragment;
import atws.impact.trades.ImpactUnlimitedTradesFragment;
import atws.shared.account.oe2.Oe2AccountSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.ConfigStorage;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.ui.PlaceHolderFragment;
import atws.shared.ui.TwsToolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.CommonUtils2;

import orders.view.RefreshListener;

public class ImpactTransactionHistoryFragment extends BaseFragment implements RefreshListener {

    /**
     * One section per activity toolbar, added in onResumeGuarded; clearToolbarItems unregisters
     * and drops them in onReleaseResources and onRefreshed.
     */
    public final List<Oe2AccountSection> toolbarItems = new ArrayList();
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public TransactionHistoryPagerAdapter pagerAdapter;

    /**
     * The child page fragments are cached here by their getters, so the adapter receives the same
     * instance for a page until a field is reset, as refreshPage does for trades.
     */
    public ImpactCarbonTransactionHistoryFragment carbonFragment;
    public OrdersFragment ordersFragment;
    public BaseRecurringInvestmentFragment recurringFragment;
    public BaseTradesFragment tradesFragment;
    public TransactionsContainerFragment transactionsFragment;
    /**
     * Code name of the last selected page, set by the page change listener, written in saveState
     * and read back in onViewReady.
     */
    public String pageName;
    public TransactionHistoryMode mode = null;

    /**
     * Stores the enum name only when a mode is set; saveState calls this only when pageName is
     * non-empty.
     */
    public final void saveMode(Bundle state) {
        if (mode != null) {
            state.putString("atws.activity.transactionhistory.mode", mode.name());
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Saved state wins over arguments, so a recreated fragment keeps its mode; this must run
        // before setupViewPager because the adapter constructor passes mode to getPages.
        mode = TransactionHistoryMode.getModeFromBundle((savedInstanceState == null) ? getArguments() : savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_transaction_history, container, false);
    }

    @Override
    public void onReleaseResources() {
        super.onReleaseResources();
        clearToolbarItems();
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        clearToolbarItems();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            final BaseActivity baseActivity = (BaseActivity) activity;
            // Adds one section per toolbar; clearToolbarItems later removes the listeners these
            // sections register.
            for (TwsToolbar toolbar : baseActivity.getToolbars()) {
                toolbarItems.add(new Oe2AccountSection(activity, toolbar));
            }
        }
    }

    private void clearToolbarItems() {
        // Each section's listener is unregistered before the list is emptied, so no section is
        // left listening without a reference.
        for (Oe2AccountSection o2a : toolbarItems) {
            o2a.unregisterListener();
        }
        toolbarItems.clear();
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        if (StringUtils.isNotEmpty(pageName)) {
            state.putString("atws.activity.tabbed.page.name", pageName);
            saveMode(state);
        }
        // The adapter's modifiers are saved whether or not a page name exists; setupViewPager
        // reads them back under the same key.
        state.putBundle("atws.activity.impact.jaltavio.ADAPTER_STATE_KEY", pagerAdapter.saveModifiers());
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        if (savedInstanceState != null) {
            pageName = savedInstanceState.getString("atws.activity.tabbed.page.name");
        }
        // Order matters: the pager and adapter must exist before the tab mediator attaches to them
        // and before restoreCurrentPage calls setCurrentItem.
        setupViewPager(view, savedInstanceState);
        setupTabLayout(view);
        restoreCurrentPage();
    }


    public final void setupViewPager(View view, Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.view_pager);
        // The callback records each selected page, so later selections are persisted without
        // further wiring.
        viewPager.registerOnPageChangeCallback(new TransactionHistoryPageChangeListener());
        pagerAdapter = new TransactionHistoryPagerAdapter(this, savedInstanceState != null ? savedInstanceState.getBundle("atws.activity.impact.jaltavio.ADAPTER_STATE_KEY") : null);
        // With the limit equal to the page count, every page is kept alive on both sides of the
        // current one, so switching tabs does not destroy the child fragments.
        viewPager.setOffscreenPageLimit(pagerAdapter.getItemCount());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Created once with this fragment's own arguments; later calls return the cached instance.
     */
    public final ImpactCarbonTransactionHistoryFragment getCarbonFragment() {
        if (carbonFragment == null) {
            carbonFragment = new ImpactCarbonTransactionHistoryFragment();
            carbonFragment.setArguments(getArguments());
        }
        return carbonFragment;
    }

    public final OrdersFragment getOrdersFragment() {
        if (ordersFragment == null) {
            ordersFragment = new ImpactOrdersFragment();
            ordersFragment.setArguments(getArguments());
            // The child's subscription is created as soon as the fragment is built, before the
            // pager attaches it.
            ordersFragment.getOrCreateSubscription();
        }
        return ordersFragment;
    }

    public final BaseRecurringInvestmentFragment getRecurringFragment() {
        if (recurringFragment == null) {
            recurringFragment = new ImpactRecurringInvestmentFragment();
            recurringFragment.setArguments(getArguments());
            recurringFragment.getOrCreateSubscription();
        }
        return recurringFragment;
    }

    /**
     * The choice between basic and unlimited trades is made only while the field is null; after
     * refreshPage clears it, the next call checks the legacy flag and restricted mode again.
     */
    public final BaseTradesFragment getTradesFragment() {
        if (tradesFragment == null) {
            // Legacy or restricted mode uses the basic trades page. Otherwise the unlimited page
            // is used. Either page's subscription is made immediately.
            if (BaseTradesFragment.useLegacyTrades() || isRestrictedMode()) {
                tradesFragment = new ImpactTradesFragment();
                tradesFragment.setArguments(getArguments());
            } else {
                tradesFragment = new ImpactUnlimitedTradesFragment();
                tradesFragment.setArguments(getArguments());
            }
            tradesFragment.getOrCreateSubscription();
        }
        return tradesFragment;
    }

    public final TransactionsContainerFragment getTransactionsFragment() {
        if (transactionsFragment == null) {
            transactionsFragment = new TransactionsContainerFragment();
            transactionsFragment.setArguments(getArguments());
            transactionsFragment.getSubscription();
        }
        return transactionsFragment;
    }

    /**
     * Picks the start tab in priority order. For example, with no saved page name and a
     * destination argument that resolves to index 2, tab 2 is shown. If that name resolves to -1,
     * the persisted name is tried; if that also fails, an error is logged and tab 0 is used.
     */
    private void restoreCurrentPage() {

        int tabIdx;
        if (StringUtils.isNotEmpty(pageName)) {
            tabIdx = TransactionHistoryPageType.resolvePageNameToIndex(pageName, mode);
        } else {
            tabIdx = -1;
        }

        Bundle args;
        // Arguments are consulted only when the saved page name was absent or did not resolve.
        if ((args = getArguments()) != null && tabIdx < 0) {
            final String pName = args.getString("atws.activity.transactionhistory.destination.tab");
            if (StringUtils.isNotEmpty(pName)) {
                tabIdx = TransactionHistoryPageType.resolvePageNameToIndex(pName, mode);
            }
        }

        if (tabIdx < 0) {
            final String codeName = ConfigStorage.instance.getTransactionHistoryTabName();
            if (StringUtils.isNotEmpty(codeName)) {
                tabIdx = TransactionHistoryPageType.resolvePageNameToIndex(codeName, mode);
                if (tabIdx == -1) {
                    // the saved tab may no longer exist or may be disabled
                    CommonUtils2.logError("ImpactTransHistoryFragment.setCurrentPage can't restore selected page from persistent. Page not found for code name: " + codeName + " or disabled");
                }
            }
        }
        // Falls back to the first page, so an absent or unresolvable name never reaches
        // setCurrentItem as a negative index.
        if (tabIdx < 0) {
            tabIdx = 0;
        }
        viewPager.setCurrentItem(tabIdx);
    }

    private boolean isRestrictedMode() {
        return TransactionHistoryUtils.isRestrictedMode(getArguments());
    }


    private void setupTabLayout(View view) {
        tabLayout = view.findViewById(R.id.tabs);

        // The layout may lack the tabs view; in that case the pager still works, but it has no
        // tabs.
        if (tabLayout != null) {
            TransactionHistoryUtils.setupTabs(tabLayout, pagerAdapter.getItemCount());
            new TabLayoutMediator(tabLayout, viewPager, this::bindTabTitle).attach();
        }
    }

    /**
     * TabLayoutMediator calls this for each tab position, and the title comes from the adapter for
     * that position.
     */
    public final void bindTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getPageTitle(position));
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        // Each added child that is a BaseFragmentHost is offered the dialog in the child manager's
        // order; the first non-null dialog is returned, and otherwise the base class handles it.
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if ((fragment instanceof BaseFragmentHost) && fragment.isAdded()) {
                    Dialog d = ((BaseFragmentHost) fragment).createDialog(dialogId, args, activity);
                    if (d != null) {
                        return d;
                    }
                }
            }
        }
        return super.createDialog(dialogId, args, activity);
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The host has no data subscription of its own; each child page creates its own
        // subscription in its getter.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactTransactionHistoryFragment";
    }

    @Override
    public void onRefresh2() {
        // The adapter is captured at call time and the refresh is posted to the pager's queue, so
        // refreshPage runs later on the UI thread with that adapter.
        final TransactionHistoryPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            viewPager.post(() -> refreshPage(adapter));
        }
    }

    /**
     * Called when the container pager is refreshed.
     */
    public final void refreshPage(TransactionHistoryPagerAdapter adapter) {

        tradesFragment = null; // reset trades tab to force creation of a new trades fragment
        adapter.notifyTradesChanged();
    }

    /**
     * The page list comes from getPages(false, mode), and pages are built through the outer
     * getters, so the fragments it returns are the same objects held in the host's fields.
     */
    public class TransactionHistoryPagerAdapter extends orders.view.TransactionHistoryPagerAdapter {


        public TransactionHistoryPagerAdapter(Fragment fragment, Bundle state) {
            super(fragment, state, TransactionHistoryPageType.getPages(false, mode));
        }

        @Override
        public void initDefaultModifiers(SparseIntArray modifiers) {
        }

        @Override
        public Fragment createFragment(int position) {
            final TransactionHistoryPageType pageType = getPageType(position);

            switch (pageType) {
                case ORDERS: {
                    return getOrdersFragment();
                }
                case TRADES: {
                    return getTradesFragment();
                }
                case TRANSACTIONS: {
                    return getTransactionsFragment();
                }
                case RECURRING: {
                    return getRecurringFragment();
                }
                case CARBON_TRANSACTIONS: {
                    return getCarbonFragment();
                }
                // Any other page type gets a placeholder numbered from 1, so position 3 yields
                // placeholder 4.
                default: {
                    return PlaceHolderFragment.newInstance(position + 1);
                }
            }
        }
    }

    public class TransactionHistoryPageChangeListener extends ViewPager2.OnPageChangeCallback {

        @Override
        public void onPageSelected(int position) {
            // Only an index inside the adapter's range is persisted; anything else is logged and
            // leaves pageName unchanged.
            if (pagerAdapter != null && position >= 0 && position < pagerAdapter.getItemCount()) {
                TransactionHistoryPageType pageType = pagerAdapter.getPageType(position);
                // The code name is kept in the field for saveState and in ConfigStorage so that a
                // later fresh start can restore the tab through restoreCurrentPage.
                pageName = pageType.codeName();
                ConfigStorage.instance.setTransactionHistoryTabName(pageName);
            } else {
                CommonUtils2.logError("ImpactTransactionHistoryFragment.PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
            }
        }
    }
}
