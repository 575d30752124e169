/*
 * Shows the portfolio's pages in a ViewPager2 with a TabLayout above it, while the list of pages
 * itself lives in the PortfolioSubscription rather than in the fragment. The subscription loads
 * pages from PortfolioPages and keeps those accepted by isPageVisible. When the pages editor
 * closes, counters arrive or the account listener fires, it calls back into the host fragment's
 * applyPageDiff, which diffs the old and new lists and forwards the changes to PagerAdapter.
 * setupViews builds the adapter, page-change callback and TabLayoutMediator once the view exists,
 * and clearRootView tears them down, so the pager fields are null outside that window. Page
 * lookups go through getPageAt and getPagePosition, which throw when the subscription is absent or
 * the page or index is not in the list.
 */
package atws.activity.portfolio;

import account.AccountListener2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.main.RootContainerActivity;
import atws.activity.partitions.CymeRexFragment;
import atws.activity.selectcontract.LightweightSearcher;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import localization.Localizer;
import cymerex.CymeRexTableModel;
import drarotor.DraroTor;
import orders.view.RefreshListener;
import app.logging.StringUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import portfolio.PositionUtils;
import portfolio.RecentQuotesCounters;
import portfolio.RecentQuotesListener;
import portfolio.TradeLaunchpadManager;

/**
 * Keeps tabs layout with view pager inside that shown pages of Portfolio.
 */
public abstract class BasePortfolioContainerFragment<SubscT extends BasePortfolioContainerFragment.PortfolioSubscription> extends BaseFragment<SubscT> implements RootContainerActivity.RootContainerFragment, PortfolioPageVisibility, RefreshListener {

  /**
   * View state created in setupViews and reset in clearRootView; each field is null before the
   * view is ready and after it is destroyed, which is why many methods here check viewPager or
   * pagerAdapter for null first.
   */
  public ViewPager2.OnPageChangeCallback pageChangeCallback;
  public ViewPager2 viewPager;
  public PagerAdapter pagerAdapter;
  public TabLayoutMediator tabMediator;
  public TabLayout tabLayout;

  public ViewPager2 getViewPager() {
    return viewPager;
  }

  @Override
  public void onRefresh2() {
    // Redraws only the TRADES page; refreshPage ignores the request when TRADES is not in the
    // currently loaded list.
    pagerAdapter.refreshPage(PortfolioPages.TRADES);
  }

  /**
   * Returns fragment of Positions tab, if it present. Otherwise, returns null.
   *
   * @return fragment or null if fragment not attached.
   */
  public BasePortfolioFragment getPositionsFragment() {
    // getPagePosition throws when POSITIONS is not loaded or no subscription exists, so a null
    // result here only means the page is listed but no fragment with its tag exists, or the
    // adapter is gone.
    return (BasePortfolioFragment) getFragmentAt(getPagePosition(PortfolioPages.POSITIONS));
  }

  /**
   * Returns position of page in pager.
   *
   * @param page the page to find.
   * @return position of page in pager. Throw exception if page not found.
   */
  public int getPagePosition(@NotNull PortfolioPages page) {
    PortfolioSubscription subscription = getSubscription();
    if (subscription == null) {
      throw new IllegalStateException("Can't find position for Page: " + page + ". Subscription was not found");
    }
    // The index is the page's place in the filtered, user-ordered list held by the subscription,
    // not the enum ordinal, so it changes whenever pages are added, removed or reordered.
    int pagePosition = subscription.getPages().indexOf(page);
    if (pagePosition < 0) {
      throw new IllegalStateException("Page position was not found. Page: " + page);
    }
    return pagePosition;
  }

