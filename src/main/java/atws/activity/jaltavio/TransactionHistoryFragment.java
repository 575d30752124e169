/*
 * Runs a tabbed screen in which each tab is a child fragment: orders, trades, transactions,
 * recurring investments, and two LorvaVia hosts for direct debits and check history. The page list
 * is built from the view model's mode and from whether the launch arguments carry destination or
 * trade data. The inner ViewPager2 adapter maps each position to a page type and returns the
 * cached child for it, creating children lazily through the getter methods. Filters, dialogs, menu
 * items and back presses are forwarded to the child that owns the current tab. Clearing arguments
 * goes through resetTransactionHistory, which also schedules a page-list rebuild. The selected
 * tab's name is stored in ConfigStorage and reopened when no destination page is given.
 */
package atws.activity.jaltavio;

import static atws.shared.transactionhistory.TransactionHistoryPageType.CHECK_HISTORY;
import static atws.shared.transactionhistory.TransactionHistoryPageType.DIRECT_DEBITS;
import static atws.shared.transactionhistory.TransactionHistoryPageType.ORDERS;
import static atws.shared.transactionhistory.TransactionHistoryPageType.RECURRING;
import static atws.shared.transactionhistory.TransactionHistoryPageType.TRADES;
import static atws.shared.transactionhistory.TransactionHistoryPageType.TRANSACTIONS;
import static atws.shared.transactionhistory.TransactionHistoryPageType.byCodeName;
import static atws.shared.transactionhistory.TransactionHistoryUtils.getDestinationPage;
import static atws.shared.transactionhistory.TransactionHistoryUtils.hasTradeArgs;
import static atws.shared.transactionhistory.TransactionHistoryUtils.isDestinationArgs;
import static atws.shared.transactionhistory.TransactionHistoryUtils.setupTabs;

import account.AccountListener2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.SharedBaseFragment;
import atws.activity.base.ToolbarHelper;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.directdebit.DirectDebitController;
import atws.activity.lorvavia.directdebit.LorvaViaDdHostFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.PortfolioOrdersFragment;
import atws.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import atws.activity.trades.BaseTradesFragment;
import atws.activity.trades.TradeFilterListener;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.unlimited.UnlimitedTradesFragment;
import atws.activity.trades.unlimited.UnlimitedTradesListener;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.ui.OptionalTextBinder;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.LoginTypeWatermarkView;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.ui.manageitems.ManageItemsActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.base3.UpperCaseKey;

import kotlin.Unit;

import l10n.L10n;

import org.json.JSONException;

import prefs.SharedPrefs;

import searchkeys.SearchKeyFactory;

import utils.PrivacyModeSnackbar;
import utils.TwsLocalBroadcastObserver;

import orders.view.RefreshListener;
import orders.view.TransactionHistorySubscription;
import orders.view.TransactionHistoryViewModel;

/**
 * Implements the trade filter, root-container, config-menu, refresh and fragment-host callbacks;
 * most of them forward to the child at the current pager position.
 */
public class TransactionHistoryFragment extends BaseFragment<TransactionHistorySubscription> implements TradeFilterListener, RootContainerActivity.RootContainerFragment, ConfigMenuSupport, RefreshListener, BaseFragmentHost {
    /**
     * Cached child fragments. Each is set either by its lazy getter or, after restoration, by
     * onAttachFragment, so both paths must be kept in step when a child type is added.
     */
    @Nullable
    public BaseTradesFragment tradesFragment;
    @Nullable
    public OrdersFragment ordersFragment;
    @Nullable
    public TransactionsContainerFragment transactionsFragment;
    @Nullable
    public TwsRecurringInvestmentFragment recurringInvestmentFragment;

    /**
     * Both are built together by createLorvaViaFragments and cleared together by
     * invalidateLorvaViaPages; the check history field is typed as the base host but holds a
     * LorvaViaDdHostFragment.
     */
    @Nullable
    public LorvaViaDdHostFragment directDebitsFragment;
    @Nullable
    public LorvaViaHostFragment checkHistoryFragment;

    /**
     * Created in onCreateGuarded2; getTitleString, getPages and isTransferHistoryMode fall back to
     * defaults while it is still null.
     */
    public TransactionHistoryViewModel viewModel;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Null until createContentView runs. selectPage, invalidateLorvaViaPages, containsPage and
     * schedulePagesUpdate check for that, while other methods dereference it directly and so
     * require the view to exist.
     */
    @Nullable
    public TransactionHistoryPagerAdapter pagerAdapter;
    /**
     * Both LorvaVia children are LorvaViaDdHostFragment instances, so this argument is the only way
     * onAttachFragment can route a restored child to the right field. Bundle.getInt returns 0 for
     * a missing key, and 0 matches neither DEBIT nor CHECK, so such a child is ignored.
     */
    private static final String IB_KEY_TRANSACTION_TYPES = "atws.activity.jaltavio.TransactionHistoryFragment.IB_KEY_TRANSACTION_TYPES";
    private static final int DEBIT = 1;
    private static final int CHECK = 2;

    /**
     * Set by updateTitle; getTitle shows it when it is non-null and otherwise shows the
     * orders-and-trades string.
     */
    public CharSequence customTitle;
    public AccountChoicerPanel accountSelector;
    /**
     * Kept so that a direct debits host built later by createLorvaViaFragments also receives the
     * anchor.
     */
    public View lorvaViaAnchorView;

    /**
     * Holds the adapter's modifier bundle, written in saveState and passed back to the adapter
     * constructor in createContentView.
     */
    private static final String ADAPTER_STATE_KEY = "atws.activity.jaltavio.ADAPTER_STATE_KEY";

