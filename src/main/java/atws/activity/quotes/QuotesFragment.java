/*
 * Drives the watchlist screen. For each quote page it builds a page holder with an empty-state
 * panel and, when the simplified watchlist feature is on, an actions toolbar, and it attaches a
 * table adapter whose trailing fake row switches between loading, empty, add and copy controls.
 * Long presses on rows go through a LongPressPopupController that is created in onViewReady and
 * detached in onDestroyView; its items and actions come from the subscription's long-press popup
 * for the current page. getMenuItems builds the overflow menu with one of three builders, chosen
 * by app type and feature flag. Results from child bottom sheets and edit screens restore
 * subscription state, refresh the adapter and then re-check the empty state and the tooltip.
 */
package atws.activity.quotes;

import quotes.QuotesCallbacks;
import app.quotes.QuotesSubscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.quotes.edit2.WatchlistEditorActivity;
import atws.activity.quotes.edit2.WatchlistEditorFragment;
import atws.activity.quotes.managewatchlist.ManageWatchlistsActivity;
import atws.activity.quotes.simplified.SimplifiedTooltip;
import atws.activity.quotes.simplified.SimplifiedWatchlistScreenType;
import atws.activity.quotes.simplified.SimplifiedWatchlistViewHolder;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsHelper;
import atws.fragment.newwatchlist.NewWatchlistBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.persistent.ChartPreferencesHolder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.RequestStateViewHolder;
import atws.shared.ui.RequestStateViewHolderActionButtonBindParams;
import atws.shared.ui.RequestStateViewHolderBindParams;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.DeviceUtil;
import atws.ui.scanner.AScannerType;
import atws.util.UiUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.logging.StringUtils;
import app.analytics.WatchlistLayoutEvent;
import app.events2.LongPressPopupController;
import app.model.ColumnItem;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;
import app.quotes2.QuotePageRules;
import app.quotes2.QuotePopup;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;
import resources.StringResources;
import editfilter.ScannerFiltersLogic;

import control.AppType;
import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import utils.CommonUtils2;
import utils.DirtyTrackingList;
import utils.FeaturesHelper;

/**
 * Regular quotes fragment bound to a QuotesSubscription. It also receives quote callbacks, acts as
 * a root container fragment and listens to the page toolbar popup.
 */