  /**
   * Apply changes in the pages.
   *
   * @see PortfolioSubscription#getPages()
   */
  public void applyPageDiff() {
    // Kept in a local so the anonymous callback below keeps working with this same adapter
    // instance for the whole dispatch.
    PagerAdapter adapter = pagerAdapter;
    if (adapter == null) {
      // This code method may be invoked before pager adapter is created.
      // Attempt to call method between onCreateView() and onViewCreated().
    } else {
      // computePagesDiff reloads the subscription's pages and also returns the list as it was
      // before, which onRemoved needs because a removed page no longer exists in the new list.
      Pair<List<PortfolioPages>, DiffUtil.DiffResult> diff = requireSubscription().computePagesDiff();
      List<PortfolioPages> previousList = diff.first;
      // Forwarding each insert, removal, move and change separately lets ViewPager2 keep the
      // fragments of pages that stay, instead of rebuilding every page as notifyDataSetChanged
      // would.
      diff.second.dispatchUpdatesTo(new ListUpdateCallback() {
        @Override
        public void onInserted(int position, int count) {
          adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
          // The removed page is taken from the old list, and its live fragment is found by the "f"
          // + itemId tag that FragmentStateAdapter gives its fragments; that fragment's
          // subscription is marked as needing no reload before the removal is sent to the adapter.
          PortfolioPages removed = getPageFromList(position, previousList);
          Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + removed.itemId());
          if (fragment instanceof BaseFragmentHost) {
            BaseSubscription subscription = ((BaseFragmentHost) fragment).getSubscription();
            if (subscription != null) {
              subscription.setReloadRequired(false);
            }
          }
          adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
          adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
          adapter.notifyItemRangeChanged(position, count, payload);
        }
      });
    }
    // Runs even when no adapter exists yet, so the tab strip's visibility follows the page count
    // in both cases.
    updateTabLayoutVisibility();
  }

  /**
   * Selecting the tab that is already selected makes TabLayout fire its reselected callbacks
   * without changing the page; updateCounters relies on this after a tab label changes.
   */
  public void reselectCurrentTab() {
    if (tabLayout != null) {
      TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
      tabLayout.selectTab(tab);
    }
  }

  @Override
  public boolean isPageVisible(PortfolioPageNames visiblePage, boolean show) {
    // With a single page there are no tabs to switch between, so the request reports false even
    // when that page is the one asked for.
    if (!hasMultiplePages()) {
      return false;
    }
    // byPageName gives null for a name with no PortfolioPages constant, and a known page can still
    // be missing from the list when isPageVisible filtered it out.
    PortfolioPages toShow = PortfolioPages.byPageName(visiblePage);
    if (toShow == null || !containsPage(toShow)) {
      getLog().warn(".switchToPage can't switch to page '" + visiblePage + "'. Page is unknown or not loaded");
      return false;
    }
    // The result says whether a pager existed to take the change, not whether the page was already
    // current.
    return setCurrentPage(getPagePosition(toShow));
  }

  /**
   * Notifies the {@link BasePortfolioContainerFragment#getPositionsFragment()} if its page is the current one.
   */
  public final void refreshPositionsIfVisible() {
    BasePortfolioFragment positionsFragment = getPositionsFragment();
    // Stops when the positions fragment has not been created or POSITIONS is not enabled by the
    // user; otherwise the fragment is touched only when it is the page on screen.
    if (positionsFragment == null || !PortfolioPages.POSITIONS.userEnabled()) {
      return;
    }
    if (viewPager == null) {
      return;
    }
    int currentItem = viewPager.getCurrentItem();
    int positionsPage = getPagePosition(PortfolioPages.POSITIONS);
    if (currentItem == positionsPage) {
      // Resetting horizontal scroll is the whole refresh; a positions page that is off screen
      // keeps its scroll position.
      positionsFragment.resetHorizontalScroll();
    }
  }

  public final void searchSymbolInPortfolio(String symbol) {
    // A pager is needed to switch to POSITIONS before the symbol can be applied to its table.
    if (!PortfolioPages.POSITIONS.userEnabled() || viewPager == null) {
      getLog().warn(".searchSymbolInPortfolio can't show search results for symbol " + symbol + " due POSITIONS tab disabled");
      return;
    }
    // Switches to POSITIONS without animation when another page is current, so the search result
    // lands on the page that displays it.
    if (getPageAt(viewPager.getCurrentItem()) != PortfolioPages.POSITIONS) {
      setCurrentPage(getPagePosition(PortfolioPages.POSITIONS));
    }
    BasePortfolioFragment portfolioFragment = getPositionsFragment();
    // The table model is reached through the fragment's createAdapter; PortfolioFragment takes the
    // symbol as a sort field, CymeRexFragment as search text, and any other type or a null
    // fragment receives nothing.
    if (portfolioFragment instanceof PortfolioFragment) {
      PortfolioModel model = (PortfolioModel) ((PortfolioFragment) portfolioFragment).createAdapter().getTable();
      model.setSortField(symbol);
    } else if (portfolioFragment instanceof CymeRexFragment) {
      CymeRexTableModel tableModel = (CymeRexTableModel) ((CymeRexFragment) portfolioFragment).createAdapter().getTable();
      tableModel.setSearchText(symbol);
    }
  }

  public final boolean setCurrentPage(final int index) {
    boolean isSet = false;
    if (viewPager != null) {
      // false turns off smooth scrolling, so the pages between the old and new index are not
      // scrolled through.
      viewPager.setCurrentItem(index, false);
      isSet = true;
    } else {
      getLog().warn(".setCurrentPage can't set page with index '" + index + "' due m_pager is null");
    }
    return isSet;
  }

  public TabLayout getTabLayout() {
    return tabLayout;
  }

  public PortfolioPages getSelectedPage() {
    // With a view, the answer is the pager's current item; without one, the tab name saved in
    // ConfigStorage is looked up in the current page list, and a saved name that is no longer
    // loaded gives null.
    if (getSubscription() != null) {
      if (viewPager != null) {
        return getPageAt(viewPager.getCurrentItem());
      } else {
        int pageIndex = getSubscription().indexOfPage(ConfigStorage.instance.getPortfolioSelectedTabName());
        if (pageIndex > -1) {
          return getPageAt(pageIndex);
        }
      }
    }
    return null;
  }

  @Override
  public Dialog createDialog(int id, Bundle options, Activity activity) {
    // The current page's fragment gets the first chance to build the dialog; only a null result
    // falls through to this fragment's own id check and then to the base class.
    if (viewPager != null) {
      Fragment fragment = getFragmentAt(viewPager.getCurrentItem());
      if (fragment instanceof BaseFragmentHost) {
        Dialog dialog = ((BaseFragmentHost) fragment).createDialog(id, options, activity);
        if (dialog != null) return dialog;
      }
    }
    // Dialog id 107 is handled here by InteractiveAdvisorsDialog when the current page returned
    // nothing for it.
    if (id == 107) {
      return InteractiveAdvisorsDialog.create(getActivity(), options);
    }
    return super.createDialog(id, options, activity);
  }

  @Override
  public void onCreateGuarded2(Bundle inState) {
    // Pages are loaded at creation so that getItemCount and getInitialPageIndex see the filtered
    // list before setupViews builds the adapter.
    requireSubscription().loadPages();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(getLayoutResId(), container, false);
  }

  @Override
  public void clearRootView() {
    // The mediator is detached first so it stops following the adapter and pager, then the adapter
    // is removed and the callback unregistered, so a later setupViews on a new view leaves nothing
    // attached to the old pager.
    if (tabMediator != null) {
      tabMediator.detach();
      tabMediator = null;
    }
    if (viewPager != null) {
      viewPager.setAdapter(null);
      if (pageChangeCallback != null) {
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback = null;
      } else {
        getLog().warn(".onDestroyViewGuarded can't de-initialize page change listener.");
      }
    } else {
      getLog().warn(".onDestroyViewGuarded can't de-initialize pager.");
    }
    // With pagerAdapter cleared, applyPageDiff and getFragmentAt treat the fragment as having no
    // view.
    pagerAdapter = null;
    super.clearRootView();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Each resume applies the initial page again; the page name from the arguments is used only
    // once, after which the saved tab name decides.
    setCurrentPage(getInitialPageIndex());
  }

  /**
   * Called once per setupViews; the returned callback is registered on the new pager and kept in
   * pageChangeCallback until the view is cleared or rebuilt.
   */
  public abstract @NotNull ViewPager2.OnPageChangeCallback createPageChangeCallback();

  @Override
  public void onViewReady(@NotNull View view, Bundle savedInstanceState) throws JSONException {
    super.onViewReady(view, savedInstanceState);
    setupViews(view);
  }

  /**
   * Switches to the OPTIONS page.
   */
  @Override
  public boolean isLoading2() {
    // Returns false without switching when only one page is loaded or OPTIONS has been filtered
    // out of the list.
    return isPageVisible(PortfolioPageNames.OPTIONS, true);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Only the positions fragment is told about focus changes; other pages are not notified.
    BasePortfolioFragment positionsFragment = getPositionsFragment();
    if (positionsFragment != null) {
      positionsFragment.onWindowFocusChanged(hasFocus);
    }
  }

  @Override
  public String extraDataForPersistent() {
    PortfolioPages selectedPage = getSelectedPage();
    if (selectedPage != null) {
      // The symbol is the form indexOfPage matches on, so the stored value can be turned back into
      // a position later.
      return selectedPage.symbol();
    } else {
      getLog().warn(".extraDataForPersistent can't determine selected page");
      return null;
    }
  }

  @Override
  public String getTitle() {
    return Localizer.getString(R.string.PORTFOLIO);
  }

  @Override
  public boolean canRestoreState(FragmentActivity activity, Bundle inState) {
    // The incoming state replaces the arguments so getInitialPageIndex can read a page name from
    // it before the page is set.
    setArguments(inState);
    setCurrentPage(getInitialPageIndex());
    return true;
  }

  @Override
  public boolean isNavigationOverridden(@NotNull Activity parent) {
    // Navigation is taken over on every call: a local symbol search limited to the portfolio is
    // started, and its result returns through onActivityResult2 with LOCAL_SEARCH, which passes
    // the text to searchSymbolInPortfolio.
    parent.startActivityForResult(
        SelectContractIntents.createLocalSearchIntent(
            parent,
            Localizer.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO),
            LightweightSearcher.SearchMode.PORTFOLIO
        ),
        ActivityRequestCodes.LOCAL_SEARCH);
    return true;
  }

  public boolean hasMultiplePages() {
    PortfolioSubscription subscription = getSubscription();
    // A missing subscription counts as fewer than two pages, which hides the tab strip.
    return subscription != null && subscription.getPages().size() > 1;
  }

  public boolean containsPage(@NotNull PortfolioPages page) {
    PortfolioSubscription subscription = getSubscription();
    if (subscription != null) {
      return subscription.getPages().contains(page);
    } else {
      return false;
    }
  }

  /**
   * Creates the strategy that configures each tab.
   */
  public abstract TabLayoutMediator.@NotNull TabConfigurationStrategy createTabConfigurationStrategy();

  public final void updateTabLayoutVisibility() {
    // Called after every page change and view setup, so the tabs are hidden whenever fewer than
    // two pages are loaded.
    BaseUIUtil.setVisibleOrGoneAll(hasMultiplePages(), tabLayout);
  }

  public final int getInitialPageIndex() {
    // Resolves the starting page in this order: a page name in the arguments, then the tab name
    // saved in ConfigStorage, then POSITIONS, then index 0. For example, arguments naming a page
    // that is not loaded give -1, so the saved tab name is tried next.
    int toPosition = -1;
    Bundle arguments = getArguments();
    PortfolioSubscription subscription = getSubscription();
    if (arguments != null && subscription != null) {
      String pageName = arguments.getString("atws.activity.tabbed.page.name");
      if (pageName != null) {
        toPosition = subscription.indexOfPage(pageName);
        // The key is removed after one read, so later calls, such as the one on each resume, fall
        // through to the saved tab name instead of forcing the same page again.
        arguments.remove("atws.activity.tabbed.page.name");
      }
    }
    if (toPosition == -1) {
      String pageName = ConfigStorage.instance.getPortfolioSelectedTabName();
      if (StringUtils.isNotEmpty(pageName) && subscription != null) {
        toPosition = subscription.indexOfPage(pageName);
      }
    }
    if (toPosition == -1 && subscription != null) {
      toPosition = subscription.indexOfPage(PortfolioPages.POSITIONS.symbol());
    }
    // Index 0 is the fallback even when the page list is empty; setCurrentPage passes it to the
    // pager unchanged.
    if (toPosition < 0) {
      getLog().debug(".setCurrentPage default value (0) was set for current page");
      toPosition = 0;
    }
    return toPosition;
  }

  /**
   * Returns the layout resource ID to be inflated in createContentView().
   */
  public abstract @LayoutRes int getLayoutResId();

  public View.@NotNull OnClickListener wrapClickListener(View.@NotNull OnClickListener listener) {
    // The wrapper defers to handleClick, so the choice between the page's own listener and the
    // given one is made from the page that is current when the click happens.
    return view -> handleClick(listener, view);
  }

  public void setupViews(@NotNull View view) {
    // requireViewById throws when either id is absent, so every layout from getLayoutResId must
    // contain both tabs and view_pager.
    TabLayout updatedLayout = view.requireViewById(R.id.tabs);
    ViewPager2 pager = view.requireViewById(R.id.view_pager);
    // The old callback and mediator are read before the fields are replaced, so a repeated
    // setupViews does not leave them attached to anything.
    ViewPager2.OnPageChangeCallback oldPageChangeCallback = pageChangeCallback;
    TabLayoutMediator oldTabMediator = tabMediator;
    // Swiping is turned off; pages change only through the tabs or setCurrentPage.
    pager.setUserInputEnabled(false);
    if (oldPageChangeCallback != null) {
      pager.unregisterOnPageChangeCallback(oldPageChangeCallback);
    }
    if (oldTabMediator != null) {
      oldTabMediator.detach();
    }

    PagerAdapter adapter = new PagerAdapter(this);
    // The offscreen limit is the page count at this moment, which keeps each created page's
    // fragment alive; pages added later through applyPageDiff do not raise it.
    pager.setOffscreenPageLimit(adapter.getItemCount());
    pager.setAdapter(adapter);
    ViewPager2.OnPageChangeCallback callback = createPageChangeCallback();
    pager.registerOnPageChangeCallback(callback);
    // attach fills the tabs from the adapter and keeps them in step with its notifications, while
    // the subclass strategy sets each tab's content.
    TabLayoutMediator newTabMediator = new TabLayoutMediator(updatedLayout, pager, createTabConfigurationStrategy());
    newTabMediator.attach();

    // Store new data.
    pagerAdapter = adapter;
    tabMediator = newTabMediator;
    pageChangeCallback = callback;
    tabLayout = updatedLayout;
    viewPager = pager;

    // Reflect that data is changed.
    pagerAdapter.notifyDataSetChanged();
    updateTabLayoutVisibility();
  }

  @Override
  public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    // A search result is handled only when it succeeded and carries data, whereas
    // REFRESH_POSITIONS refreshes positions whatever its result code. In every case the result is
    // then passed on to each child fragment that is a BaseFragmentHost.
    if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.LOCAL_SEARCH && data != null) {
      String searchText = data.getStringExtra("atws.selectcontract.local_search_text");
      if (searchText != null) {
        searchSymbolInPortfolio(searchText);
      }
    } else if (requestCode == ActivityRequestCodes.REFRESH_POSITIONS) {
      refreshPositionsIfVisible();
    }
    for (Fragment child : getChildFragmentManager().getFragments()) {
      if (child instanceof BaseFragmentHost) {
        ((BaseFragmentHost) child).onActivityResult2(requestCode, resultCode, data);
      }
    }
  }

  public final void handleClick(View.@NotNull OnClickListener outerClickListener, View v) {
    // Let's check the special click listener is defined for the page.
    // It should be used only for the POSITIONS page.
    View.OnClickListener innerClickListener = pagerAdapter.getTabClickListener(getActivity(), viewPager.getCurrentItem());
    // The page's own listener replaces the given one instead of running as well;
    // getTabClickListener returns one only for POSITIONS, where it opens the portfolio symbol
    // search.
    if (innerClickListener != null) {
      innerClickListener.onClick(v);
    } else {
      outerClickListener.onClick(v);
    }
  }

  public abstract static class PortfolioSubscription extends BaseSubscription {

    /**
     * OPTIONS is the only page recordShownPage writes into the SHOWN_PAGES_OF_PORTFOLIO set, and
     * isPageVisible keeps it visible once it is there.
     */
    public static final List<PortfolioPages> DEFAULT_PAGES = List.of(PortfolioPages.OPTIONS);

    /**
     * Replaced as a whole on each loadPages rather than changed in place; computePagesDiff copies
     * it first so the old and new lists can be compared.
     */
    public List<PortfolioPages> pages = new ArrayList<>();
    /**
     * Set when the pages editor closes; while it is true, PageChangeListener skips its work on
     * page selection.
     */
    public final AtomicBoolean reloadFlag = new AtomicBoolean(false);
    public final Predicate<PortfolioPages> pagesFilter = this::isPageVisible;
    /**
     * Both callbacks post to the UI thread before storing the counters, reloading pages and
     * updating tab titles; a message clears the counters by posting null.
     */
    public final RecentQuotesListener pagesListener = new RecentQuotesListener() {
      @Override
      public void onUpdate(RecentQuotesCounters.CounterState counters) {
        postCounters(counters);
      }

      @Override
      public void onMessage(String msg) {
        postCounters(null);
      }

      private void applyCounters(RecentQuotesCounters.CounterState counters) {
        PortfolioSubscription.this.counters = counters;
        // Counters are stored before notifyPagesChanged because the page filter reads them: a
        // positive percent can make OPTIONS appear, and updateCounters then labels the tabs of the
        // new list.
        notifyPagesChanged();
        updateCounters(counters);
      }

      private void postCounters(RecentQuotesCounters.CounterState counters) {
        BaseUIUtil.runOnUiThread(() -> applyCounters(counters));
      }
    };

    public RecentQuotesCounters.CounterState counters;

    /**
     * loadPages replaces the list directly without notifying the adapter, and reloadFlag records
     * that the pager is now out of step with the list.
     */
    public final BroadcastReceiver localReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals(intent.getAction(), "PortfolioPagesEditorClosed")) {
              loadPages();
              reloadFlag.set(true);
            }
          }
        };

    @SuppressWarnings("FieldCanBeLocal")
    public final AccountListener2 accountListener;

    /**
     * The local receiver is registered against the application context until onDestroy, and the
     * counters listener is added to TradeLaunchpadManager until onUnbind or onDetach removes it.
     */
    public PortfolioSubscription(@NotNull SubscriptionKey key) {
      super(key, true);
      // The account listener only posts notifyPagesChanged to the UI thread, so a change on that
      // side results in a page diff.
      accountListener = this::reloadPages;
      BroadcastReceiver portfolioPagesEditorReceiver = localReceiver;
      LocalBroadcastManager
          .getInstance(TwsApp.getInstance().getApplicationContext())
          .registerReceiver(portfolioPagesEditorReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
      TradeLaunchpadManager.getInstance().addListener(pagesListener);
    }

    private void reloadPages() {
      BaseUIUtil.runOnUiThread(this::notifyPagesChanged);
    }

    @Override
    public void onUnbind(BaseFragmentHost fragmentHost) {
      super.onUnbind(fragmentHost);
      TradeLaunchpadManager.getInstance().removeListener(pagesListener);
      RecurringInvestmentManager.getInstance().addAccountListener(accountListener);
    }

    @Override
    public void onActivityCreated(Activity activity) {
      /* empty */
    }

    @Override
    public void onDetach(BaseFragmentHost fragmentHost) {
      TradeLaunchpadManager.getInstance().removeListener(pagesListener);
      RecurringInvestmentManager.getInstance().addAccountListener(accountListener);
      super.onDetach(fragmentHost);
    }

    @Override
    public void onDestroy(BaseFragmentHost fragmentHost) {
      BroadcastReceiver portfolioPagesEditorReceiver = localReceiver;
      LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext())
          .unregisterReceiver(portfolioPagesEditorReceiver);
      super.onDestroy(fragmentHost);
    }

    /**
     * Takes the pages in the user's order, keeps those isPageVisible accepts, and records each
     * kept page through recordShownPage; since peek runs only on pages that pass the filter,
     * OPTIONS is recorded only once it is visible.
     */
    public void loadPages() {
      pages = PortfolioPages.userOrderedSystemEnabledPages()
          .filter(pagesFilter)
          .peek(BasePortfolioContainerFragment.PortfolioSubscription::recordShownPage)
          .collect(Collectors.toList());
    }

    public Pair<List<PortfolioPages>, DiffUtil.DiffResult> computePagesDiff() {
      // The copy is taken before loadPages replaces pages, so inside the callback previousList is
      // the old list and pages the new one.
      List<PortfolioPages> previousList = new ArrayList<>(pages);
      loadPages();
      DiffUtil.Callback callback = new DiffUtil.Callback() {

        @Override
        public int getOldListSize() {
          return previousList.size();
        }

        @Override
        public int getNewListSize() {
          return pages.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
          // Pages are enum constants, so identity decides sameness; because equal items also count
          // as equal content, the diff yields only inserts, removals and moves, never changes.
          return previousList.get(oldItemPosition) == pages.get(newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
          return previousList.get(oldItemPosition) == pages.get(newItemPosition);
        }
      };
      // calculateDiff detects moves by default, so a reordered page is reported as a move rather
      // than as a removal plus an insert.
      DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
      return new Pair<>(previousList, result);
    }

    public void notifyPagesChanged() {
      //noinspection rawtypes
      BaseFragmentHost fragment = getHostFragment();
      // Without a host fragment attached to an activity there is no pager to update, so nothing is
      // diffed on this call.
      if (fragment == null || fragment.getHostActivity() == null) {
        return;
      }
      if (fragment instanceof BasePortfolioContainerFragment) {
        ((BasePortfolioContainerFragment<?>) fragment).applyPageDiff();
      }
    }

    /**
     * The filter for what page should be shown. Or not be shown.
     */
    public final boolean isPageVisible(PortfolioPages page) {
      RecentQuotesCounters.CounterState countersState = this.counters;
      // OPTIONS stays hidden while counters are null, that is before any update and after
      // onMessage posts null, unless it was already recorded as shown; every other page always
      // passes this filter.
      return page != PortfolioPages.OPTIONS ||      // Only the OPTIONS tab can be hidden.
          DraroTor.getStringSet("SHOWN_PAGES_OF_PORTFOLIO").contains(page.symbol()) ||   // Once shown, it stays.
          (countersState != null && PositionUtils.isPositiveNumber(countersState.getPercent()));  // Or if its counter is positive.
    }

    /**
     * Returns the position of the first page whose symbol matches, or -1, which callers treat as
     * the page not being loaded.
     */
    public int indexOfPage(String pageName) {
      List<PortfolioPages> pages = getPages();
      for (int idx = 0; idx < pages.size(); idx++) {
        if (StringUtils.equals(pages.get(idx).symbol(), pageName)) {
          return idx;
        }
      }
      return -1;
    }

    public List<PortfolioPages> getPages() {
      // Callers get a read-only view; because loadPages replaces the list object, a view taken
      // earlier keeps showing the old pages.
      return Collections.unmodifiableList(pages);
    }

    /**
     * updateCounters goes through these pages and skips any that are not in the loaded list.
     */
    public abstract @NotNull List<PortfolioPages> getTabPages();

    public abstract void setTabTitle(@NotNull PortfolioPages page, TabLayout.@NotNull Tab tab, String label);

    public AtomicBoolean getReloadFlag() {
      return reloadFlag;
    }

    public static void recordShownPage(@NotNull PortfolioPages page) {
      if (DEFAULT_PAGES.contains(page)) {
        DraroTor.getStringSet("SHOWN_PAGES_OF_PORTFOLIO").add(page.symbol());
      }
    }

    public final void updateCounters(RecentQuotesCounters.CounterState counters) {
      //noinspection rawtypes
      BaseFragmentHost hostFragment = getHostFragment();
      if (hostFragment == null || hostFragment.getHostActivity() == null) {
        return;
      }
      if (!(hostFragment instanceof BasePortfolioContainerFragment)) {
        return;
      }
      BasePortfolioContainerFragment<?> fragment = (BasePortfolioContainerFragment<?>) hostFragment;
      TabLayout layout = fragment.getTabLayout();
      if (layout == null) {
        getLogger().warn(".updateCounters tab layout was not found");
        return;
      }
      // Becomes true when any tab's text differs after setTabTitle, so reselectCurrentTab runs at
      // most once per update.
      boolean needNotifyToReselect = false;
      for (PortfolioPages page : getTabPages()) {
        int pageIndex = indexOfPage(page.symbol());
        if (pageIndex <= -1) {
          continue;
        }
        String counter = null;
        if (counters != null) {
          // Each counter maps to one tab: TRADES shows getChange, ORDERS getTitle and OPTIONS
          // getPercent; any other page, or null counters, gets an empty label through nullToEmpty.
          switch (page) {
            case TRADES:
              counter = counters.getChange();
              break;
            case ORDERS:
              counter = counters.getTitle();
              break;
            case OPTIONS:
              counter = counters.getPercent();
              break;
          }
        }
        // pageIndex comes from the loaded page list, which is also where the mediator built the
        // tabs from, so tab and page positions match.
        TabLayout.Tab tab = layout.getTabAt(pageIndex);
        if (tab == null) {
          getLogger().warn(".updateCounters tab for index was not found. Index: " + pageIndex);
          continue;
        }
        CharSequence oldLabel = tab.getText();
        setTabTitle(page, tab, StringUtils.nullToEmpty(counter));
        if (!StringUtils.equalsCharSequence(oldLabel, tab.getText())) {
          needNotifyToReselect = true;
        }
      }
      if (needNotifyToReselect) {
        fragment.reselectCurrentTab();
      }
    }

    @Override
    public void onStart() {
      // We don't need to do anything here for this subscription.
    }

    @Override
    public void onStop() {
      // We don't need to do anything here for this subscription.
    }

    @Override
    public void onPause(Activity parent) {
      // We don't need to do anything here for this subscription.
    }
  }

  /**
   * Inner class, so each call reads the outer fragment's subscription rather than keeping its own
   * copy of the pages.
   */
  public class PagerAdapter extends FragmentStateAdapter {

    public PagerAdapter(@NonNull Fragment fragment) {
      super(fragment);
    }

    @Override
    public boolean containsItem(long itemId) {
      // With item ids that are not positions, FragmentStateAdapter uses this check to drop a saved
      // fragment whose page is no longer loaded instead of reusing it.
      return requireSubscription().getPages().stream().anyMatch(tab -> tab.itemId() == itemId);
    }

    @Override
    public @NotNull Fragment createFragment(int position) {
      // Called for positions with no live fragment; the arguments come from the page itself.
      PortfolioPages tab = getPageAt(position);
      Fragment fragment = tab.createFragmentInstance();
      fragment.setArguments(tab.fragmentArguments());
      return fragment;
    }

    @Override
    public int getItemCount() {
      PortfolioSubscription subscription = getSubscription();
      return subscription != null ? subscription.getPages().size() : 1;
    }

    @Override
    public long getItemId(int position) {
      // Ids come from the page, not its position, so a page keeps its fragment and its "f" + id
      // tag when pages before it are added or removed.
      return getPageAt(position).itemId();
    }

    public @NotNull CharSequence getPageTitle(int position) {
      return getPageAt(position).title();
    }

    public CharSequence getPageDescription(int position) {
      return getPageAt(position).contentDescription();
    }

    public boolean isConfigurable(int position) {
      // Falls back to a fresh, unattached fragment when the page's fragment does not exist yet, so
      // the menu decision can be made for pages never created; that instance is only asked
      // shouldShowMenu and not kept.
      Fragment fragment = getFragmentAt(position);
      if (fragment == null) {
        fragment = getPageAt(position).createFragmentInstance();
      }
      if (fragment instanceof ConfigMenuSupport) {
        return ((ConfigMenuSupport) fragment).shouldShowMenu();
      }
      return false;
    }

    public boolean isConfigMenuEnabled(int position) {
      // Unlike isConfigurable, a page without a live fragment reports false here, and
      // getConfigMenuItems below returns an empty list in that case.
      Fragment fragment = getFragmentAt(position);
      if (fragment instanceof ConfigMenuSupport) {
        return ((ConfigMenuSupport) fragment).isNotImpactApp();
      }
      return false;
    }

    public List getConfigMenuItems(int position) {
      Fragment fragment = getFragmentAt(position);
      if (fragment instanceof ConfigMenuSupport) {
        return ((ConfigMenuSupport) fragment).getMenuItems();
      }
      return new ArrayList<>();
    }

    public View.OnClickListener getTabClickListener(final FragmentActivity parent, int position) {
      if (getPageAt(position) == PortfolioPages.POSITIONS) {
        return view -> onPositionsTabClicked(parent, view);
      }
      return null;
    }

    public boolean hasNewBadge2(int position) {
      return getPageAt(position).hasNewBadge();
    }

    public boolean hasNewBadge(int position) {
      return hasNewBadge2(position);
    }

    public void markBadgeShown(int position) {
      getPageAt(position).markNewBadgeAsShown();
    }

    public final void onPositionsTabClicked(final FragmentActivity activity, View v) {
      // The activity is the parent of the portfolio symbol search; the clicked view is not used.
      isNavigationOverridden(activity);
    }

    public void refreshPage(PortfolioPages page) {
      PortfolioSubscription subscription = getSubscription();
      if (subscription == null) {
        return;
      }
      // Looks the page up by symbol in the current list and ignores pages that are not loaded.
      int index = subscription.indexOfPage(page.symbol());
      if (index != -1) {
        notifyItemChanged(index);
      }
    }
  }

  /**
   * Base for the callbacks subclasses return from createPageChangeCallback; as an inner class it
   * reads the outer fragment's adapter and subscription.
   */
  public abstract class PageChangeListener extends ViewPager2.OnPageChangeCallback {

    public abstract @NotNull List<PortfolioPages> getRequiredPages();

    @Override
    public void onPageSelected(final int position) {
      // While reloadFlag is set, the selection is neither persisted nor sent as an unsubscribe
      // request, and no badge is cleared.
      if (requireSubscription().getReloadFlag().get()) {
        // Pages are out of sync after the pages editor was closed.
        return;
      }
      PagerAdapter portfolioPagerAdapter = getPagerAdapter();
      if (portfolioPagerAdapter != null) {
        // A page's new badge is marked shown on its first selection, and the item is notified so
        // its tab can be redrawn without the badge.
        if (portfolioPagerAdapter.hasNewBadge2(position)) {
          portfolioPagerAdapter.markBadgeShown(position);
          portfolioPagerAdapter.notifyItemChanged(position);
        }
      } else {
        getLog().warn(".PageChangeListener.onPageSelected Error: pager adapter is absent");
      }
      PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
      if (persistentSettings != null) {
        // extraDataForPersistent reads the selected page from the pager, so the stored value is
        // the page symbol or null.
        persistentSettings.setFragmentExtraData(extraDataForPersistent());
      } else {
        getLog().warn(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
      }
      try {
        PortfolioPages page = getPageAt(position);
        String pageName = page.symbol();
        // The saved tab name is what getInitialPageIndex and getSelectedPage fall back to when no
        // page name is in the arguments or no pager exists.
        ConfigStorage.instance.setPortfolioSelectedTabName(pageName);
        sendUnsubscribeRequest(page);
      } catch (ArrayIndexOutOfBoundsException e) {
        // Just in case
        getLog().warn(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
      }
    }

    public final void sendUnsubscribeRequest(PortfolioPages page) {
      // Only pages listed by getRequiredPages trigger the UNSUBSCRIBE_REQUESTED broadcast,
      // carrying the selected page's symbol as the requester through the app-wide
      // LocalBroadcastManager.
      List<PortfolioPages> pages = getRequiredPages();
      if (pages.contains(page)) {
        Intent unsubscribeRequest = new Intent("UNSUBSCRIBE_REQUESTED");
        unsubscribeRequest.putExtra("UNSUBSCRIBE_REQUESTER", page.symbol());
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(unsubscribeRequest);
      }
    }
  }

  @Override
  public boolean isTransactionPage(TransactionHistoryPageType page) {
    PortfolioPageNames pageName;
    // Maps each transaction history type to a portfolio page name and switches to that page;
    // unmapped types and pages that are not loaded return false.
    switch (page) {
      case ORDERS:
        pageName = PortfolioPageNames.ORDERS;
        break;
      case TRADES:
        pageName = PortfolioPageNames.TRADES;
        break;
      case RECURRING:
        pageName = PortfolioPageNames.RECURRING;
        break;
      default:
        pageName = null;
        break;
    }
    return pageName != null && isPageVisible(pageName, true);
  }

  public PagerAdapter getPagerAdapter() {
    return pagerAdapter;
  }

  /**
   * Find and return page for specific position.
   *
   * @param position position of page to find.
   * @return page at the position.
   * @throws IllegalStateException of page not found by position.
   */
  public @NotNull PortfolioPages getPageAt(int position) {
    PortfolioSubscription subscription = getSubscription();
    if (subscription == null) {
      throw new IllegalStateException("Can't find page for position: " + position + ". Subscription was not found");
    }
    return getPageFromList(position, subscription.getPages());
  }

  public Fragment getFragmentAt(int position) {
    if (position < 0) {
      throw new IllegalArgumentException("Position can not be less zero");
    }
    PagerAdapter adapter = pagerAdapter;
    if (adapter == null) {
      return null;
    }
    if (position > adapter.getItemCount()) {
      throw new IllegalArgumentException("Position is bigger than fragments quantity");
    }
    // The fragment is found by the "f" + itemId tag; null means no fragment with that tag is
    // currently held by the child fragment manager.
    long itemId = adapter.getItemId(position);
    return getChildFragmentManager().findFragmentByTag("f" + itemId);
  }

  /**
   * Find and return page for specific position from specific list.
   *
   * @param index index of page to find.
   * @param pages the list of pages to check.
   * @return page at the position.
   * @throws IllegalStateException of page not found by position.
   */
  public @NotNull PortfolioPages getPageFromList(int index, @NotNull List<PortfolioPages> pages) {
    // Range and null checks throw IllegalStateException before List.get is reached, so callers see
    // a single exception type for a bad index.
    if (index < 0) {
      throw new IllegalStateException("Index less than zero");
    }
    if (pages.size() <= index) {
      throw new IllegalStateException("Can't find page for position: " + index + ". Position to large");
    }
    PortfolioPages page = pages.get(index);
    if (page == null) {
      throw new IllegalStateException("Found page for position: " + index + " is null");
    }
    return page;
  }
}