    /**
     * A single instance is added and removed, so the removals in onPauseGuarded and onRefreshed
     * match the registration in onResumeGuarded.
     */
    public final AccountListener2 updateCallback = () -> refreshFromPlatform();

    /**
     * True when the launch arguments point at a destination page or carry trade data; the result
     * both hides the orders counter and feeds getPages.
     */
    private boolean hasHistoryArguments() {
        Bundle arguments = getArguments();
        return isDestinationArgs(arguments) || hasTradeArgs(arguments);
    }

    /**
     * The legacy trades fragment is used when the legacy flag is set or when the arguments name a
     * destination; otherwise the unlimited one is used. The field is always replaced, which is how
     * onRefresh2 rebuilds the trades page. The child gets this fragment's arguments object and has
     * its subscription made immediately.
     */
    public final void createTradesFragment() {
        if (BaseTradesFragment.useLegacyTrades() || isDestinationFromArgs()) {
            tradesFragment = new TradesFragment();
        } else {
            tradesFragment = new UnlimitedTradesFragment();
        }
        tradesFragment.setArguments(getArguments());
        tradesFragment.getOrCreateSubscription();
    }

    /**
     * Always builds both LorvaVia hosts together, so a call made because only one field is null also
     * replaces the other instance. Slot 0 of the args array goes to direct debits and slot 1 to
     * check history. Each is tagged with IB_KEY_TRANSACTION_TYPES so onAttachFragment can tell
     * them apart later. Only the direct debits host receives the anchor view.
     */
    public final void createLorvaViaFragments() {
        // The code writes to indexes 0 and 1 below, so the returned array must hold at least two
        // bundles.
        Bundle[] bundles = DirectDebitController.createArgsArray(true, true, 1, 2);

        directDebitsFragment = new LorvaViaDdHostFragment();
        bundles[0].putInt(IB_KEY_TRANSACTION_TYPES, DEBIT);
        directDebitsFragment.setArguments(bundles[0]);
        // The anchor may not be set yet; setLorvaViaAnchorView passes it on later if this host
        // already exists.
        if (lorvaViaAnchorView != null) {
            directDebitsFragment.setConfigureView(lorvaViaAnchorView);
        }

        checkHistoryFragment = new LorvaViaDdHostFragment();
        bundles[1].putInt(IB_KEY_TRANSACTION_TYPES, CHECK);
        checkHistoryFragment.setArguments(bundles[1]);
    }

    @Override
    public String getSubscriptionName() {
        return "TransactionHistoryFragment";
    }