public class QuotesFragment
    extends BaseRegularQuotesFragment<QuotesSubscription>
    implements QuotesCallbacks, RootContainerActivity.RootContainerFragment, QuotePopup.Listener
{
  /**
   * Handler on the main looper, reached through getHandler. restoreScrollState uses it to post
   * work that runs after the current main-thread message, once the base scroll restore is done.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null until onViewReady and again after onDestroyView. Methods copy it into a local and
   * null-check it, so a page holder built while it is null gets no long-press popup.
   */
  public LongPressPopupController contextMenuHelper;
  /**
   * Holds the add-to-watchlists snackbar so that onStopGuarded can dismiss it and drop the
   * reference.
   */
  public Snackbar snackbar;

  /**
   * The simplified-watchlist tooltip on screen. While it is non-null, refreshTooltip will not
   * create another one; clearTooltip resets it when the tooltip is dismissed.
   */
  public Tooltip tooltip;

  /**
   * One listener instance, returned by getRowLongClickListener for every page, that forwards long
   * clicks to onRowClick.
   */
  public final BaseFixedColumnTableRowAdapter.RowLongClickListener rowLongClickListener = this::onRowClick;

  /** The tracker of the watchlist pages this screen shows. */
  public QuotesPageTracker getPageManager()
  {
    // The host fragment serves as the page tracker. getMenuItems and onActionClick treat a null
    // result as no pages and return early.
    return getHostFragment();
  }

  /**
   * Page holder that adds an empty-state panel. The panel's action button depends on the page
   * type, and updateEmptyState toggles the panel against the list.
   */
  public class QuotesPage extends QuotePageHolder
  {
    public final View emptyStateView;

    public QuotesPage(
        quotes.QuotesAdapter adapter,
        View quotePageView,
        OneWayScrollPaceableRecyclerView listView,
        SimplifiedWatchlistViewHolder simplifiedWatchlistViewHolder,
        QuotePage page,
        QuotePopup decoration,
        AppBarLayout appBarLayout)
    {
      super(
          adapter,
          quotePageView,
          listView,
          simplifiedWatchlistViewHolder,
          page,
          decoration,
          appBarLayout);

      // requireViewById throws if the inflated page layout lacks either id, so every page layout
      // must contain both the empty state and the request-state holder.
      emptyStateView = quotePageView.requireViewById(R.id.emptyState);
      RequestStateViewHolder emptyStateHolder =
          new RequestStateViewHolder(quotePageView.requireViewById(R.id.requestStateViewHolder));

      // Button choice: a watchlist gets Add Instrument, a scanner that is not mutable gets Edit
      // Screener, and any other page, including a mutable scanner, gets no button.
      RequestStateViewHolderActionButtonBindParams buttonBindParams;
      if (page.isWatchlist()) {
        buttonBindParams =
            new RequestStateViewHolderActionButtonBindParams(
                StringResources.getString(R.string.ADD_INSTRUMENT),
                false,
                false,
                () -> { onAddInstrument(); return kotlin.Unit.INSTANCE; });
      } else if (page.isScanner() && !page.isMutable()) {
        buttonBindParams =
            new RequestStateViewHolderActionButtonBindParams(
                StringResources.getString(R.string.EDIT_SCREENER),
                false,
                false,
                () -> { onEditScanner(page); return kotlin.Unit.INSTANCE; });
      } else {
        buttonBindParams = null;
      }

      // Bound once, at construction, with a large placeholder image, the empty-watchlist title and
      // no subtitle. Later changes only toggle visibility, so the button kind stays fixed for the
      // life of this holder.
      emptyStateHolder.bind(
          new RequestStateViewHolderBindParams(
              R.drawable.watchlist_placeholder,
              RequestStateViewHolderBindParams.ImageType.LARGE,
              StringResources.getString(R.string.WATCHLIST_EMPTY_TITLE),
              null,
              buttonBindParams));
    }

    public final Unit onAddInstrument()
    {
      QuotesFragment.this.openDefaultMarketDataWebApp();
      return Unit.INSTANCE;
    }

    public final Unit onEditScanner(QuotePage page)
    {
      // The boolean result is dropped, so when scanner saving is not allowed or the page filter is
      // invalid, the button silently does nothing.
      tryEditScanner(QuotesFragment.this, page);
      return Unit.INSTANCE;
    }

    public View getEmptyView()
    {
      return emptyStateView;
    }
  }

  /**
   * Inflates one page view per QuotePage. With the simplified feature on, the toolbar holder hosts
   * a QuotePopup whose add and edit state follows QuotePageRules. Otherwise the holder is hidden
   * and both the decoration and the app bar stay null, which scrollToTop, refreshTooltip and
   * updateEmptyState all check for. The empty state is applied before returning, so the page first
   * appears with either the list or the placeholder.
   */
  @Override
  public PageSwiper.PageHolder createPageHolder(quotes.QuotesAdapter adapter, QuotePage page)
  {
    // Inflated with no parent and not attached, so the page view is free for the swiper to place.
    View quotePageView = getLayoutInflater().inflate(R.layout.quote_page_table_with_appbar_layout, null, false);
    OneWayScrollPaceableRecyclerView listView =
        (OneWayScrollPaceableRecyclerView) quotePageView.findViewById(R.id.quotes_list);
    View actionsToolbarHolder = quotePageView.requireViewById(R.id.watchlistActionsToolbarViewHolder);
    QuotePopup decoration;
    AppBarLayout appBarLayout;
    if (FeaturesHelper.instance().isSimplifiedWatchlistEnabled()) {
      appBarLayout = (AppBarLayout) quotePageView.requireViewById(R.id.appBarLayout);
      decoration = new QuotePopup(actionsToolbarHolder, getLayoutInflater(), this);
      decoration.setState(QuotePageRules.canAddQuote(page), QuotePageRules.canEditQuote(page), true);
    } else {
      actionsToolbarHolder.setVisibility(View.GONE);
      decoration = null;
      appBarLayout = null;
    }

    // Every adapter update re-runs refreshTooltip, which also refreshes the toolbar state and the
    // empty state of whichever page is current.
    adapter.setOnUpdateListener(() -> refreshTooltip());

    // Attaching here works only when onViewReady has already created the controller; otherwise
    // this list gets no long-press popup.
    LongPressPopupController helperLocal = contextMenuHelper;
    if (helperLocal != null) {
      helperLocal.attachTo(listView);
    }

    // The simplified view holder argument is null for every page of this screen.
    QuotesPage quotesPage = new QuotesPage(adapter, quotePageView, listView, null, page, decoration, appBarLayout);
    updateEmptyState(quotesPage);
    return quotesPage;
  }

  /**
   * The key is this class's name, chained under the hosting BaseActivity's key when the activity
   * is one. Otherwise the parent is null.
   */
  @Override
  public BaseSubscription.SubscriptionKey getSubscriptionCallbacks()
  {
    FragmentActivity activity = getActivity();
    BaseSubscription.SubscriptionKey activitySubscription =
        (activity instanceof BaseActivity) ? ((BaseActivity) activity).getSubscriptionCallbacks() : null;

    return new BaseSubscription.SubscriptionKey(this.getClass().getName()).withParent(activitySubscription);
  }

  /**
   * After the base scroll, expands the collapsing app bar without animation so the toolbar shows
   * again. Pages built without the simplified feature have no app bar and skip this step.
   */
  @Override
  public void scrollToTop(PageSwiper.PageHolder pageHolder)
  {
    super.scrollToTop(pageHolder);

    QuotePageHolder quotePageHolder = (QuotePageHolder) pageHolder;
    AppBarLayout appBarLayout = quotePageHolder.getAppBarLayout();
    if (appBarLayout != null) {
      appBarLayout.setExpanded(true, false);
    }
  }

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState)
  {
    super.onCreateGuarded2(savedInstanceState);

    // Records one watchlist view event each time the fragment is created, after the base setup.
    WatchlistLayoutEvent.trackView();
  }

  @Override
  public void onViewReady(final View v, final Bundle savedInstanceState)
  {
    super.onViewReady(v, savedInstanceState);

    // Built from the subscription's long-press popup, so it needs the subscription to exist.
    // onDestroyView detaches it and clears the field, and a new view builds a fresh one here.
    contextMenuHelper =
        new LongPressPopupController(getSubscription().getLongPressPopup());
    contextMenuHelper.attach();

    // Both listeners are keyed by request key and scoped to this fragment's lifecycle in the child
    // fragment manager. The keys must match those the bottom sheets use when setting their
    // results, or the results never arrive.
    getChildFragmentManager().setFragmentResultListener(
        "NewWatchlistBottomSheetFragment",
        this,
        this::onNewWatchlistResult);

    getChildFragmentManager().setFragmentResultListener(
        "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT",
        this,
        this::onAddToWatchlistsResult);
  }

  /**
   * The bundle is ignored. Only restoreSubscriptionState runs, so that the page set reflects the
   * newly created watchlist.
   */
  public final void onNewWatchlistResult(String requestKey, Bundle bundle)
  {
    restoreSubscriptionState();
  }

  /**
   * Restores subscription state first, then shows a snackbar only when the sheet supplied a
   * message and a page index other than -1. The snackbar's action selects that tab. The last
   * argument is true only when the target differs from the selected page and no refresh is
   * pending; for example, index 2 while page 0 is selected and needsRefresh is false gives true.
   */
  public final void onAddToWatchlistsResult(String requestKey, Bundle bundle)
  {
    restoreSubscriptionState();

    String message = bundle.getString("SUCCESSFUL_RESPONSE_UI_MESSAGE_KEY");
    int newPageIndex = bundle.getInt("PAGE_INDEX_FOR_VIEW_WATCHLIST_BUTTON");

    if (message != null && newPageIndex != -1) {
      boolean needsRefresh = getSubscription().isNeedsRefresh();

      snackbar =
          AddToWatchlistsHelper.showWatchlistSnackbar(
              requireActivity(),
              requireActivity().requireViewById(R.id.coordinator),
              message,
              newPageIndex,
              () -> selectTab(newPageIndex),
              newPageIndex != getSubscription().getPageManager().getSelectedIndex() && !needsRefresh);
    }
  }

  /**
   * Selects only when the tab count exceeds the index, so index 3 with three tabs does nothing. It
   * returns Unit so it can serve as the snackbar's Kotlin callback.
   */
  public final Unit selectTab(int pageIndex)
  {
    if (tabLayout.getTabCount() > pageIndex) {
      tabLayout.getTabAt(pageIndex).select();
    }
    return Unit.INSTANCE;
  }

  /**
   * Walks every row of the current adapter and opens contract details for the first row whose
   * persistent item's conIdEx value equals symbol, passing type through. Rows without a persistent
   * item are skipped. Without an adapter or without a match, nothing happens.
   */
  public void selectWatchlistById(String symbol, String type)
  {
    quotes.QuotesAdapter adapter = getAdapter();
    if (adapter == null) {
      return;
    }

    List<QuotesTableRow> rows = adapter.getAllRows();

    for (QuotesTableRow row : rows) {
      QuotePersistentItem persistentItem = row.getPersistentItem();
      if (persistentItem != null && persistentItem.getConIdEx().getValue().equals(symbol)) {
        openContractDetails(row, adapter, type);
        break;
      }
    }
  }

  /**
   * Each page gets the inner QuotesAdapter, which is bound to this fragment instance and its data
   * source.
   */
  @Override
  public quotes.QuotesAdapter buildRequest(QuotePage page, boolean forceRefresh)
  {
    return new QuotesAdapter(page, forceRefresh);
  }

  @Override
  public BaseFixedColumnTableRowAdapter.RowLongClickListener getRowLongClickListener()
  {
    return rowLongClickListener;
  }

  /**
   * Handles long clicks only; position indexes the adapter's sorted rows. The popup opens for rows
   * that are not selectable and whose persistent item has a known security type. Adapters of any
   * other class are ignored.
   */
  public void onRowClick(View view, int position, RecyclerView.Adapter adapter)
  {
    if (adapter instanceof quotes.QuotesAdapter) {
      quotes.QuotesAdapter quotesAdapter = (quotes.QuotesAdapter) adapter;
      QuotesTableRow row = (QuotesTableRow) quotesAdapter.getSortedRow(position);

      if (!row.isSelectable() && row.getPersistentItem().isKnownSecType()) {
        showRowContextMenu(view, row, quotesAdapter, position);
      }
    }
  }

  /**
   * Items and actions are supplied lazily: the popup calls getRowPageItems when it builds its list
   * and onSimplifiedAction with the title the user picked. Nothing shows when there is no current
   * page or the controller has been cleared.
   */
  public void showRowContextMenu(
      View view,
      QuotesTableRow row,
      quotes.QuotesAdapter adapter,
      int position)
  {
    LongPressPopupController helperLocal = contextMenuHelper;
    QuotesSubscription subscription = getSubscription();
    QuotePage currentPage = subscription.getPageManager().getCurrentPage();
    if (currentPage != null && helperLocal != null) {
      Record record = row.getRecord();
      helperLocal.showPopup(
          () -> getRowPageItems(record),
          (Function1<String, Unit>) s -> onSimplifiedAction(record, s),
          view);
    }
  }

  /**
   * Called at popup build time. It returns an empty list if the current page has gone by then,
   * otherwise the popup items for the ATWS screen type on that page.
   */
  public final List getRowPageItems(Record record)
  {
    QuotesSubscription subscription = getSubscription();
    QuotePage currentPage = subscription.getPageManager().getCurrentPage();
    if (currentPage == null) {
      return new ArrayList<>();
    }

    return subscription.getLongPressPopup().buildPopupItems(record, SimplifiedWatchlistScreenType.ATWS, currentPage);
  }

  /**
   * Reads the current page again at click time, so the action applies to the page current at that
   * moment. The click is dropped when there is none.
   */
  public final Unit onSimplifiedAction(Record record, String title)
  {
    QuotesSubscription subscription = getSubscription();
    QuotePage currentPage = subscription.getPageManager().getCurrentPage();
    if (currentPage != null) {
      subscription.onPopupListItemClicked(record, title, currentPage);
    }

    return Unit.INSTANCE;
  }

  @Override public String getSubscriptionName()
  {
    return "QuotesFragment";
  }

  /**
   * Any extra arguments are ignored; the subscription gets only the callbacks key and this
   * screen's quotes page name.
   */
  @Override
  public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey callbacks, Object... extra)
  {
    return new QuotesSubscription(callbacks, getQuotesPageName());
  }

  @Override
  public String getTitle()
  {
    return StringResources.getString(R.string.WATCHLISTS);
  }

  /**
   * Runs after the base tab selection so that the toolbar state, tooltip and empty state match the
   * newly selected page.
   */
  @Override public void selectCurrentTab()
  {
    super.selectCurrentTab();

    refreshTooltip();
  }

  /**
   * Per-page adapter fed from the fragment's data source and subscription under the WATCHLIST tag.
   * It uses FakeRowViewHolder for placeholder rows, and it notifies the subscription after each
   * bound row. autoScrolled limits the landscape auto-scroll in restoreScrollState to once per
   * reset.
   */
  public class QuotesAdapter extends QuotePagerAdapter
  {
    public final QuotePage page;

    /**
     * Set when the one-time scroll in restoreScrollState runs; refreshAdapter clears it through
     * setAutoScrollDone(false).
     */
    public boolean autoScrolled = false;

    public QuotesAdapter(QuotePage page, boolean forceUpdate)
    {
      super(QuotesFragment.this, page, forceUpdate,
            QuotesFragment.this.dataSource, QuotesFragment.this.subscription(), "WATCHLIST");
      this.page = page;
    }

    /**
     * True when at least one page row passes the visible filter, so a page whose rows are all
     * hidden counts as having none.
     */
    public final boolean hasRows()
    {
      return !BaseUIUtil.filterList(page.getRows(), quotes.QuotesAdapter.VISIBLE_FILTER).isEmpty();
    }

    /**
     * Narrows the base fixed-column width by twice the scale factor, truncated by the cast. For
     * example, a base width of 300 with scale factor 2.0 gives 296.
     */
    @Override public int computeFixedWidth()
    {
      return (int) (super.computeFixedWidth() - BaseUIUtil.getScaleFactor() * 2.0F);
    }

    public void setAutoScrollDone(boolean autoScrolled)
    {
      this.autoScrolled = autoScrolled;
    }

    @Override
    public BaseFixedColumnTableRowAdapter.PlaceholderHolder createRowViewHolder(View view)
    {
      return new FakeRowViewHolder(view);
    }

    /**
     * Every ColumnItem bound here is cast to QuotesTableRow and handled by bindRow.
     */
    @Override public void bindItem(ColumnItem newGuiRecord)
    {
      bindRow((QuotesTableRow) newGuiRecord);
    }

    /**
     * Runs for each bound row, so onPageReady and the popup refresh are called repeatedly, not
     * once per page.
     */
    @Override
    public void bindRow(QuotesTableRow row)
    {
      super.bindRow(row);

      QuotesSubscription subscription = getSubscription();
      subscription.onPageReady();
      subscription.getLongPressPopup().refreshView();
    }

    /**
     * Trailing placeholder row. onRecycle switches its child views between the loading, empty, add
     * and copy states.
     */
    public class FakeRowViewHolder
        extends BaseFixedColumnTableRowAdapter.PlaceholderHolder
        implements View.OnClickListener
    {
      public final TextView loadingView;
      public final View addRowView;
      public final View emptyRowView;
      public final View copyRowView;
      /**
       * Requests contract clarifications for the subscribed symbols when the page has visible rows
       * or is mutable.
       */
      public final ContractClarificationUILogic clarificationLogic;
      /**
       * Shown only together with the add row, on a page that is not mutable and has visible rows.
       */
      public final View fabPlaceholder;

      /**
       * Each fake-row view is optional, depending on which layout was inflated. The add, copy and
       * add-contract clicks all go to the same handler, onRowClick(lastPosition).
       */
      public FakeRowViewHolder(View view)
      {
        super(view);
        View addContractButton = (Button) view.findViewById(R.id.add_contract_button);
        if (addContractButton != null) {
          addContractButton.setOnClickListener(this);
        }

        loadingView = (TextView) view.findViewById(R.id.FAKE_ROW_LOADING);
        addRowView = view.findViewById(R.id.FAKE_ROW_ADD);
        emptyRowView = view.findViewById(R.id.FAKE_ROW_EMPTY);
        copyRowView = view.findViewById(R.id.FAKE_ROW_COPY);
        clarificationLogic = new ContractClarificationUILogic(view, -1);
        fabPlaceholder = view.findViewById(R.id.fab_placeholder);

        if (addRowView != null) {
          addRowView.setOnClickListener(this);
        }
        if (copyRowView != null) {
          copyRowView.setOnClickListener(this);
        }
      }

      /**
       * Recomputes the fake row every time it is recycled. The main block runs only when the
       * loading, add, empty and copy views all exist; scanner layouts without an empty view use
       * the second block instead. The rules are applied in order, so later rules override earlier
       * ones.
       */
      @Override public void onRecycle()
      {
        if (Control.isDebugEnabled()) {
          CommonUtils2.logDebug("Quotes row inflate fake views add:" + addRowView + " empty:" + emptyRowView);
        }
        QuotesSubscription subscription = QuotesFragment.this.subscription();
        if (loadingView != null && addRowView != null && emptyRowView != null && copyRowView != null) {
          boolean showLoadingOrEmpty;
          List<String> symbols = subscription.getSubscribedSymbols();
          // Not mutable: with visible rows the add row and the fab placeholder show. With none,
          // needsWatchlistSync picks the empty text when true and the loading text when false. The
          // copy row never shows on this path.
          if (!page.isMutable()) {
            if (hasRows()) {
              fabPlaceholder.setVisibility(View.VISIBLE);
              addRowView.setVisibility(View.VISIBLE);
              emptyRowView.setVisibility(View.GONE);
              loadingView.setVisibility(View.GONE);
              if (!symbols.isEmpty()) {
                showClarifications(symbols);
              }
            } else {
              // The empty and loading views are exclusive here: one of them is always visible.
              showLoadingOrEmpty = subscription.needsWatchlistSync();
              fabPlaceholder.setVisibility(View.GONE);
              addRowView.setVisibility(View.GONE);
              emptyRowView.setVisibility(showLoadingOrEmpty ? View.VISIBLE : View.GONE);
              loadingView.setVisibility(showLoadingOrEmpty ? View.GONE : View.VISIBLE);
            }
            copyRowView.setVisibility(View.GONE);
          } else {
            // Mutable page: the copy row shows only when watchlist saving is allowed, and the add
            // and empty rows are always hidden.
            fabPlaceholder.setVisibility(View.GONE);
            addRowView.setVisibility(View.GONE);
            emptyRowView.setVisibility(View.GONE);
            if (!symbols.isEmpty()) {
              showClarifications(symbols);
            }
            boolean showEditMenu = Control.getInstance().getAuthStore().isWatchlistSaveAllowed();
            copyRowView.setVisibility(showEditMenu ? View.VISIBLE : View.GONE);
            // Loading shows only while no sync is needed and the page holds no rows at all, hidden
            // or not. For example, zero rows with needsWatchlistSync false shows loading.
            showLoadingOrEmpty = !subscription.needsWatchlistSync() && page.getRows().isEmpty();
            loadingView.setVisibility(showLoadingOrEmpty ? View.VISIBLE : View.GONE);
          }

          if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug(
                "Quotes row inflated fake views container:" + itemView + " add:" + addRowView + " empty:"
                + emptyRowView);
          }

          // Applied after both branches, so with the simplified feature on, the empty and add rows
          // are hidden whatever was chosen above.
          if (FeaturesHelper.instance().isSimplifiedWatchlistEnabled()) {
            emptyRowView.setVisibility(View.GONE);
            addRowView.setVisibility(View.GONE);
          }

          // Applied last: once the rows reach maxRows, no add row shows, even on a page that is
          // not mutable and has rows.
          if (page.getRows().size() >= QuotePage.maxRows) {
            addRowView.setVisibility(View.GONE);
          }
        }

        // Scanner layouts lack the empty row view and have their own empty text and spacer. The
        // text is visible only with zero rows, and the spacer only with rows.
        if (emptyRowView == null && page.isScanner()) {
          boolean isEmpty = page.getRows().size() == 0;

          TextView emptyListTextView = (TextView) itemView.findViewById(R.id.empty_list_view_text);
          if (emptyListTextView != null) {
            BaseUIUtil.setVisible(emptyListTextView, isEmpty);
            // Same sync rule as the main block: needsWatchlistSync selects the no-data text,
            // otherwise the loading text.
            emptyListTextView.setText(subscription.needsWatchlistSync() ? R.string.NO_DATA : R.string.LOADING);
            BaseUIUtil.setVisible(itemView.findViewById(R.id.scanner_fakerow_spacer), !isEmpty);
          }
        }
      }

      public void showClarifications(List<String> symbolList)
      {
        clarificationLogic.requestForAll(symbolList, ContractClarificationOrigin.CONTRACT_LIST);
      }

      @Override public void onClick(View v)
      {
        onRowClick(lastPosition);
      }
    }

    /**
     * Posts the follow-up to the main handler so that it runs after the base restore. The posted
     * task stops if the fragment is no longer resumed. Otherwise, if the page has no rows and the
     * list has more than one child, it treats the second child as the add section, and it ends by
     * refreshing the edit state.
     */
    @Override public void restoreScrollState(final RecyclerView recyclerView)
    {
      super.restoreScrollState(recyclerView);

      QuotesFragment.getHandler(QuotesFragment.this).post(new Runnable()
      {
        @Override public void run()
        {
          if (!QuotesFragment.this.isResumed()) {
            CommonUtils2.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
            return;
          }

          if (QuotesAdapter.this.getPage().getRows().isEmpty() && recyclerView.getChildCount() > 1) {
            View addSectionView = recyclerView.getChildAt(1);
            if (addSectionView != null) {
              // Portrait metrics skip the scroll. autoScrolled is set before scrolling so that
              // later restores do not repeat it. The scroll covers half the recycler's height; for
              // example, a 1200 px list moves down by 600 px.
              if (!QuotesAdapter.this.autoScrolled && !DeviceUtil.isPortraitMetrics(QuotesFragment.this.getContext())) {
                QuotesAdapter.this.autoScrolled = true;
                PageSwiper.PageHolder pageHolder = QuotesFragment.this.getTableController().getCurrentPageHolder();
                if (pageHolder != null) {
                  OneWayScrollPaceableRecyclerView pageRecycler = pageHolder.getRecyclerView();
                  pageRecycler.smoothScrollBy(0, pageRecycler.getHeight() / 2);
                }
              }
            } else {
              CommonUtils2.logError("no ADD contract row found to adjust for page " + QuotesAdapter.this.getPage());
            }
          }
          QuotesFragment.refreshPageState(QuotesFragment.this);
        }
      });
    }

    @Override public boolean canLoadMore()
    {
      return true;
    }
  }

  /**
   * These static helpers let the anonymous runnable and the page holder reach the fragment's
   * handler and methods through an explicit instance.
   */
  public static Handler getHandler(QuotesFragment fragment)
  {
    return fragment.handler;
  }

  public static boolean tryEditScanner(QuotesFragment quotesFragment, QuotePage page)
  {
    return quotesFragment.editScanner(page);
  }

  public static void refreshPageState(QuotesFragment quotesFragment)
  {
    quotesFragment.refreshEditState();
  }

  /**
   * Appends a full-width separator-line entry. The menu builders call it between groups of
   * entries.
   */
  public static void addSeparator(List<PageConfigContext> list)
  {
    PageConfigContext configContext = new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR);
    configContext.setSeparatorLine(true);
    configContext.setFullWidth(true);
    list.add(configContext);
  }

  /**
   * Menu action that opens the new-watchlist bottom sheet; its result arrives in
   * onNewWatchlistResult.
   */
  public final PageConfigContext createNewWatchlistItem()
  {
    return new PageConfigContext(
        R.string.NEW_WATCHLIST,
        PageConfigContext.PageConfigType.ACTION,
        this::showNewWatchlistDialog2,
        null,
        "CreateNewWatchlist",
        R.drawable.ic_watchlist_new);
  }

  /**
   * Only scanner pages get entries, and only when scanner saving is allowed; in that case Save As
   * is always added. For a page that is not mutable and has a valid filter, Rename Screener
   * follows, preceded by Edit Screener only when closeDrawer is true. The legacy menu passes true
   * and gets up to three entries; the simplified menu passes false and gets at most two.
   */
  public final List<PageConfigContext> buildSaveAndRenameItems(QuotePage page, boolean closeDrawer)
  {
    List<PageConfigContext> items = new ArrayList<>();
    // Save As...
    if (Control.getInstance().getAuthStore().isScannerSaveAllowed() && page.isScanner()) {
      items.add(
          new PageConfigContext(
              R.string.SAVE_AS_WATCHLIST,
              PageConfigContext.PageConfigType.ACTION,
              this::loadPagesWithErrorHandling,
              null,
              "SaveAsWatchlist",
              R.drawable.ic_duplicate));

      if (!page.isMutable() && ScannerFiltersLogic.isValidScanner(page.getFilter())) {
        if (closeDrawer) {
          Runnable runnable = () -> openScanner(page);
          items.add(new PageConfigContext(
              R.string.EDIT_SCREENER,
              PageConfigContext.PageConfigType.ACTION,
              runnable,
              null,
              "EditScanner",
              R.drawable.watchlist_edit));
        }
        items.add(
            new PageConfigContext(
                R.string.RENAME_SCREENER,
                PageConfigContext.PageConfigType.ACTION,
                this::showRenameScreenerDialog,
                null,
                "EditScannerName",
                R.drawable.ic_rename)
        );
      }
    }
    return items;
  }

  public final void openWatchlistLibrary()
  {
    Activity activity = getActivity3();
    if (activity != null) {
      // Opens the library web app on the user tab in monitor mode. Without an activity, it only
      // logs a warning.
      activity.startActivity(WatchlistLibraryWebAppActivity.createIntent(
          activity,
          WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR,
          WatchlistToCcpStorageMgr.LibraryTab.USER));
    } else {
      getLog().warning(".createManageWLMenuItem can't open Watchlist library webapp. Activity is null");
    }
  }

  /**
   * Global Trader menu: the manage-watchlists entry when one exists, a separator, then an edit
   * entry whose label wraps the current page name in double quotes. For example, a page named Tech
   * yields a label containing "Tech". The edit action captures the page as it was when the menu
   * was built.
   */
  public final List<PageConfigContext> buildGlobalTraderItems(QuotesPageTracker pages)
  {
    List<PageConfigContext> items = new ArrayList<>();

    PageConfigContext item = createManageWatchlistsItem();
    if (item != null) {
      items.add(item);
    }

    addSeparator(items);

    QuotePage currentPage = pages.getCurrentPage();
    final String watchlistName = "\"" + currentPage.getName() + '"';

    items.add(new PageConfigContext(
      StringResources.getFormattedString(R.string.EDIT_WATCHLIST_X, watchlistName),
      PageConfigContext.PageConfigType.ACTION,
      () -> onEditWatchlist(currentPage),
      null,
      "EditSymbols",
      R.drawable.edit
    ));

    return items;
  }

  /**
   * Builds the entries in this order: page-specific entries, screener entries, a separator,
   * watchlist-wide entries, privacy mode, a separator, sync columns and a closing separator. For a
   * watchlist that is not mutable, Add Instrument appears only below maxRows and Edit Instruments
   * only when some row is visible; rename is always added. A mutable watchlist offers Save As only
   * when saving is allowed.
   */
  public final List<PageConfigContext> buildLegacyItems(QuotesPageTracker pages)
  {
    List<PageConfigContext> items = new ArrayList<>();

    // config for selected page
    QuotePage currentPage = pages.getCurrentPage();
    if (currentPage.isWatchlist()) {
      if (!currentPage.isMutable()) {

        if (currentPage.getRows().size() < QuotePage.maxRows) {
          items.add(
              new PageConfigContext(
                  R.string.ADD_INSTRUMENT,
                  PageConfigContext.PageConfigType.ACTION,
                  this::openDefaultMarketDataWebApp,
                  null,
                  "AddInstrument",
                  R.drawable.ic_tws_overflow_add));
        }

        if (!currentPage.allHidden()) {
          items.add(createEditInstrumentsItem());
        }

        items.add(createRenameWatchlistItem());
      } else {
        if (Control.getInstance().getAuthStore().isWatchlistSaveAllowed()) {
          items.add(createSaveAsWatchlistItem());
        }
      }
    }

    items.addAll(buildSaveAndRenameItems(currentPage, true));

    // config for watchlists
    addSeparator(items);

    items.add(createNewWatchlistItem());

    items.addAll(buildScannerItems());

    PageConfigContext manageWatchlistsItem = createManageWatchlistsItem();
    if (manageWatchlistsItem != null) {
      items.add(manageWatchlistsItem);
    }

    items.add(createManageColumnsItem());
    items.add(createManageTabsItem());
    UiUtil.addPrivacyModeItem(this::getBaseActivity, items, getLog());

    addSeparator(items);

    items.add(createSyncColumnsItem());

    addSeparator(items);

    return items;
  }

  /**
   * Simplified-watchlist menu; it returns an empty list when user storage is unavailable. It
   * starts with the style picker and New Watchlist. Manage Columns and Sync Columns appear only in
   * table style, read once when the menu is built. The screener entries omit Edit Screener because
   * closeDrawer is false.
   */
  public final List<PageConfigContext> buildWatchlistItems(QuotesPageTracker pages)
  {
    List<PageConfigContext> items = new ArrayList<>();

    PersistentSettings settings = UserPersistentStorage.instance();
    if (settings == null) {
      return items;
    }

    boolean isTableStyle = settings.isTableView();

    items.add(createWatchlistStyleItem());

    items.add(createNewWatchlistItem());

    // config for selected page
    QuotePage currentPage = pages.getCurrentPage();
    if (currentPage.isWatchlist()) {
      if (!currentPage.isMutable()) {
        items.add(createRenameWatchlistItem());
      } else {
        if (Control.getInstance().getAuthStore().isWatchlistSaveAllowed()) {
          items.add(createSaveAsWatchlistItem());
        }
      }
    }

    items.addAll(buildSaveAndRenameItems(currentPage, false));

    PageConfigContext manageWatchlistsItem = createManageWatchlistsItem();
    if (manageWatchlistsItem != null) {
      items.add(manageWatchlistsItem);
    }

    items.add(createManageTabsItem());

    if (isTableStyle) {
      items.add(createManageColumnsItem());
    }

    addSeparator(items);

    items.addAll(buildScannerItems());

    addSeparator(items);

    UiUtil.addPrivacyModeItem(this::getBaseActivity, items, getLog());

    if (isTableStyle) {
      items.add(createSyncColumnsItem());
    }

    addSeparator(items);

    return items;
  }

  /**
   * Returns an empty list while an animation runs, when there is no base activity, or when there
   * is no page tracker. Otherwise the Global Trader app takes precedence over the
   * simplified-watchlist flag, and that flag takes precedence over the legacy menu.
   */
  @Override
  public List<PageConfigContext> getMenuItems()
  {
    List<PageConfigContext> items = new ArrayList<>();

    if (isAnimationRunning()) {
      getLog().info(".configItemsList animation is running - no Page Configurable");
      return items;
    }

    if (getBaseActivity() == null) {
      return items;
    }

    QuotesPageTracker pages = getPageManager();
    if (pages == null) {
      return items;
    }

    if (AppType.currentApp() == AppType.GLOBAL_TRADER) {
      items.addAll(buildGlobalTraderItems(pages));
    }
    else if (FeaturesHelper.instance().isSimplifiedWatchlistEnabled()) {
      items.addAll(buildWatchlistItems(pages));
    } else {
      items.addAll(buildLegacyItems(pages));
    }

    return items;
  }

  public final void onEditWatchlist(QuotePage currentPage)
  {
    BaseActivity baseActivity = getBaseActivity();

    if (baseActivity != null) {
      // The editor is identified by the page's effective id, not its display id.
      WatchlistEditorActivity.start(baseActivity, new WatchlistEditorFragment.Params(currentPage.getEffectiveId()));
    } else {
      getLog().warning(".createGtPencilMenuItems can't edit page. Activity is null");
    }
  }

  /**
   * pageNames and instruments are parallel arrays, and each instruments[i] must be a String[] of
   * unique ids for pageNames[i], or the cast throws. For each pair, the current page's rows with
   * those ids are collected and the first matching destination page is found. Rows whose conIdEx
   * is already on that page are skipped, and the rest are appended. For example, ids A and B,
   * where B is already present, append only A. When no page matches, only an error is logged.
   */
  @Override public void applyEditedPages(String[] pageNames, Object[] instruments)
  {
    DirtyTrackingList<QuotePersistentItem> allSourceRows = getAdapter().getPage().getRows();

    for (int i = 0; i < pageNames.length; i++) {
      final String pageNameFromServer = pageNames[i];

      final List<String> uniqueIds = Arrays.asList((String[]) instruments[i]);

      List<QuotePersistentItem> pageRows = BaseUIUtil.filterList(allSourceRows, new RowFilter<QuotePersistentItem>()
      {
        @Override public boolean accept(QuotePersistentItem item)
        {
          return uniqueIds.contains(item.getUniqueId());
        }
      });

      // find a page wo same name
      List<QuotePage> destPageArr =
          BaseUIUtil.filterList(getPageManager().getPages(),
                                new RowFilter<QuotePage>()
                                {
                                  @Override
                                  public boolean accept(QuotePage p)
                                  {
                                    // Pages with a reserved id match on the id; all other pages
                                    // match on their display name.
                                    String tempId = p.getId();
                                    if (StringUtils.isReservedId(tempId)) {
                                      return StringUtils.isSameString(tempId, pageNameFromServer);
                                    } else {
                                      return StringUtils.isSameString(p.getName(), pageNameFromServer);
                                    }
                                  }
                                });

      if (!StringUtils.isCollectionEmpty(destPageArr)) {
        final QuotePage destPage = destPageArr.get(0);

        final List<QuotePersistentItem> destPageRows = destPage.getRows();

        // remove all already copied
        List<QuotePersistentItem> grayed =
            BaseUIUtil.filterList(pageRows,
                                  new RowFilter<QuotePersistentItem>()
                                  {
                                    @Override
                                    public boolean accept(QuotePersistentItem newRowItem)
                                    {
                                      for (QuotePersistentItem row : destPageRows) {
                                        if (StringUtils.isSameConIdEx(row.getConIdEx(), newRowItem.getConIdEx())) {
                                          return false;
                                        }
                                      }
                                      return true;
                                    }
                                  });

        // add the rest
        destPage.getRows().addAll(grayed);

        CommonUtils2.logDebug(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", pageRows, destPage));
      } else {
        CommonUtils2.logError(
            String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", pageNameFromServer));
      }
    }
  }

  /**
   * Reorders rows that have reserved ids to follow selectedPageNames. Iterating a copy allows
   * removals and inserts on the live list. Each reserved-id row is removed and, if its id is in
   * the names, reinserted at that name's index in the list as it stands at that moment; reserved
   * rows whose id is not listed stay removed. Other rows are untouched. Afterwards the pages are
   * stored, the adapter refreshed and the empty state re-checked.
   */
  @Override public void refreshSelectedRows(String[] selectedPageNames)
  {
    DirtyTrackingList<QuotePersistentItem> rows = getAdapter().getPage().getRows();

    List<QuotePersistentItem> copyRows = new ArrayList<>(rows);

    List<String> selectedPageNamesList = Arrays.asList(selectedPageNames);

    for (QuotePersistentItem qri : copyRows) {
      String tempId = qri.getUniqueId();

      if (StringUtils.isReservedId(tempId)) {
        rows.remove(qri);
      }

      int insertAt = StringUtils.isReservedId(tempId) ? selectedPageNamesList.indexOf(tempId) : -1;

      if (insertAt >= 0) {
        rows.add(insertAt, qri);
      }
    }

    getPageManager().store();
    getAdapter().refresh();

    refreshEditState();
  }

  /**
   * Does nothing before the swiper exists. Only current holders of type QuotesPage have their
   * empty state updated.
   */
  public final void refreshEditState()
  {
    PageSwiper pageSwiperLocal = pageSwiper;
    if (pageSwiperLocal == null) {
      return;
    }

    QuotePageHolder currentPageHolder = (QuotePageHolder) pageSwiperLocal.getCurrentPageHolder();
    if (currentPageHolder instanceof QuotesPage) {
      QuotesPage quotesPage = (QuotesPage) currentPageHolder;
      updateEmptyState(quotesPage);
    }
  }

  @Override
  public void onResetFilter()
  {
    // Resetting the filter reopens the columns chooser, but only when a base activity is
    // available.
    BaseActivity activity = getBaseActivity();
    if (activity != null) {
      openColumnsChooser(activity);
    }
  }

  /**
   * Applies the chosen style first, then removes the activity-managed dialog with id 82. Without
   * an activity, nothing happens.
   */
  public final void onDialogResult(boolean isTableView)
  {
    Activity activity = getActivity3();
    if (activity == null) {
      return;
    }
    onFilterChanged(isTableView);

    activity.removeDialog(82);
  }

  public final void onWatchlistStyleTableClick(View view)
  {
    onDialogResult(true);
  }

  public final void onWatchlistStyleListClick(View view)
  {
    onDialogResult(false);
  }

  /**
   * Binds the style row: the New badge shows until the user has seen it, the radio buttons reflect
   * the stored style, and tapping either container applies that style through onDialogResult.
   */
  public final void bindWatchlistStyleView(View view, ConfigMenuSupport menuSupport)
  {
    PersistentSettings settings = UserPersistentStorage.instance();
    if (settings == null) {
      return;
    }

    BaseUIUtil.setVisible(view.requireViewById(R.id.tvNewBadge), !settings.isNewBadgeSeen());

    boolean isTableStyle = settings.isTableView();
    ((RadioButton) view.requireViewById(R.id.rbListView)).setChecked(!isTableStyle);
    ((RadioButton) view.requireViewById(R.id.rbTableView)).setChecked(isTableStyle);

    view.requireViewById(R.id.watchlistStyleListContainer).setOnClickListener(this::onWatchlistStyleListClick);
    view.requireViewById(R.id.watchlistStyleTableContainer).setOnClickListener(this::onWatchlistStyleTableClick);

  }

  public final void onEditInstruments()
  {
    BaseActivity activity = getBaseActivity();
    if (activity != null) {
      openPageEditor(activity);
    }
  }

  /**
   * Dispatches the edit action by page type. A watchlist that is not mutable and has a visible row
   * opens the instrument editor, and a scanner that is not mutable tries editScanner. Every other
   * case only logs a warning.
   */
  @Override
  public void onActionClick()
  {
    BaseActivity activity = getBaseActivity();
    if (activity == null) {
      return;
    }
    QuotesPageTracker tracker = getPageManager();
    if (tracker == null) {
      return;
    }

    QuotePage currentPage = tracker.getCurrentPage();

    if (currentPage.isWatchlist()) {
      if (!currentPage.isMutable()) {
        if (!currentPage.allHidden()) {
          openPageEditorWithTitle(activity, StringResources.getString(R.string.EDIT_INSTRUMENTS));
        } else {
          getLog().warning(".onEditButtonClicked Watchlist is empty");
        }
      } else {
        getLog().warning(".onEditButtonClicked Watchlist is in RO mode");
      }
    } else if (currentPage.isScanner()) {
      if (!currentPage.isMutable()) {
        if (!editScanner(currentPage)) {
          getLog().warning(".onEditButtonClicked Not allowed to edit scanner");
        }
      } else {
        getLog().warning(".onEditButtonClicked Scanner is in RO mode");
      }
    } else {
      getLog().warning(".onEditButtonClicked unknown page type");
    }
  }

  /**
   * Launches the scanner filter screen for a result only when scanner saving is allowed and the
   * page filter is valid, and reports whether it did. requireActivity throws if the fragment is
   * detached.
   */
  public final boolean editScanner(QuotePage currentPage)
  {
    if (Control.getInstance().getAuthStore().isScannerSaveAllowed() &&
        ScannerFiltersLogic.isValidScanner(currentPage.getFilter())) {

      Intent scanIntent = ScannerFiltersLogic.createIntent(requireActivity(), currentPage.getName(), currentPage.getFilter());

      startActivityForResult(scanIntent, ActivityRequestCodes.SCANNER_REQUEST);
      return true;
    }

    return false;
  }

  /**
   * Launches the same screen as editScanner without repeating its checks, which
   * buildSaveAndRenameItems applies before adding this action. Without an activity, it only logs.
   */
  public final void openScanner(QuotePage page)
  {
    Activity activity = getActivity3();
    if (activity != null) {
      startActivityForResult(
          ScannerFiltersLogic.createIntent(activity, page.getName(), page.getFilter()),
          ActivityRequestCodes.SCANNER_REQUEST);
    } else {
      getLog().warning(".createItemsForCCPScannerIfNeeded can't open Scanners. Activity is null");
    }
  }

  public final void showNewWatchlistDialog2()
  {
    if (getActivity3() == null) {
      return;
    }

    // Shown in the child fragment manager so that its result reaches the listener registered in
    // onViewReady.
    NewWatchlistBottomSheetFragment.showSheet(getChildFragmentManager(), false);
  }

  public final void openScannerScreen(final AScannerType type)
  {
    Context context = getContext();

    if (context != null) {
      startActivity(type.intentToOpenScreen(context, null));
    }
  }

  /**
   * Always considers the allowed stock scanner, plus the allowed scanner when there is one. Each
   * type that opts into the quotes context menu becomes an entry, using the new-badge type when
   * the type asks for the label.
   */
  public final List<PageConfigContext> buildScannerItems()
  {
    List<PageConfigContext> items = new ArrayList<>();

    ArrayList<AScannerType> scannerTypes = new ArrayList<>();

    scannerTypes.add(AScannerType.allowedStockScanner());
    AScannerType typeOption = AScannerType.allowedScanner();
    if (typeOption != null) {
      scannerTypes.add(typeOption);
    }

    for (AScannerType sType : scannerTypes) {
      if (sType.showInQuotesContextMenu()) {
        Runnable actionCode = () -> openScannerScreen(sType);
        items.add(
            new PageConfigContext(
                sType.titleNew(),
                sType.showNewLabel()
                    ? PageConfigContext.PageConfigType.ACTION_NEW_BADGE
                    : PageConfigContext.PageConfigType.ACTION,
                actionCode,
                null,
                "CreateScanner",
                sType.menuItemDrawable())
        );
      }
    }
    return items;
  }

  public final void showRenameScreenerDialog()
  {
    Bundle bundle = new Bundle();
    bundle.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCREENER);
    bundle.putString("BaseQuotesFragment.Dialog.Rename.Hint", StringResources.getString(R.string.SCREENER_NAME));

    // Passes the title resource and hint text to dialog 5, the same id that
    // showRenameWatchlistDialog opens without a bundle.
    showDialogWithBundle(5, bundle);
  }

  @Override public void onDestroyView()
  {
    super.onDestroyView();

    // Detaches the controller and drops it, so a recreated view builds a fresh one in onViewReady
    // and no stale controller stays attached.
    LongPressPopupController helperLocal = contextMenuHelper;
    if (helperLocal != null) {
      helperLocal.detach();
      contextMenuHelper = null;
    }
  }

  public final void openManageWatchlists()
  {
    Activity activity = getActivity3();
    if (activity != null) {
      ManageWatchlistsActivity.start(activity);
    }
  }

  public final void showRenameWatchlistDialog()
  {
    showDialogById(5);
  }

  /**
   * Global Trader opens the manage-watchlists screen; other apps open the watchlist library only
   * when adding to watchlists is possible. Otherwise it returns null, which each caller in this
   * class checks before adding.
   */
  public final PageConfigContext createManageWatchlistsItem()
  {
    if (AppType.currentApp() == AppType.GLOBAL_TRADER) {
      return new PageConfigContext(
          R.string.MANAGE_WATCHLISTS,
          PageConfigContext.PageConfigType.ACTION,
          this::openManageWatchlists,
          null,
          "BrowseLists",
          R.drawable.list_edit_manage);
    }

    if (AddToWatchlistsHelper.canAddToWatchlists()) {
      return new PageConfigContext(
          R.string.MANAGE_WATCHLISTS,
          PageConfigContext.PageConfigType.ACTION,
          this::openWatchlistLibrary,
          null,
          "BrowseLists",
          R.drawable.ic_watchlist_manage
      );
    }

    return null;
  }

  public final PageConfigContext createSaveAsWatchlistItem()
  {
    return new PageConfigContext(
            R.string.SAVE_AS_WATCHLIST,
            PageConfigContext.PageConfigType.ACTION,
            this::loadPagesWithErrorHandling,
            null,
            "SaveAsWatchlist",
            R.drawable.ic_duplicate
    );
  }

  public final PageConfigContext createRenameWatchlistItem()
  {
    return new PageConfigContext(
            R.string.RENAME_WATCHLIST,
            PageConfigContext.PageConfigType.ACTION,
            this::showRenameWatchlistDialog,
            null,
            "EditWatchlistName",
            R.drawable.ic_rename);
  }

  public final PageConfigContext createManageTabsItem()
  {
    // Same action in every app; only the icon differs for Global Trader.
    return new PageConfigContext(
            R.string.MANAGE_TABS,
            PageConfigContext.PageConfigType.ACTION,
            this::openWatchlistEditor,
            null,
            "ManageTabs",
            AppType.globalTrader() ? R.drawable.tabs_edit_manage : R.drawable.ic_manage_tabs);
  }

  public final PageConfigContext createEditInstrumentsItem()
  {
    return new PageConfigContext(
            R.string.EDIT_INSTRUMENTS,
            PageConfigContext.PageConfigType.ACTION,
            this::onEditInstruments,
            null,
            "EditSymbols",
            R.drawable.watchlist_edit);
  }

  public final PageConfigContext createManageColumnsItem()
  {
    return new PageConfigContext(
            R.string.MANAGE_COLUMNS,
            PageConfigContext.PageConfigType.ACTION,
            this::onManageColumns,
            null,
            "EditColumns",
            R.drawable.ic_manage_columns);
  }

  public final void onManageColumns()
  {
    BaseActivity activity = getBaseActivity();
    if (activity != null) {
      openColumnsChooser(activity);
    } else {
      getLog().warning(".createManageColumnsMenuItem can't configure columns. Activity is null");
    }
  }

  /**
   * Custom-layout entry whose view is bound by bindWatchlistStyleView instead of having a plain
   * title and action.
   */
  public final PageConfigContext createWatchlistStyleItem()
  {
    return new PageConfigContext(
        R.layout.watchlist_style_config_item,
        this::bindWatchlistStyleView,
        "WatchlistStyle"
    );
  }

  /**
   * Switch entry whose initial state mirrors the stored sync preference. Toggling it does not flip
   * the value directly; syncColumns opens a dialog instead.
   */
  public final PageConfigContext createSyncColumnsItem()
  {
    return new PageConfigContext(
        StringResources.getString(R.string.SYNC_COLUMNS),
        PageConfigContext.PageConfigType.SWITCH_DISMISS,
        this::syncColumns,
        ChartPreferencesHolder.instance.isSyncWatchlistColumns(),
        "SyncWatchlistColumns");
  }

  public final void syncColumns()
  {
    // The dialog id depends on the current preference: one id when syncing is on, another when it
    // is off.
    showDialogById(ChartPreferencesHolder.instance.isSyncWatchlistColumns() ? 202 : 80);
  }

  @Override public boolean shouldShowMenu()
  {
    return true;
  }

  /**
   * Stores the style, then refreshes the navigation menu so that its entries match the new style.
   */
  @Override public void onFilterChanged(boolean isTableView)
  {
    updateTableView(isTableView);
    DefaultNavMenu.INSTANCE.refreshMenu();
  }

  /**
   * Does nothing when storage or the activity is missing, or when the style is unchanged.
   * Otherwise it saves the style and, when the parent is a WatchlistSelectorFragment, refreshes
   * the view model scoped to that parent.
   */
  public void updateTableView(boolean isTableView)
  {
    PersistentSettings settings = UserPersistentStorage.instance();
    FragmentActivity activity = getActivity();

    if (settings == null || settings.isTableView() == isTableView || activity == null) {
      return;
    }
    settings.setTableView(isTableView);

    Fragment fragment = getParentFragment();
    if (fragment instanceof WatchlistSelectorFragment) {
      WatchlistSelectorFragment selectorFragment = (WatchlistSelectorFragment) fragment;
      ViewModelProvider viewModelProvider = new ViewModelProvider(selectorFragment);
      WatchlistSelectorFragment.WatchlistViewModel viewModel =
          viewModelProvider.get(WatchlistSelectorFragment.WatchlistViewModel.class);
      viewModel.refresh();
    }
  }

  /**
   * Updates the current page's toolbar add and edit state. It shows the simplified tooltip only
   * when the page has a visible row, no tooltip is already showing and the tooltip type wants to
   * be shown; tapping the tooltip opens the toolbar popup. It ends by refreshing the empty state,
   * which is skipped whenever an earlier null check returns.
   */
  public final void refreshTooltip()
  {
    BaseActivity activity = getBaseActivity();
    if (activity == null) {
      return;
    }

    PageSwiper pageSwiperLocal = pageSwiper;
    if (pageSwiperLocal == null) {
      return;
    }

    QuotePageHolder pageHolder = (QuotePageHolder) pageSwiperLocal.getCurrentPageHolder();
    if (pageHolder == null) {
      return;
    }

    QuotePopup decoration = pageHolder.getDecoration();
    if (decoration != null) {
      decoration.setState(
          QuotePageRules.canAddQuote(pageHolder.getPage()),
          QuotePageRules.canEditQuote(pageHolder.getPage()),
          true);

      if (!pageHolder.getPage().allHidden() && tooltip == null && TooltipType.SIMPLIFIED_WATCHLIST.shouldBeShown()) {
        // Stored before showing so that the adapter updates arriving meanwhile cannot stack a
        // second tooltip; dismissal clears it through clearTooltip.
        tooltip = new SimplifiedTooltip(requireContext(), () -> decoration.showPopup());

        tooltip.setOnDismissListener(this::clearTooltip);

        activity.showTooltip(tooltip, decoration.getArrowIcon());
      }
    }
    refreshEditState();
  }

  public final void clearTooltip()
  {
    tooltip = null;
  }

  /**
   * A page whose rows are all hidden shows the empty panel in place of the list. The toolbar shows
   * only when rows are visible and the simplified feature is on.
   */
  public void updateEmptyState(QuotesPage quotesPage)
  {
    boolean emptyState = quotesPage.getPage().allHidden();

    BaseUIUtil.setVisible(quotesPage.getEmptyView(), emptyState);
    BaseUIUtil.setVisible(quotesPage.getRecyclerView(), !emptyState);

    QuotePopup decoration = quotesPage.getDecoration();
    if (decoration != null) {
      decoration.setVisible(!emptyState && FeaturesHelper.instance().isSimplifiedWatchlistEnabled());
    }
  }

  @Override public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data)
  {
    // Every result is handed to deferActivityResult instead of being processed here.
    deferActivityResult(requestCode, resultCode, data);
  }

  /**
   * After the base handles the edited pages, it resets the landscape auto-scroll and resubscribes
   * rows.
   */
  @Override public void onEditedPagesResult(Intent data)
  {
    super.onEditedPagesResult(data);

    refreshAdapter();
  }

  public void refreshAdapter()
  {
    // reset scroll state
    QuotesAdapter adapter = (QuotesAdapter) getAdapter();
    if (adapter != null) {
      adapter.setAutoScrollDone(false);

      subscribeRows();
    }
  }

  @Override public void onLayoutReady()
  {
    // Updates the current page only when a table controller exists.
    QuotePageSwiper tableController = getTableController();
    if (tableController != null) {
      tableController.updateCurrentPage();
    }
  }

  @Override
  public void onPlusClickHook()
  {
    onAddToWatchlist();
  }

  @Override
  public void onAddClick()
  {
    openDefaultMarketDataWebApp();
  }

  @Override
  public void onResumeGuarded()
  {
    // Checked before the base resume, so it tells whether a table controller existed before this
    // call. Layout is awaited only on that first resume and only when not adding silently.
    boolean firstTime = getTableController() == null;

    super.onResumeGuarded();

    if (!isSilentAdd() && firstTime) {
      awaitLayoutThenCallback();
    }
  }

  @Override
  public void onStopGuarded()
  {
    super.onStopGuarded();

    // Dismisses and clears a pending snackbar on stop, so that a later result creates a new one.
    Snackbar snackbarLocal = snackbar;
    if (snackbarLocal != null) {
      snackbarLocal.dismiss();
      snackbar = null;
    }
  }

  @Override
  public void onStopGuarded2()
  {
    super.onStopGuarded2();

    // Runs after the base stop. isBlockingDialogShown returns the result of the same call, so
    // asking whether a blocking dialog is shown runs it again.
    displayImportDialogIfNeeded();
  }

  @Override public boolean isBlockingDialogShown()
  {
    return displayImportDialogIfNeeded();
  }
}