    /**
     * The extra args are ignored; every subscription is built from the key alone.
     */
    @Override
    public TransactionHistorySubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new TransactionHistorySubscription(key);
    }

    /**
     * The mode comes from the launch arguments and is fixed before any view or page list is built;
     * the screen's subscription is made then.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // Scoped to this fragment through ViewModelProvider, so the same instance survives
        // configuration changes for as long as the fragment does.
        viewModel = new ViewModelProvider(this).get(TransactionHistoryViewModel.class);
        viewModel.setMode(TransactionHistoryMode.getModeFromBundle(getArguments()));
        getOrCreateSubscription();
    }

    /**
     * The four regular child fragments are created before the adapter; the LorvaVia hosts stay lazy
     * until their positions are bound. Setting the offscreen limit to the page count keeps every
     * page alive, and user swiping is off, so pages change only through tab taps or
     * setCurrentItem. The destination page is selected after setAdapter so its index already
     * exists.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transaction_history, container, false);

        accountSelector = AccountChoicerPanel.createDefault(getActivity());
        ViewGroup accountSelectorContainer = rootView.findViewById(R.id.account_selector_container);
        accountSelector.addTo(accountSelectorContainer);
        // The account selector row is hidden only for single-account users when no login-type
        // watermark is visible.
        if (!Control.getInstance().isMultiAccount() && !LoginTypeWatermarkView.Companion.isVisible()) {
            accountSelectorContainer.setVisibility(View.GONE);
        }

        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tabs);
        coordinatorLayout = rootView.findViewById(R.id.coordinator);

        // Calling these getters creates the four regular children now, so the adapter and
        // onResumeGuarded find them non-null.
        getOrdersFragment();
        getTradesFragment();
        getTransactionsFragment();
        getRecurringInvestmentFragment();

        // Saved modifiers are passed only when the fragment is recreated; on first creation the
        // adapter gets null.
        pagerAdapter = new TransactionHistoryPagerAdapter(this, savedInstanceState != null ?
                savedInstanceState.getBundle(ADAPTER_STATE_KEY) : null, getPages());
        final int pageCount = pagerAdapter.getItemCount();
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(pagerAdapter);

        selectDestinationPage();
        setupTabs(tabLayout, pageCount);
        // The mediator creates one tab per page and calls configureTab for each one, which is
        // where the orders counter is first shown.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();
        return rootView;
    }

    /**
     * Page and toolbar refresh happen only once both orders and trades children exist. The
     * recurring-investment listener added here is removed in onPauseGuarded and onRefreshed.
     */
    @Override
    public void onResumeGuarded() {
        // The selector is created in createContentView, so it is null if the view was never built.
        if (accountSelector != null) {
            accountSelector.activate();
        }

        if (tradesFragment != null && ordersFragment != null) {
            pagerAdapter.scheduleUpdatePages();
            updateTitle(getTitleString());
            updateToolbar(true);
        }

        RecurringInvestmentManager.getInstance().addAccountListener(updateCallback);
    }

    @Override
    public void onPauseGuarded() {
        RecurringInvestmentManager.getInstance().removeAccountListener(updateCallback);
        super.onPauseGuarded();
    }

    @Override
    public void onRefreshed() {
        // Deactivates the selector that onResumeGuarded activates and drops the same account
        // listener that onPauseGuarded drops.
        if (accountSelector != null) {
            accountSelector.deactivate();
        }
        RecurringInvestmentManager.getInstance().removeAccountListener(updateCallback);
        super.onRefreshed();
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        // The orders child is asked first, then trades, then the base class. The first non-null
        // dialog wins, so for a dialog id that both children handle, the orders version opens.
        Dialog ret = getOrdersFragment().createDialog(dialogId, args, activity);
        if (ret == null) {
            ret = getTradesFragment().createDialog(dialogId, args, activity);
        }
        return ret == null ? super.createDialog(dialogId, args, activity) : ret;
    }

    @Override
    public boolean onDialogAction(int actionId, Dialog dialog, Bundle args) {
        // Uses the same order as createDialog; the first handler that returns true ends the chain.
        if (getOrdersFragment().onDialogAction(actionId, dialog, args)) {
            return true;
        }
        if (getTradesFragment().onDialogAction(actionId, dialog, args)) {
            return true;
        }
        return super.onDialogAction(actionId, dialog, args);
    }

    /**
     * Returns the filter key of the current tab. It is null for transactions and LorvaVia tabs, and
     * before the pager exists.
     */
    @Nullable
    public UpperCaseKey getCurrentNavItem() {
        UpperCaseKey key = null;
        if (viewPager != null) {
            int currentTab = viewPager.getCurrentItem();
            // pagerAdapter is treated as non-null whenever viewPager is, because createContentView
            // assigns both.
            if (pagerAdapter.isOrdersAt(currentTab)) {
                key = getOrdersFragment().getOrderFilter();
            } else if (pagerAdapter.isTradesAt(currentTab)) {
                key = getTradesFragment().getDisplayFilter();
            } else if (pagerAdapter.isRecurringAt(currentTab)) {
                key = getRecurringInvestmentFragment().getCurrentSelection();
            }
        }

        return key;
    }

    /**
     * Every tab uses the custom tab layout so that updateTabCounter can find its counter view.
     * Only the orders tab gets a counter, and the counter is hidden when the launch arguments
     * target a destination or carry trade data.
     */
    public final void configureTab(TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.tws_tab_item);
        tab.setText(pagerAdapter.getPageTitle(position));

        boolean showCounter = !hasHistoryArguments();
        if (pagerAdapter.getPosition(ORDERS) == position)
            updateTabCounter(tab, showCounter, viewModel.getOrdersCounter());
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        // Each new orders counter from the view model updates the orders tab badge while the view
        // lifecycle is active.
        viewModel.observe(getViewLifecycleOwner(), this::updateOrdersTabCounter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The selected page's code name is stored, so selectDestinationPage reopens the
                // same tab next time when the arguments give no destination.
                TransactionHistoryPageType pageType = getPagerAdapterOf(TransactionHistoryFragment.this).getPageType(position);
                ConfigStorage.INSTANCE.setTransactionHistoryTabName(pageType.codeName());
                super.onPageSelected(position);
            }
        });
        // Registers through the view lifecycle for the manage-items save broadcast and the
        // privacy-mode broadcast, which are handled by onManageItemsChanged and
        // onPrivacyModeException.
        getViewLifecycleOwner().getLifecycle().
                addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.MANAGE_ITEMS_SAVED"), this::onManageItemsChanged));
        getViewLifecycleOwner().getLifecycle().
                addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.PRIVACY_MODE_EXCEPTION"), this::onPrivacyModeException));
        // Every layout pass checks whether the LorvaVia pages must be rebuilt; the check only
        // reads and clears one flag.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    public final void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        refreshLorvaViaPagesIfNeeded();
    }

    /**
     * Bumps the adapter modifiers for both LorvaVia page types and drops the held instances, so the
     * next createFragment for those positions builds fresh hosts through createLorvaViaFragments. It
     * then notifies only the positions that currently hold one of the two types. It does nothing
     * when neither host exists, and logs and returns if the adapter is not created yet.
     */
    public final void invalidateLorvaViaPages() {
        // The fields are copied into locals first because they are set to null below.
        LorvaViaDdHostFragment dd = directDebitsFragment;
        LorvaViaHostFragment cash = checkHistoryFragment;
        if (pagerAdapter == null) {
            getLog().warning(".invalidateLorvaViaPages can't invalidate pages. Adapter is null");
            return;
        }

        if (dd != null || cash != null) {
            pagerAdapter.removeLorvaViaPages();
            directDebitsFragment = null;
            checkHistoryFragment = null;

            // Positions are looked up instead of assumed, because the page list depends on the
            // mode and the user's tab settings; a type that is not shown gives -1 and is skipped.
            final List<TransactionHistoryPageType> currentPages = pagerAdapter.getPageTypesOf();
            final int checkHistoryIndex = currentPages.indexOf(CHECK_HISTORY);
            if (checkHistoryIndex > -1) {
                pagerAdapter.notifyItemChanged(checkHistoryIndex);
            }

            final int directDebitIndex = currentPages.indexOf(DIRECT_DEBITS);
            if (directDebitIndex > -1) {
                pagerAdapter.notifyItemChanged(directDebitIndex);
            }
        }
    }

    /**
     * getAndSet(false) consumes the flag, so one invalidation of the subscription causes exactly
     * one rebuild of the LorvaVia pages.
     */
    public final void refreshLorvaViaPagesIfNeeded() {
        if (getSubscription().getInvalidated().getAndSet(false)) {
            invalidateLorvaViaPages();
        }
    }

    /**
     * False before onCreateGuarded2 has set the view model.
     */
    public final boolean isTransferHistoryMode() {
        return viewModel != null && viewModel.getMode() == TransactionHistoryMode.TRANSFER_HISTORY;
    }

    @Override
    public boolean isFeedbackHidden() {
        // Feedback stays hidden in every mode except transfer history.
        return !isTransferHistoryMode();
    }

    @Override
    public String getTitle() {
        return customTitle != null ? customTitle.toString() : L10n.getString(R.string.ORDERS_AND_TRADES);
    }

    @Override
    public String getSubtitle() {
        return "noFilter";
    }

    /**
     * Clears the orders filter and its conid/exchange, refreshes trade counters and clears the
     * recurring selection. The true flag is the same force-query argument that applyFilter passes
     * through.
     */
    public void resetFragments() {
        getOrdersFragment().applyOrderFilter(null, true);
        getOrdersFragment().setConidExchange(null);
        getTradesFragment().updateCounters();
        getRecurringInvestmentFragment().setCurrentSelection(null, true);
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        // A nav menu click is consumed only when destination arguments were present and have been
        // cleared.
        return clearSearchIfNeeded();
    }

    @Override
    public boolean canNavigateAwayFromFragment() {
        // Leaving is allowed when the current tab has no filter key or the key is not valid. A
        // valid orders or trades filter key gives false, so the user stays on the filtered list.
        final UpperCaseKey currentKey = getCurrentNavItem();
        return currentKey != null ? !UpperCaseKey.isValid(currentKey) : true;
    }

    @Override
    public boolean isSwipeBlocked() {
        // Resets every child filter and the search arguments, refreshes the toolbar and title, and
        // always returns true.
        resetFragments();
        // Reads the stored tab name rather than the pager, so orders are refreshed when the last
        // stored tab was orders.
        final TransactionHistoryPageType currentTabName = byCodeName(ConfigStorage.INSTANCE.getTransactionHistoryTabName());
        if (currentTabName == ORDERS) {
            refreshOrders();
        }
        updateToolbar(false);
        getTradesFragment().refreshAdapter();
        // Requires launch arguments to exist; getArguments is dereferenced without a null check.
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        resetTransactionHistory();
        updateTitle(getTitleString());
        return true;
    }

    /**
     * Lazily creates the portfolio orders child, passing it the same arguments object this
     * fragment holds, and makes its subscription at once.
     */
    public OrdersFragment getOrdersFragment() {
        if (ordersFragment == null) {
            ordersFragment = new PortfolioOrdersFragment();
            ordersFragment.setArguments(getArguments());
            ordersFragment.getOrCreateSubscription();
        }
        return ordersFragment;
    }

    /**
     * Lazily creates the recurring investment child from this fragment's arguments, in the same
     * way as the other children.
     */
    public TwsRecurringInvestmentFragment getRecurringInvestmentFragment() {
        if (recurringInvestmentFragment == null) {
            recurringInvestmentFragment = new TwsRecurringInvestmentFragment();
            recurringInvestmentFragment.setArguments(getArguments());
            recurringInvestmentFragment.getSubscription();
        }
        return recurringInvestmentFragment;
    }

    /**
     * A destination page in the arguments takes priority. Otherwise the tab stored by the
     * page-change callback is reopened, and selectPage ignores a null type or a type that is not
     * in the list.
     */
    public final void selectDestinationPage() {
        TransactionHistoryPageType destPageType = getDestinationPage(getArguments());
        getLog().log(".setCurrentPage: destinationTab=" + destPageType, true);
        selectPage(destPageType == null ? byCodeName(ConfigStorage.INSTANCE.getTransactionHistoryTabName()) : destPageType);
    }

    /**
     * Requires both the adapter and the pager to exist.
     */
    public TransactionHistoryPageType getCurrentPageType() {
        return getPagerAdapterOf(this).getPageType(viewPager.getCurrentItem());
    }

    /**
     * Stores the mode in shared preferences, then starts the manage-items screen for
     * TRANSACTION_HISTORY_PAGES, the same key that onManageItemsChanged matches when the save
     * broadcast arrives.
     */
    public final void openManageTabs() {
        TransactionHistoryMode mode = viewModel.getMode();
        SharedPrefs.INSTANCE.putString("atws.activity.transactionhistory.mode", mode.name());
        ManageItemsActivity.Companion.start(getActivity(), "TRANSACTION_HISTORY_PAGES", false);
    }

    /**
     * Looks up the type in the current page list. A null type, a missing adapter or a type not in
     * the list leaves the pager unchanged. When the page is found, the switch happens without
     * smooth scrolling.
     */
    public final void selectPage(@Nullable TransactionHistoryPageType pageType) {
        TransactionHistoryPagerAdapter adapter = pagerAdapter;
        if (pageType == null || adapter == null) {
            return;
        }
        final List<TransactionHistoryPageType> currentPages = adapter.getPageTypesOf();
        final int indexOfItemToSelect = currentPages.indexOf(pageType);
        if (indexOfItemToSelect == -1) {
            return;
        }

        ViewPager2 viewPager = this.viewPager;
        if (viewPager != null) {
            getLog().log(".setCurrentPage: pageType=" + pageType + "; setCurrentItem(" + indexOfItemToSelect + ")", true);
            viewPager.setCurrentItem(indexOfItemToSelect, false);
        }
    }

    @Override
    public boolean isSearchVisible() {
        // Search is hidden while the screen is opened for a specific destination.
        return !isDestinationArgs(getArguments());
    }

    /**
     * Short-circuits in order: clearing destination args consumes back first. An LorvaVia host is
     * only fetched, and so possibly created, when its page is current.
     */
    @Override
    public boolean canHandleBack() {
        int position = viewPager.getCurrentItem();
        return clearSearchIfNeeded() ||
                (pagerAdapter.isDirectDebitsAt(position) && getLorvaViaDdHost().canHandleBack()) ||
                (pagerAdapter.isCheckHistoryAt(position) && getLorvaViaHost().canHandleBack());
    }

    @Override
    public void onRefresh2() {
        final TransactionHistoryPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            // Posted to the pager, so the trades child is replaced on the UI thread after the
            // current refresh callback returns.
            viewPager.post(() -> {
                resetTradesAndNotify(adapter);
            });
        }
    }

    /**
     * A new trades instance is built first, and then notifyTradesChanged is called so the adapter
     * binds that new instance.
     */
    public final void resetTradesAndNotify(@NonNull final TransactionHistoryPagerAdapter adapter) {
        createTradesFragment();
        adapter.notifyTradesChanged();
    }

    @Override
    public boolean isTransactionPage(TransactionHistoryPageType pageType) {
        // Switches to the page if it is present and returns true whether or not it was found.
        int position = getPagerAdapterOf(this).getPosition(pageType);
        if (position != -1) {
            viewPager.setCurrentItem(position, false);
        }

        return true;
    }

    @Override
    public boolean applyFilter(UpperCaseKey underlying, boolean forceQuery) {
        boolean ordersChanged = getOrdersFragment().applyOrderFilter(underlying, forceQuery);
        boolean tradesChanged = getTradesFragment().applyDisplayFilter(underlying, forceQuery);
        boolean recurringChanged = getRecurringInvestmentFragment().setCurrentSelection(underlying, forceQuery);
        return ordersChanged | tradesChanged | recurringChanged;
    }

    /**
     * Stores the view for hosts built later and passes it straight to the direct debits host if
     * one exists; the check history host never receives it.
     */
    public void setLorvaViaAnchorView(View anchorView) {
        lorvaViaAnchorView = anchorView;
        LorvaViaDdHostFragment ddHost = directDebitsFragment;
        if (ddHost != null) {
            ddHost.setConfigureView(anchorView);
        }
    }

    @Override
    public List<PageConfigContext> getMenuItems() {
        // Manage Tabs appears only when there are at least two pages. The current tab's child then
        // adds its own items, and the LorvaVia tabs add none.
        List<PageConfigContext> menuItems = new ArrayList<>();
        if (pagerAdapter.getItemCount() > 1) {
            menuItems.add(new PageConfigContext(L10n.getString(R.string.MANAGE_TABS), PageConfigContext.PageConfigType.ACTION, () -> {
                openManageTabs();
            }, null, "ManageTabs", R.drawable.ic_manage_tabs));
        }

        int currentTab = viewPager.getCurrentItem();
        if (pagerAdapter.isOrdersAt(currentTab)) {
            menuItems.addAll(getOrdersFragment().getMenuItems());
        } else if (pagerAdapter.isTradesAt(currentTab)) {
            menuItems.addAll(getTradesFragment().getMenuItems());
        } else if (pagerAdapter.isTransactionsAt(currentTab)) {
            menuItems.addAll(getTransactionsFragment().getMenuItems());
        } else if (pagerAdapter.isRecurringAt(currentTab)) {
            menuItems.addAll(getRecurringInvestmentFragment().getMenuItems());
        }

        return menuItems;
    }

    /**
     * Does nothing when the orders page is absent or the tab layout has not been set.
     */
    public final void updateOrdersTabCounter(final String counter) {
        boolean showCounter = !hasHistoryArguments();
        int position = pagerAdapter.getPosition(ORDERS);
        TabLayout tab = tabLayout;
        if (position != -1 && tab != null) {
            updateTabCounter(tab.getTabAt(position), showCounter, counter);
        }
    }

    /**
     * The binder is kept in the counter view's tag so it is reused on later updates. When
     * showCounter is false, null is passed to setTextOrHide.
     */
    public final void updateTabCounter(final TabLayout.Tab tab, boolean showCounter, String counter) {
        if (tab != null) {
            final View view = tab.getCustomView();
            if (view != null) {
                final TextView textView = view.findViewById(R.id.counter);
                if (textView != null) {

                    OptionalTextBinder tb = (OptionalTextBinder) textView.getTag();
                    if (tb == null) {
                        tb = new OptionalTextBinder(textView);
                    }
                    tb.setTextOrHide(showCounter ? BaseUIUtil.formatBadgeCount(counter) : null);
                    textView.setTag(tb);
                }
            }
        }
    }

    /**
     * Rebinds the fields to children that the fragment manager attaches, including children
     * recreated from saved state, so the lazy getters return those instead of building new ones. A
     * child that matches none of the four regular types is routed by its IB_KEY_TRANSACTION_TYPES
     * argument.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof OrdersFragment) {
            ordersFragment = (OrdersFragment) childFragment;
        } else if (childFragment instanceof BaseTradesFragment) {
            tradesFragment = (BaseTradesFragment) childFragment;
        } else if (childFragment instanceof TransactionsContainerFragment) {
            transactionsFragment = (TransactionsContainerFragment) childFragment;
        } else if (childFragment instanceof TwsRecurringInvestmentFragment) {
            recurringInvestmentFragment = (TwsRecurringInvestmentFragment) childFragment;
        } else {
            Bundle args = childFragment.getArguments();
            if (args != null) {
                switch (args.getInt(IB_KEY_TRANSACTION_TYPES)) {
                    case DEBIT:
                        directDebitsFragment = (LorvaViaDdHostFragment) childFragment;
                        break;
                    case CHECK:
                        checkHistoryFragment = (LorvaViaHostFragment) childFragment;
                        break;
                    default:
                        break;
                }
            }
        }

        // The toolbar is refreshed once trades exists, without the child filter refresh.
        if (tradesFragment != null) {
            updateToolbar(true);
        }
    }

    public void refreshOrders() {
        getOrdersFragment().refreshFilter();
    }

    /**
     * Creates the trades child lazily; see createTradesFragment for which implementation is
     * chosen.
     */
    public BaseTradesFragment getTradesFragment() {
        if (tradesFragment == null) {
            createTradesFragment();
        }
        return tradesFragment;
    }

    /**
     * Creates the transactions child lazily from this fragment's arguments.
     */
    public TransactionsContainerFragment getTransactionsFragment() {
        if (transactionsFragment == null) {
            transactionsFragment = new TransactionsContainerFragment();
            transactionsFragment.setArguments(getArguments());
            transactionsFragment.getSubscription();
        }
        return transactionsFragment;
    }

    /**
     * Static accessors that the inner adapter uses to reach the pager, the tabs, the page list and
     * the LorvaVia hosts.
     */
    @Nullable
    public static ViewPager2 getViewPagerOf(TransactionHistoryFragment f) {
        return f.viewPager;
    }

    @Nullable
    public static TabLayout getTabLayoutOf(TransactionHistoryFragment f) {
        return f.tabLayout;
    }

    /**
     * Stores the title so getTitle returns it, then sends the title and subtitle to the parent
     * toolbar if one is attached.
     */
    public final void updateTitle(CharSequence title) {
        customTitle = title;
        ToolbarHelper helper = getParentListener();
        if (helper != null) {
            helper.setHeader(getTitle(), getToolbarSubtitle());
        }
    }

    /**
     * With a valid filter key on the current tab, the title becomes the formatted key, the
     * navigation icon becomes back and secondary toolbar views are hidden. Otherwise the default
     * icon is used and the views are shown, but the title is left as it is. When skipRefresh is
     * false, the trades and orders filters are also refreshed.
     */
    public final void updateToolbar(boolean skipRefresh) {
        UpperCaseKey currentKey = getCurrentNavItem();
        boolean validKey = UpperCaseKey.isValid(currentKey);
        if (validKey) {
            updateTitle(BaseUIUtil.formatFilterTitle(currentKey.getKey()));
        }
        ToolbarHelper helper = getParentListener();
        if (helper != null) {
            helper.setNavigationDrawable(validKey ? TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultNavDrawable());
            helper.setSecondaryViewsVisibility(validKey ? View.GONE : View.VISIBLE);
        }
        if (!skipRefresh) {
            getTradesFragment().refreshTradesFilter();
            getOrdersFragment().refreshFilter();
        }
    }

    /**
     * Takes the title from the mode, or from the default mode before the view model exists.
     */
    public final String getTitleString() {
        TransactionHistoryViewModel viewModel = this.viewModel;
        return L10n.getString(viewModel != null ? viewModel.getMode().getTitleStringRes()
                : TransactionHistoryMode.getDefaultMode().getTitleStringRes());
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Only the adapter modifiers are saved; createContentView passes them back to the adapter
        // constructor.
        outState.putBundle(ADAPTER_STATE_KEY, pagerAdapter.saveModifiers());
    }

    /**
     * Handles a new argument bundle for an existing screen. If the current arguments are a
     * destination, everything is reset, the new bundle replaces the arguments, its destination is
     * selected and true is returned. A direct debits destination rebuilds the LorvaVia pages and
     * selects that page if it is shown, or otherwise opens it elsewhere, and returns true. Any
     * other destination is only selected; for trades, the unlimited filters are cleared and a
     * refresh is requested. That case returns false.
     */
    @Override
    public boolean canRestoreState(FragmentActivity activity, Bundle savedState) {
        Bundle prevArgs = getArguments();
        TransactionHistoryPageType destPageType = getDestinationPage(savedState);
        if (isDestinationArgs(prevArgs)) {
            resetTransactionHistory();
            setArguments(savedState);
            selectDestinationPage();
            return true;
        } else if (destPageType == DIRECT_DEBITS) {
            if (containsPage(DIRECT_DEBITS)) {
                invalidateLorvaViaPages();
                selectPage(DIRECT_DEBITS);
            } else {
                // Opens the page as a separate activity in the current mode, outside the root
                // container and not transparent.
                activity.startActivity(new TransactionHistoryIntentBuilder(DIRECT_DEBITS).setMode(viewModel.getMode()).setOpenInRootContainer(false).setTransparent(false).toIntent(activity));
            }

            return true;
        } else if (destPageType != null) {
            selectPage(destPageType);
            if (destPageType == TRADES) {
                SharedBaseFragment trades = getTradesFragment();
                if (trades instanceof UnlimitedTradesListener) {
                    ((UnlimitedTradesListener) trades).onFiltersCleared();
                }
                trades.getSubscription().requestRefresh();
            }
        }
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // A successful order entry forces the orders list to reload.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.ORDER_ENTRY) {
            getOrdersFragment().reloadOrders(true);
        }
        // A non-empty search text from contract search replaces any conid/exchange filter, is
        // stored in the arguments, and is applied to all children after the trade filters are
        // cleared.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.CONTRACT_SEARCH && data != null) {
            String searchText = data.getStringExtra("atws.selectcontract.local_search_text");
            Bundle arguments = getArguments();
            if (arguments != null && StringUtils.isNotEmpty(searchText)) {
                arguments.remove("atws.activity.conidExchange");
                arguments.putString("atws.selectcontract.local_search_text", searchText);
                getTradesFragment().clearFilters();
                applyFilter(SearchKeyFactory.fromText(searchText), true);
                refreshOrders();
            }
        }
        // Web app results are forwarded only if the transactions container has already been
        // created.
        Gen2WebViewFragmentContainer container = transactionsFragment;
        if (container != null && requestCode == ActivityRequestCodes.WEB_APP) {
            container.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    /**
     * Filters are reset only when the current tab has no key or has a valid one. Search and
     * destination keys are then removed from this fragment's arguments and from those of the
     * trades and orders children. Because getPages depends on destination arguments, the page
     * rebuild scheduled at the end can change the tab list.
     */
    public void resetTransactionHistory() {
        final UpperCaseKey currentKey = getCurrentNavItem();
        if (currentKey == null || UpperCaseKey.isValid(currentKey)) {
            resetFragments();
            final TransactionHistoryPageType currentTabName = byCodeName(ConfigStorage.INSTANCE.getTransactionHistoryTabName());
            if (currentTabName == ORDERS) {
                refreshOrders();
            }
            updateToolbar(false);
        }
        // Requires launch arguments to exist, as in isSwipeBlocked.
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        TransactionHistoryUtils.clearDestinationArgs(getArguments());
        TransactionHistoryUtils.clearDestinationArgs(getTradesFragment().getArguments());
        TransactionHistoryUtils.clearDestinationArgs(getOrdersFragment().getArguments());
        if (getOrdersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) getOrdersFragment()).refreshFilterState();
        }
        getTradesFragment().onPauseTrades();
        pagerAdapter.scheduleUpdatePages();
    }

    /**
     * Reaches each child's subscription through its getter, creating any missing child along the
     * way.
     */
    public void refreshChildFragments() {
        getOrdersFragment().getSubscription();
        getTradesFragment().getSubscription();
        getTransactionsFragment().getSubscription();
        getRecurringInvestmentFragment().getSubscription();
    }

    /**
     * Returns false before the adapter exists.
     */
    public boolean containsPage(TransactionHistoryPageType pageType) {
        final TransactionHistoryPagerAdapter adapter = this.pagerAdapter;
        return adapter != null ? adapter.getPageTypesOf().contains(pageType) : false;
    }

    public final boolean isDestinationFromArgs() {
        return isDestinationArgs(getArguments());
    }

    /**
     * Returns true only when destination arguments were present and have been cleared, which lets
     * back presses and nav-menu clicks consume the event.
     */
    public final boolean clearSearchIfNeeded() {
        if (isDestinationFromArgs()) {
            resetTransactionHistory();
            return true;
        }

        return false;
    }

    /**
     * Null-safe wrapper for account callbacks that can arrive before the view is built.
     */
    public final void schedulePagesUpdate() {
        TransactionHistoryPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            adapter.scheduleUpdatePages();
        }
    }

    // account changes arrive off the UI thread
    public final void refreshFromPlatform() {
        BaseTwsPlatform.runOnUiThread(() -> schedulePagesUpdate());
    }

    /**
     * Adds page-type lookups and child creation to the shared adapter. Its page list always comes
     * from the outer fragment's getPages, so the mode and arguments decide which tabs exist.
     */
    public class TransactionHistoryPagerAdapter extends orders.view.TransactionHistoryPagerAdapter {
        public TransactionHistoryPagerAdapter(Fragment fragment, Bundle savedState, List<TransactionHistoryPageType> allowedPages) {
            super(fragment, savedState, allowedPages);

            // Sets up the tab layout for the initial page count during construction.
            setupTabs(TransactionHistoryFragment.getTabLayoutOf(TransactionHistoryFragment.this), getItemCount());
        }

        /**
         * Both LorvaVia page types start with modifier 0; removeLorvaViaPages increments them.
         */
        @Override
        public void initDefaultModifiers(SparseIntArray modifiers) {
            modifiers.put(DIRECT_DEBITS.ordinal(), 0);
            modifiers.put(CHECK_HISTORY.ordinal(), 0);
        }

        /**
         * Recomputes the list from the outer fragment on every call instead of reading the
         * adapter's stored page types.
         */
        public List<TransactionHistoryPageType> getPageTypesOf() {
            return getPages();
        }

        public final List<TransactionHistoryPageType> getPages() {
            return getPagesFrom(TransactionHistoryFragment.this);
        }

        /**
         * Does not remove any page type from the list; it only increments the two LorvaVia modifiers.
         */
        public void removeLorvaViaPages() {
            incrementModifier(DIRECT_DEBITS.ordinal());
            incrementModifier(CHECK_HISTORY.ordinal());
        }

        /**
         * Position predicates used to route menus, filters, back presses and child creation.
         */
        public boolean isDirectDebitsAt(int position) {
            return getPageType(position) == DIRECT_DEBITS;
        }

        public boolean isCheckHistoryAt(int position) {
            return getPageType(position) == CHECK_HISTORY;
        }

        public boolean isOrdersAt(int position) {
            return getPageType(position) == ORDERS;
        }

        public boolean isRecurringAt(int position) {
            return getPageType(position) == RECURRING;
        }

        public boolean isTradesAt(int position) {
            return getPageType(position) == TRADES;
        }

        public boolean isTransactionsAt(int position) {
            return getPageType(position) == TRANSACTIONS;
        }

        /**
         * Returns the outer fragment's cached child, creating it if needed, rather than a fresh
         * instance; the LorvaVia hosts are built on first bind. A position with no known type
         * throws.
         */
        @Override
        public Fragment createFragment(int position) {
            if (isOrdersAt(position)) {
                return getOrdersFragment();
            } else if (isTradesAt(position)) {
                return getTradesFragment();
            } else if (isTransactionsAt(position)) {
                return getTransactionsFragment();
            } else if (isRecurringAt(position)) {
                return getRecurringInvestmentFragment();
            } else if (isDirectDebitsAt(position)) {
                return getLorvaViaDdHostOf(TransactionHistoryFragment.this);
            } else if (isCheckHistoryAt(position)) {
                return getLorvaViaHostOf(TransactionHistoryFragment.this);
            }

            throw new IllegalStateException("Can't create fragment for position: " + position);
        }

        /**
         * Remembers the current tab's page type, installs the recomputed list, rebuilds the tabs
         * if the count changed, and notifies the pager. If the same index now holds a different
         * type, the pager moves to the old type's new position. Example: with [ORDERS, TRADES,
         * TRANSACTIONS] and TRADES current at 1, removing ORDERS puts TRANSACTIONS at 1, so the
         * pager moves to TRADES at 0. If the old type is gone, its position is -1 and the pager
         * stays where it is.
         */
        public final void updatePages() {
            int currentTab = TransactionHistoryFragment.getViewPagerOf(TransactionHistoryFragment.this).getCurrentItem();
            int tabCountBefore = getItemCount();
            // An index outside the old list gives null instead of throwing.
            TransactionHistoryPageType currentPageType = currentTab >= 0 && currentTab < tabCountBefore ? getPageType(currentTab) : null;
            TransactionHistoryFragment.this.getLog().log("TransactionHistoryPagerAdapter.updatePages currentItem=" + currentTab + "; currentPageType=" + currentPageType, true);
            setPageTypes(getPages());
            int tabCountAfter = getItemCount();
            if (tabCountBefore != tabCountAfter) {
                setupTabs(TransactionHistoryFragment.getTabLayoutOf(TransactionHistoryFragment.this), tabCountAfter);
            }
            notifyDataSetChanged();
            TransactionHistoryPageType newPageType = currentTab >= 0 && currentTab < tabCountAfter ? getPageType(currentTab) : null;
            if (!StringUtils.isEqual(currentPageType, newPageType)) {
                int newTabPosition = getPosition(currentPageType);
                TransactionHistoryFragment.this.getLog().warning(" sizeBefore=" + tabCountBefore + " => sizeAfter=" + tabCountAfter + "; newPageType=" + newPageType + "; positionOfTabToRestore=" + newTabPosition);
                if (newTabPosition != -1) {
                    TransactionHistoryFragment.getViewPagerOf(TransactionHistoryFragment.this).setCurrentItem(newTabPosition, false);
                }
            }
        }

        /**
         * Runs updatePages later through the fragment's postToUi instead of inline.
         */
        public void scheduleUpdatePages() {
            TransactionHistoryFragment.this.postToUi(this::updatePages);
        }
    }

    public static List<TransactionHistoryPageType> getPagesFrom(TransactionHistoryFragment f) {
        return f.getPages();
    }

    /**
     * The page list depends only on whether the launch arguments carry destination or trade data
     * and on the mode, which is null before the view model exists.
     */
    public final List<TransactionHistoryPageType> getPages() {
        TransactionHistoryViewModel viewModel = this.viewModel;
        TransactionHistoryMode mode = viewModel != null ? viewModel.getMode() : null;
        return TransactionHistoryPageType.getPages(hasHistoryArguments(), mode);
    }

    @Nullable
    public static LorvaViaHostFragment getLorvaViaHostOf(@NonNull final TransactionHistoryFragment f) {
        return f.getLorvaViaHost();
    }

    /**
     * Creating here replaces the direct debits host as well; see createLorvaViaFragments.
     */
    public final LorvaViaHostFragment getLorvaViaHost() {
        if (checkHistoryFragment == null) {
            createLorvaViaFragments();
        }
        return checkHistoryFragment;
    }

    @Nullable
    public static LorvaViaHostFragment getLorvaViaDdHostOf(@NonNull final TransactionHistoryFragment f) {
        return f.getLorvaViaDdHost();
    }

    /**
     * Creating here replaces the check history host as well; see createLorvaViaFragments.
     */
    public final LorvaViaHostFragment getLorvaViaDdHost() {
        if (directDebitsFragment == null) {
            createLorvaViaFragments();
        }
        return directDebitsFragment;
    }

    @Nullable
    public static TransactionHistoryPagerAdapter getPagerAdapterOf(@NonNull final TransactionHistoryFragment f) {
        return f.pagerAdapter;
    }

    /**
     * Shows a privacy-mode snackbar titled with the current page inside that page's child.
     * createFragment returns the cached child, so only a missing LorvaVia host would be built
     * here. Returns null for the Kotlin Unit callback.
     */
    public final Unit onPrivacyModeException(Context context, Intent intent) {
        TransactionHistoryPageType pageType = getCurrentPageType();
        PrivacyModeSnackbar snackbar = PrivacyModeSnackbar.Factory.createMessage(pageType.title());
        TransactionHistoryPagerAdapter adapter = pagerAdapter;
        snackbar.showInFragment(adapter.createFragment(adapter.getPosition(pageType)), coordinatorLayout);
        return null;
    }

    /**
     * Reacts only to saves of the TRANSACTION_HISTORY_PAGES list; an intent without extras throws.
     * It schedules the page rebuild and reapplies the orders badge from the view model's current
     * counter.
     */
    public final Unit onManageItemsChanged (Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Objects.requireNonNull(extras);
        String itemId = extras.getString("atws.MANAGE_ITEMS_SAVED_STORAGE_KEY");
        if ("TRANSACTION_HISTORY_PAGES".equals(itemId)) {
            pagerAdapter.scheduleUpdatePages();
            updateOrdersTabCounter(viewModel.getOrdersCounter());
        }
        return null;
    }

}
