/*
 * Runs a watchlist screen whose pages sit in a swipeable ViewFlipper, with one TabLayout tab per
 * page. The page tracker from the subscription's data model owns the list of pages and the
 * selected index. Tab taps, swipes, searches and result intents all switch pages through
 * QuotePageSwiper, whose prepareSwitch and beforeSwitch save the outgoing page adapter's scroll
 * state and activate the incoming one. onResumeGuarded creates the swiper on the first resume, so
 * before that searchSymbol queues its text, and getAdapter and getTableHolder return null. Dialogs
 * for renaming pages, syncing columns and importing watchlists are built in createDialog and
 * filled in onDialogAction, both keyed by dialog id.
 */
package atws.activity.quotes;

import columns.ColumnLayouts;

import app.contracts.ComboContract;

import androidx.appcompat.app.AlertDialog;

import editfilter.ScannerFiltersLogic;

import app.quote.QuotePersistentItem;

import nav.ActivityState;
import app.nav.AppFacade;

import quotes.QuotesAdapter;
import app.quotes.QuotesSubscription;
import app.quotes.TableStyle;

import resources.StringResources;

import atws.contract.info.ScannerContent;

import app.contract.selection.ContractSelectedParcelable;

import app.attrs.SubscriptionMgr;

import app.logging.StringUtils;

import watchlist.PageNameInputFilter;
import app.quotes2.QuotePage;
import app.quotes2.QuotePageHost;
import app.quotes2.QuotePopup;
import app.quotes.QuotesDataSource;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.sydalio.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.managewatchlist.ManageWatchlistsActivity;
import atws.activity.quotes.simplified.SimplifiedWatchlistViewHolder;
import atws.activity.selectcontract.LightweightSearcher;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsHelper;
import atws.fragment.newwatchlist.NewWatchlistBottomSheetFragment;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.ActivityHolder;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.component.LayoutTimingLog;
import atws.shared.ui.component.VisibilityTextView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.InputValidator;
import atws.shared.util.SelectContractIntents;
import atws.util.UiUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.StringCallback;
import utils.TwsLocalBroadcastObserver;

/**
 * Base fragment for watchlists shown as swipeable pages with a tab per page.
 */
public abstract class BaseRegularQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> {

    /**
     * Null until the first onResumeGuarded call creates it. Every page switch, whether from a tab,
     * a swipe or a search, goes through this swiper.
     */
    public QuotePageSwiper pageSwiper;
    /**
     * Assigned each time createRenameDialog builds the rename dialog. onDialogAction and
     * onRenameConfirmed both read it, so they depend on that dialog having been built first.
     */
    public EditText nameEditText;
    public TabLayout tabLayout;
    public View tabContainer;
    /**
     * showLoadingState and showLoading toggle loadingLayout and quotesLayout so that only one of
     * them is visible.
     */
    public View loadingLayout;
    public View quotesLayout;

    /**
     * Holds the dotted text that loadingDotsRunnable animates while the screen waits for the
     * subscription.
     */
    public TextView loadingSignView;

    /**
     * Null until displayImportDialogIfNeeded runs, then true if an import dialog was shown.
     * onAttachGuarded2 shows the library tooltip only when this is an explicit false, never while
     * it is still null.
     */
    public Boolean importNeeded;

    /**
     * Reposts itself every 300 ms while the subscription is not ready for subscription and the
     * fragment still has an activity. When either check fails it stops reposting, and the label
     * keeps whatever text it last showed.
     */
    public final Runnable loadingDotsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!((QuotesSubscription) getSubscription()).isReadyForSubscription() && getActivity() != null) {
                CharSequence title = loadingSignView.getText();
                int len = title.length();
                // Trace: "" becomes ".", then "..", then "...". At length 3 the next tick clears
                // the label, so any starting text of three or more characters is also cleared.
                if (len < 3) {
                    title = title.toString() + ".";
                } else {
                    title = "";
                }

                loadingSignView.setText(title);
                loadingSignView.postDelayed(loadingDotsRunnable, 300);
            }
        }
    };

    /**
     * Search text kept until the page swiper is created
     */
    public CharSequence m_pendingSearchText = null;

    /**
     * Does nothing beyond a debug log. Views and the swiper are created later, in
     * createContentView, onViewReady and onResumeGuarded.
     */
    public BaseRegularQuotesFragment() {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("BaseQuotesFragment()");
        }
    }

    /**
     * The watchlist plus icon goes through onPlusClickHook, which does nothing here, so subclasses
     * decide what the icon does.
     */
    private void onWatchlistPlusClicked(View view) {
        onPlusClickHook();
    }

    public void onPlusClickHook() {
    }

    public boolean isAnimationRunning() {
        return pageSwiper != null && pageSwiper.isAnimating();
    }

    /**
     * Always returns true. It launches the local search screen in watchlist mode, and the picked
     * text comes back through onSearchResult under LOCAL_SEARCH_REQUEST, which passes it to
     * searchSymbol.
     */
    public boolean isNavigationOverridden(Activity activity) {
        startActivityForResult(SelectContractIntents.createLocalSearchIntent(activity,
                        StringResources.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST),
                        LightweightSearcher.SearchMode.WATCHLIST),
                ActivityRequestCodes.LOCAL_SEARCH_REQUEST);
        return true;
    }

    /**
     * Hides the loading layout and shows the quotes layout, which is the reverse of
     * showLoadingState.
     */
    @Override
    public void showLoading() {
        loadingLayout.setVisibility(View.GONE);
        quotesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The page tracker owns the selected index. Tabs and the swiper are brought into line with it;
     * it is never read from them.
     */
    @Override
    public int getCurrentPageIndex() {
        return getHostFragment().getSelectedIndex();
    }

    /**
     * The layout comes from getLayoutId3, so subclasses can change it. requireViewById throws if
     * the layout has no plus icon, while the other three lookups may return null.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutId3(), container, false);
        quotesLayout = contentView.findViewById(R.id.quotes_layout);
        loadingLayout = contentView.findViewById(R.id.loading_layout);
        loadingSignView = contentView.findViewById(R.id.loading_sign);
        contentView.requireViewById(R.id.watchlistTabPlusIcon).setOnClickListener(this::onWatchlistPlusClicked);
        return contentView;
    }

    /**
     * Guards against a tab list that is shorter than the tracker's page list, for example while
     * tabs are being rebuilt. With 3 tabs and index 3, no tab is selected.
     */
    public void selectCurrentTab() {
        int idx = getCurrentPageIndex();
        if (tabLayout != null && tabLayout.getTabCount() > idx) {
            tabLayout.getTabAt(idx).select();
        }
    }

    /**
     * The tooltip anchors to the activity's vertical ellipsis icon and is shown only after an
     * import check has found nothing to import.
     */
    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        if (importNeeded != null && !importNeeded) {
            Tooltip tooltip = TooltipFactory.getInstance().createTooltip(context, TooltipType.WATCHLIST_LIBRARY, Gravity.TOP | Gravity.END);
            View targetView = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) getActivity()).showTooltip(tooltip, targetView);
        }
    }

    /**
     * Passes the current page adapter's sort state and the "WATCHLIST" page name, so it requires a
     * non-null adapter.
     */
    public void openColumnsChooser(BaseActivity activity) {
        WebAppColumnsChooserActivity.start(activity, ColumnLayouts.forTable(getAdapter().getSortState(), getQuotesPageName()));
    }

    /**
     * Requires the swiper to exist, which means onResumeGuarded must have run at least once.
     */
    public void gotoPage(final int pageIndex, final Runnable afterAnimation) {
        pageSwiper.gotoPageAnimated(pageIndex, afterAnimation);
    }

    /**
     * The adapter is the data object of the swiper's current page holder. It is null before the
     * swiper exists or when there is no current page.
     */
    @Override
    public QuotesAdapter getAdapter() {
        QuotesAdapter adapter = null;
        if (pageSwiper != null) {
            PageSwiper.PageHolder holder = getTableHolder();
            if (holder != null) {
                adapter = (QuotesAdapter) holder.getData();
            }
        }
        return adapter;
    }

    public void hideTabContainer() {
        tabContainer.setVisibility(View.GONE);
    }

    /**
     * Appends one tab per tracker page with select set to false, so adding tabs fires no selection
     * callback. It never clears existing tabs, which is why rebuildPages and clearTabsAndRefresh
     * call removeAllTabs first. Selecting the tab from the intent is posted so it runs after the
     * layout has taken in the new tabs.
     */
    public final void addPageTabs() {
        for (QuotePage page : (List<QuotePage>) getHostFragment().getPages()) {
            String pageTitle = getHostFragment().pageTitle(page);
            tabLayout.addTab(tabLayout.newTab().setText(pageTitle), false);
        }
        tabLayout.post(this::selectIntentTab);
    }

    /**
     * selectCurrentTab selects a tab right away. The selectIntentTab call posted by addPageTabs
     * runs afterwards and may switch to an index given in the arguments.
     */
    public final void refreshTabs() {
        addPageTabs();
        selectCurrentTab();
    }

    /**
     * An index in the fragment arguments wins only once, because the key is removed after use and
     * later calls fall back to the tracker's index. It is not consumed while a reload is pending,
     * so it survives until the tabs are rebuilt. Example: argument 2 with 4 tabs selects tab 2 and
     * drops the key. Argument 5 with 4 tabs drops the key but selects nothing.
     */
    public final void selectIntentTab() {
        int selectedIndex = getCurrentPageIndex();
        Bundle args = getArguments();
        int argSelectedIndex = -1;
        if (args != null) {
            argSelectedIndex = args.getInt("atws.form.quotes.watchlist_page_index", -1);
        }
        if (argSelectedIndex > -1 && !isReloadPending()) {
            args.remove("atws.form.quotes.watchlist_page_index");
            CommonUtils2.logDebug(String.format("intent instruction to select %s Tab", argSelectedIndex));
            selectedIndex = argSelectedIndex;
        }

        if (tabLayout.getTabCount() > selectedIndex) {
            tabLayout.getTabAt(selectedIndex).select();
        }
    }

    /**
     * Stores the sync flag, marks the selection as pending, then reruns the resume path so the
     * change is applied at once. disableColumnsSync does the same with false.
     */
    public final void enableColumnsSync() {
        ConfigStorage.instance.setSyncColumns(true);
        getDataModel().setSelectionPending(true);
        onResumeGuarded();
    }

    public final void disableColumnsSync() {
        ConfigStorage.instance.setSyncColumns(false);
        getDataModel().setSelectionPending(true);
        onResumeGuarded();
    }

    /**
     * The tab layout stays disabled until a page holder exists. QuotePageSwiper.beforeSwitch
     * enables it on the first switch.
     */
    @Override
    public void onViewReady(View v, Bundle savedInstanceState) {
        super.onViewReady(v, savedInstanceState);
        tabContainer = v.requireViewById(R.id.tabContainer);

        setupTabs();
        if (getTableHolder() == null) {
            tabLayout.setEnabled(false); // disable switching tab without the contracts rows
        }

        // Scroll-up broadcasts reach onScrollUpReceived. The observer is attached to the view's
        // lifecycle, not to the fragment's.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"),
                        this::onScrollUpReceived));
    }

    /**
     * Returns Unit because the callback is a Kotlin function type. It does nothing when there is
     * no swiper or no current page.
     */
    private Unit onScrollUpReceived(Context ctx, Intent i) {
        if (pageSwiper != null) {
            PageSwiper.PageHolder tableHolder = pageSwiper.getCurrentPageHolder();
            if (tableHolder != null) {
                scrollToTop(tableHolder);
            }
        }
        return Unit.INSTANCE;
    }

    public void scrollToTop(PageSwiper.PageHolder tableHolder) {
        RecyclerView recyclerView = tableHolder.getRecyclerView();
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(-10);
        }
    }

    /**
     * Resets scroll state for all columns.
     */
    public final void resetColumnsScroll() {
        // The adapter is captured before posting, so this needs a current adapter. Deactivation
        // happens immediately and reactivation on a later pass of this thread's looper, so the
        // layout starts again from a fresh state.
        final QuotesAdapter adapter = getAdapter();
        adapter.deactivateIfActive(false);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.activate();
                // The holder is read again inside the runnable, because the current page may have
                // changed since the post.
                PageSwiper.PageHolder holder = getTableHolder();
                RecyclerView recyclerView = holder != null ? holder.getRecyclerView() : null;
                if (recyclerView != null) {
                    ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager())
                            .prepareRelayout(true);
                }
                adapter.onFooterUpdate();
            }
        });
    }

    /**
     * Fills an already built dialog before it is shown. Id 5 is the rename dialog and id 80 is the
     * column sync dialog. Returning false for any other id tells the caller this fragment did not
     * handle it.
     */
    @Override
    public boolean onDialogAction(int action, Dialog dialog, Bundle extras) {
        switch (action) {
            case 5:
                QuotesPageTracker ml = getHostFragment();
                if (ml != null) {
                    String defaultPageName = "";
                    QuotePage page = ml.getCurrentPage();
                    if (page != null) {
                        defaultPageName = ml.pageTitle(page);
                    }
                    // The default name is cut to the same limit that the edit text's LengthFilter
                    // enforces. Example: with a limit of N, a page title of N + 5 characters keeps
                    // only its first N.
                    int maxGroupNameLen = WatchlistToCcpStorageMgr.maxNameSymbols;
                    if (defaultPageName.length() > maxGroupNameLen) {
                        defaultPageName = defaultPageName.substring(0, maxGroupNameLen);
                    }
                    nameEditText.setText(defaultPageName);
                    // Selecting the whole prefilled name means the first keystroke replaces it.
                    if (StringUtils.isNotEmpty(defaultPageName)) {
                        nameEditText.setSelection(0, nameEditText.getText().length());
                    }
                }
                return true;
            case 80:
                ((AlertDialog) dialog).setMessage(StringResources.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the name from nameEditText, trims it, and passes it to createPage. This is the
     * validator given to the rename dialog.
     */
    public final boolean onRenameConfirmed(String name) {
        String newName = nameEditText.getText().toString().trim();
        return createPage(newName);
    }

    /**
     * Returns false and shows a toast when the tracker already has a page with that name.
     * Otherwise it renames the current page through renamePage and returns true.
     */
    public final boolean createPage(String newName) {
        boolean res;
        if (!(res = ((QuotesSubscription) getQuotesSubscription()).getPageTracker().isNameUnique(newName))) {
            Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG).show();
        } else {
            renamePage(newName);
        }
        return res;
    }

    /**
     * Renames current watchlist page
     *
     * @param newName new watchlist page name
     */
    public final void renamePage(String newName) {
        // Empty names are ignored. The tab text changes only when a tab exists at the current
        // index, while the tracker is renamed in any case.
        if (!StringUtils.isEmpty(newName)) {
            ((QuotesSubscription) getQuotesSubscription()).getPageTracker().renameCurrentPage(newName);
            if (tabLayout != null && tabLayout.getTabCount() > getCurrentPageIndex()) {
                tabLayout.getTabAt(getCurrentPageIndex()).setText(newName);
            }
        }
    }

    /**
     * The extras may replace the title resource and the hint. The input filters apply the page
     * name filter and cap the length at maxNameSymbols, the same limit onDialogAction truncates
     * to.
     */
    public final Dialog createRenameDialog(final int actionId, Bundle extras) {
        InputValidator v = this::onRenameConfirmed;
        String hint = StringResources.getString(R.string.WATCHLIST_NAME_2);
        int title = R.string.RENAME_WATCHLIST;
        if (extras != null) {
            if (extras.containsKey("BaseQuotesFragment.Dialog.Rename.PageTitle")) {
                title = extras.getInt("BaseQuotesFragment.Dialog.Rename.PageTitle");
            }
            if (extras.containsKey("BaseQuotesFragment.Dialog.Rename.Hint")) {
                hint = extras.getString("BaseQuotesFragment.Dialog.Rename.Hint");
            }
        }
        InputValidator.DialogEditTextHolder d = UiUtil.createEditDialog(R.layout.page_add_dialog,
                getActivity3(), actionId, StringResources.getString(title), hint, StringResources.getString(R.string.SAVE),
                StringResources.getString(R.string.SAVE), v);
        nameEditText = d.getEditText();
        nameEditText.setFilters(new InputFilter[]{PageNameInputFilter.create(getActivity3()),
                new InputFilter.LengthFilter(WatchlistToCcpStorageMgr.maxNameSymbols)});
        return d.getDialog();
    }

    /**
     * Id 5 gives the rename dialog, 141 the watchlist import prompt, 80 the confirmation to sync
     * columns and 202 the confirmation to unsync them. Any other id is passed to the superclass.
     */
    @Override
    public Dialog createDialog(int id, Bundle b, Activity ctx) {
        switch (id) {
            case 5:
                return createRenameDialog(id, b);
            case 141:
                // The bundle is the one displayImportDialogIfNeeded built, so the tab is USER or
                // SYSTEM.
                WatchlistToCcpStorageMgr.LibraryTab libraryTab =
                        (WatchlistToCcpStorageMgr.LibraryTab) b.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                CommonUtils2.logWithFlag("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                boolean isGlobalTrader = AllowedFeatures.isGlobalTrader();
                String message = null;
                // Only the SYSTEM tab for a user who is not a global trader gets the message about
                // predefined lists. Every other case gets the generic import question.
                if (libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM && !isGlobalTrader) {
                    message = StringResources.getFormatted(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}");
                } else {
                    message = StringResources.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                }
                // The dialog cannot be cancelled, so it only closes through YES or NO, and both
                // paths clear the region flags.
                return BaseUIUtil.createAlertDialogBuilder(ctx)
                        .setMessage(message)
                        .setPositiveButton(R.string.YES, (dialog, which) -> onImportConfirmed(isGlobalTrader, ctx, libraryTab, dialog, which))
                        .setNegativeButton(R.string.NO, (dialog, which) -> onImportRejected(ctx, dialog, which))
                        .setCancelable(false)
                        .create();
            // Confirming runs enableColumnsSync, and id 202 runs disableColumnsSync. Either one
            // reruns onResumeGuarded.
            case 80:
                return BaseUIUtil.createTitledDialog(getContext(),
                        "",
                        R.string.SYNC_COLUMNS,
                        R.string.CANCEL,
                        BaseRegularQuotesFragment.this::enableColumnsSync,
                        null,
                        StringResources.getString(R.string.SYNC_COLUMNS) + "?");
            case 202:
                return BaseUIUtil.createTitledDialog(getContext(),
                        StringResources.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION),
                        R.string.UNSYNC_COLUMNS,
                        R.string.CANCEL,
                        BaseRegularQuotesFragment.this::disableColumnsSync,
                        null,
                        StringResources.getString(R.string.UNSYNC_COLUMNS) + "?");
            default:
                return super.createDialog(id, b, ctx);
        }
    }

    /**
     * Static so it can be used without a fragment instance. It clears the region flags and tells
     * the activity's state of the rejection only when the context is a BaseActivity.
     */
    public static void onImportRejected(final Activity ctx, DialogInterface dialog, int which) {
        CommonUtils2.logDebug("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
        WatchlistToCcpStorageMgr.clearRegionFlags();
        if (ctx instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) ctx;
            baseActivity.getState().notifyRejected(baseActivity);
        }
    }

    /**
     * Global traders go to the manage watchlists screen, and everyone else opens the library on
     * the tab from the dialog's bundle. The region flags are cleared afterwards in both cases.
     */
    public final void onImportConfirmed(boolean isGlobalTrader,
                                        final Activity ctx,
                                        WatchlistToCcpStorageMgr.LibraryTab libraryTab, DialogInterface dialog, int which) {
        CommonUtils2.logDebug("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
        if (isGlobalTrader) {
            ManageWatchlistsActivity.start(ctx);
        } else {
            openWatchlistLibrary(libraryTab);
        }
        WatchlistToCcpStorageMgr.clearRegionFlags();
    }

    /**
     * Scanner editability is checked first and selects the USER tab. Watchlist editability is
     * checked only when that fails and selects SYSTEM. When neither holds, no dialog is shown and
     * importNeeded becomes false.
     */
    public boolean displayImportDialogIfNeeded() {
        Bundle args = null;
        boolean needImport = false;
        QuotesSubscription subscription = (QuotesSubscription) getQuotesSubscription();

        if (subscription.isScannerEditable()) {
            CommonUtils2.logDebug("displayImportDialogIfNeeded.reservedIdsFound");

            args = new Bundle();
            args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        } else if (subscription.isWatchlistEditable()) {
            CommonUtils2.logDebug("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");

            args = new Bundle();
            args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }

        CommonUtils2.logWithFlag("displayImportDialogIfNeeded:needImport=" + needImport, true);

        if (needImport) {
            showDialogWithBundle(141, args);
        }

        // Recorded so onAttachGuarded2 can show the library tooltip only when no import was
        // offered.
        importNeeded = needImport;
        return needImport;
    }

    /**
     * searchSymbol passes a contract spec here as pageName. Nothing happens in silent add mode or
     * with an empty name. Showing contract details only scrolls the expanded row into view after
     * selection.
     */
    public void selectPageByName(String pageName, final boolean showContractDetails) {
        if (isSilentAdd()) {
            return;
        }
        if (StringUtils.isEmpty(pageName)) {
            return;
        }
        final QuotesAdapter adapter = getAdapter();
        adapter.resetPage();
        adapter.selectPage(pageName, -1);
        if (!showContractDetails) {
            return;
        }
        if (getActivity() != null) {
            // runOnUiThread runs the block at once when already on the UI thread. The inset is
            // posted to the recycler view so it is applied after the next layout.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<QuotesTableRow> rows = adapter.getDisplayedRows();
                    QuotesTableRow expandedRow = (QuotesTableRow) adapter.getExpandedRowOrNull();
                    if (rows == null || expandedRow == null) {
                        return;
                    }
                    // An index of -1 means the expanded row is not among the displayed rows, so
                    // there is nothing to scroll to.
                    int index = rows.indexOf(expandedRow);
                    PageSwiper.PageHolder tableHolder = getTableHolder();
                    if (index < 0 || tableHolder == null) {
                        return;
                    }

                    OneWayScrollPaceableRecyclerView r = tableHolder.getRecyclerView();
                    r.post(() -> r.applyLayoutInset(index));
                }
            });
        }
    }

    /**
     * Only expandable rows are selected by their position's name. Details are not opened, and
     * other rows are left alone.
     */
    @Override
    public void scrollToRowIndex(QuotesAdapter adapter, int rowIndex, QuotePersistentItem row) {
        QuotesTableRow r = (QuotesTableRow) adapter.getSortedRow(rowIndex);
        if (r.isExpandable()) {
            selectPageByName(r.getPosition().getName(), false);
        }
    }

    /**
     * Before the swiper exists, the text is kept and applyPendingSearch runs it later. Blank or
     * whitespace-only text does nothing.
     */
    public void searchSymbol(CharSequence name) {
        if (pageSwiper == null) {
            m_pendingSearchText = name;
            return;
        }
        String searchText = name.toString().trim();
        if (searchText.length() == 0) {
            return;
        }
        // Both sides are upper-cased, so matching is a case-insensitive prefix test.
        searchText = searchText.toUpperCase();

        int matchPageIndex = -1;
        String matchName = null;
        List<QuotePersistentItem> items = new ArrayList<>();
        List<ComboContract> contracts = new ArrayList<>();
        List<QuotePage> allPages = getHostFragment().getPages();
        for (int i = 0, size = allPages.size(); i < size; i++) {
            List<QuotePersistentItem> pageRows = allPages.get(i).getRows();
            for (int j = 0, pageRowsSize = pageRows.size(); j < pageRowsSize; j++) {
                QuotePersistentItem item = pageRows.get(j);
                boolean match = false;

                // A row matches on the first of description1, the underlying or the symbol that
                // starts with the search text. A null underlying or symbol counts as "".
                String description1 = item.getDescription1();
                if (StringUtils.isNotEmpty(description1)) {
                    description1 = description1.toUpperCase();
                    if (description1.startsWith(searchText)) {
                        match = true;
                    }
                }

                if (!match) {
                    String description2 = StringUtils.nullToEmpty(item.getUnderlying()).toUpperCase();
                    if (description2.startsWith(searchText)) {
                        match = true;
                    }
                }


                if (!match) {
                    String symbol = StringUtils.nullToEmpty(item.getSymbol()).toUpperCase();
                    if (symbol.startsWith(searchText)) {
                        match = true;
                    }
                }


                // Each contract is counted once across all pages, and its first page in tracker
                // order wins. Example: if AAPL sits on pages 0 and 2 and nothing else matches,
                // there is one match and matchPageIndex stays 0.
                ComboContract conIdEx;
                if (match && !contracts.contains(conIdEx = item.getConIdEx())) {
                    items.add(item);
                    contracts.add(conIdEx);
                    matchName = (conIdEx = item.getConIdEx()) != null ? conIdEx.getSpec() : null;
                    matchPageIndex = i;
                }
            }
        }

        // No match shows a toast. A single match moves to its page and then selects that
        // contract's row. Two or more matches open the search results screen.
        final int matchCount = items.size();
        if (matchCount == 0) {
            Toast toast = Toast.makeText(getContext(), StringResources.getString(R.string.NO_TICKERS_FOUND), Toast.LENGTH_SHORT);
            toast.show();
        } else if (matchCount == 1) {
            final String finalMatchName = matchName;
            gotoPage(matchPageIndex, new Runnable() {
                @Override
                public void run() {
                    selectPageByName(finalMatchName, true);
                }
            });
        } else {
            openQuotesSearch(searchText, items, matchCount);
        }

        // Cleared on every path past the swiper check, so a queued search runs once.
        m_pendingSearchText = null;
    }

    /**
     * Wraps the first size items as parcelables. The upper-cased search text is sent as the page
     * name of the results screen.
     */
    public void openQuotesSearch(final String searchText,
                                 final List<QuotePersistentItem> items,
                                 final int size) {
        Intent searchIntent = new Intent(getContext(), QuotesSearchActivity.class);
        ContractSelectedParcelable[] contracts = new ContractSelectedParcelable[size];
        for (int i = 0; i < size; i++) {
            contracts[i] = new ContractSelectedParcelable(items.get(i));
        }
        searchIntent.putExtra("atws.quotes.contracts", contracts);
        searchIntent.putExtra("atws.quotes.pageName", searchText);
        getLauncher().openSearchResults(searchIntent);
    }

    /**
     * Each page gets its own QuotePagerAdapter that shares the fragment's dataSource and data
     * model. Placeholder rows in it use FakeRowViewHolder.
     */
    @Override
    public QuotesAdapter buildRequest(final QuotePage currentPage,
                                      final boolean needHeaderBlocksOnly) {
        QuotesAdapter quotesAdapter = new QuotePagerAdapter(BaseRegularQuotesFragment.this, currentPage, needHeaderBlocksOnly,
                dataSource, getDataModel(), getQuotesPageName());
        return quotesAdapter;
    }

    /**
     * Also used as the table name for column layouts in openColumnsChooser.
     */
    @Override
    public String getQuotesPageName() {
        return "WATCHLIST";
    }

    /**
     * Opens the watchlist library on the given tab.
     */
    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab) {
        CommonUtils2.logDebug(" openWatchlistLibrary:" + tab);
        // Switches to the quotes layout and rebuilds pages without the all-rows flag, then starts
        // the library screen. It falls back to the top activity when there is no host activity,
        // and only logs when neither exists.
        showLoading();
        rebuildPages(false);
        Activity activity = getHostActivity();
        if (activity == null) {
            activity = AppFacade.getTopActivity();
        }
        if (activity != null) {
            Intent launchIntent = WatchlistLibraryWebAppActivity.createIntent(activity,
                    WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION, tab);
            activity.startActivity(launchIntent);
        } else {
            CommonUtils2.logDebug("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    /**
     * Does nothing unless the data model needs a refresh. Otherwise it drops all tabs and pages,
     * refreshes the swiper and rows, and rebuilds the tabs from the tracker.
     */
    @Override
    public void rebuildPages(boolean allRowsPage) {
        QuotesSubscription dataModel = getDataModel();
        if (dataModel.isNeedsRefresh()) {
            tabLayout.removeAllTabs();
            dataModel.setLoading(false);
            dataModel.resetPages();
            dataModel.setPageManager(null);
            pageSwiper.refresh();
            dataModel.refreshAll();
            updateSymbolFlags();
            subscribeRows();
            // Must come before refreshTabs, because the selectIntentTab that refreshTabs posts
            // reads the pending flag to decide whether to use the index from the arguments.
            setReloadPending(allRowsPage);
            refreshTabs();
        }
    }

    /**
     * Adds the tabs before installing the listener, and adds them without selection, so building
     * the list switches no pages. The final selectCurrentTab is what aligns the tab with the
     * tracker.
     */
    public void setupTabs() {
        tabLayout = (TabLayout) requireViewById(R.id.tabs);
        addPageTabs();
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                // Tabs selected by selectCurrentTab already match the tracker's index, so this
                // check stops them from starting another page switch.
                if (idx != getCurrentPageIndex()) {
                    pageSwiper.gotoPage(idx);
                }
                // Posted so the subscription hears about the page that is current after the switch
                // call has returned.
                tabLayout.post(this::notifyPageChanged);
            }

            // Reports the current holder's page to the subscription. It does nothing when there is
            // no swiper or no current page.
            public final void notifyPageChanged() {
                if (pageSwiper != null) {
                    PageSwiper.PageHolder holder = pageSwiper.getCurrentPageHolder();
                    if (holder != null) {
                        ((QuotesSubscription) getQuotesSubscription()).onWatchlistChanged(holder.getPageData());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        selectCurrentTab();
    }

    /**
     * ensurePages runs before the tabs are added again, so the swiper has holders for the reset
     * pages.
     */
    public final void clearTabsAndRefresh() {
        tabLayout.removeAllTabs();
        pageSwiper.ensurePages();
        refreshTabs();
    }

    /**
     * Returns null, so rows in QuotePageHolder get no long-click handler unless a subclass
     * overrides this.
     */
    public BaseFixedColumnTableRowAdapter.RowLongClickListener getRowLongClickListener() {
        return null;
    }

    /**
     * Only an OK result for LOCAL_SEARCH_REQUEST with non-null search text reaches searchSymbol.
     */
    @Override
    public void onSearchResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.LOCAL_SEARCH_REQUEST) {
            if (data != null) {
                String searchText = data.getStringExtra("atws.selectcontract.local_search_text");
                if (searchText != null) {
                    searchSymbol(searchText);
                }
            }
        }
    }

    /**
     * Maps a swiper page request to a tracker index. Example: with current index 2, NEXT gives 3,
     * PREV gives 1 and null gives 2. Any other value gives its own stored index.
     */
    @Override
    public int getViewType(PageSwiper.PageIndex pageProvider) {
        if (pageProvider == PageSwiper.PageIndex.NEXT) {
            return getCurrentPageIndex() + 1;
        } else if (pageProvider == PageSwiper.PageIndex.PREV) {
            return getCurrentPageIndex() - 1;
        } else if (pageProvider == null) {
            return getCurrentPageIndex();
        }
        return pageProvider.getIndex();
    }

    /**
     * Used by createContentView, so subclasses can supply another layout.
     */
    public int getLayoutId3() {
        return R.layout.quotes_new;
    }

    /**
     * Returns a new empty list on each call.
     */
    public List getMenuItems() {
        return new ArrayList<>();

    }

    public void showNewWatchlistDialog() {
        NewWatchlistBottomSheetFragment.showSheet(getChildFragmentManager(), false);
    }

    @Override
    public PageSwiper.PageHolder getTableHolder() {
        return pageSwiper != null ? pageSwiper.getCurrentPageHolder() : null;
    }

    @Override
    public QuotePageSwiper getTableController() {
        return pageSwiper;
    }

    @Override
    public QuotePageHost getPageModel() {
        return getAdapter();
    }

    /**
     * On the first resume this builds or reuses the rows adapter, then creates the swiper. On
     * later resumes pages are rebuilt only when the tracker has external changes or the model
     * needs a refresh. Both paths end by restoring scroll, expanding a lone row and focusing the
     * swiper.
     */
    @Override
    public void onResumeGuarded() {
        if (pageSwiper == null) {
            // Without a forced reload a new TableStyle becomes the model's rows adapter. A forced
            // reload keeps the model's existing adapter and reattaches it to this fragment.
            if (!getDataModel().isForceReload()) {
                dataSource = new TableStyle(this);
                getDataModel().setRowsAdapter(dataSource);
            } else {
                dataSource = getDataModel().getRowsAdapter();
                dataSource.setFragment(BaseRegularQuotesFragment.this);
            }
            // with too many quotes only the current page is populated
            boolean onePageForward = false;
            // With transitions on, the limit is 1000 quotes across all pages. Example: 1500 quotes
            // preload only the current page, while 800 preload neighbours too. With transitions
            // off, only the current page is preloaded.
            if (PageSwiper.isTransitionsEnabled()) {
                int itemsCnt = getHostFragment().countQuotes();
                if (itemsCnt > 1000) {
                    CommonUtils2.logWithFlag(String.format("QuotesActivity populating only one current page since all pages items %s > %s",
                            itemsCnt, 1000), true);
                    onePageForward = true;
                }
            } else {
                onePageForward = true;
                CommonUtils2.logWithFlag("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }
            // getView must be non-null here, and the flipper is looked up by id in it.
            pageSwiper = new QuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper), onePageForward);
            // A search queued by searchSymbol before the swiper existed runs now.
            applyPendingSearch();
        } else if (getHostFragment().hasExternalChanges() || getDataModel().isNeedsRefresh()) {
            // The pages changed while the screen was away (in the store, or reloaded from it by
            // another screen): the tabs are made again.
            getDataModel().setLoading(true);
            rebuildPages(false);
        }

        super.onResumeGuarded();
        // Runs after the superclass resume and restores the current page's saved scroll position.
        subscribeRows();
        getAdapter().expandSingleRowIfNecessary();
        pageSwiper.focus();
    }

    /**
     * Ignored in silent add mode and when there is no current adapter.
     */
    @Override
    public void applyColumnFilter(ExpanderChartCell columnToFilter) {
        if (isSilentAdd()) {
            return;
        }
        BaseFixedColumnTableRowAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.applyExpanderData(columnToFilter);
        }
    }

    @Override
    public Activity getActivity3() {
        return getActivity();
    }

    /**
     * Always false for these paged tables.
     */
    @Override
    public boolean isRowAttached() {
        return false;
    }

    /**
     * Despite the name, this only restores the current adapter's saved scroll state into its
     * recycler view, and only when a page holder exists.
     */
    @Override
    public void subscribeRows() {
        PageSwiper.PageHolder c = getTableHolder();
        if (c != null) {
            QuotesAdapter d = getAdapter();
            d.restoreScrollState(c.getRecyclerView());
        }
    }

    /**
     * Runs the search that was requested before the page swiper existed.
     */
    public void applyPendingSearch() {
        if (m_pendingSearchText != null) {
            searchSymbol(m_pendingSearchText);
        }
    }

    /**
     * The page tracker comes from the data model and is null when the model is null. Callers such
     * as canShowNext check for that.
     */
    @Override
    public QuotesPageTracker getHostFragment() {
        return (getDataModel() == null) ? null : getDataModel().getPageTracker();
    }

    /**
     * fragmentNames and fragmentContents are parallel arrays, where entry i holds the ticker ids
     * for page i as a String[]. Unknown page names and empty id lists are skipped.
     */
    public void applyEditedPages(String[] fragmentNames, final Object[] fragmentContents) {
        BaseFixedColumnTableRowAdapter rowsAdapter = getAdapter();
        for (int i = 0; i < fragmentNames.length; i++) {
            String fragmentName = fragmentNames[i];
            String[] tickerIDs = (String[]) fragmentContents[i];
            int pageId = getHostFragment().indexOfPage(fragmentName);
            if (tickerIDs.length > 0 && pageId >= 0) {
                QuotePage page = getHostFragment().getPageOrNull(pageId);

                for (String tickerID : tickerIDs) {
                    QuotePersistentItem row = BaseQuotesFragment.findRowByConid(rowsAdapter.getAllRows(), tickerID);
                    // A ticker is logged as failed when it matches no row and adding symbols is
                    // not allowed, or when the page already holds the row. Otherwise it is added,
                    // even when no row was found.
                    if (row == null && !ConfigHolder.getInstance().isAddSymbolsAllowed() || QuotesPageTracker.containsQuote(page, row)) {
                        CommonUtils2.logError("onSymbolsEdited: Failed to add symbol to page " + tickerID);
                    } else {
                        QuotesPageTracker.addQuote(page, row);
                    }
                }
            }
        }
    }

    /**
     * Clicks during a page animation are dropped, so a row is never acted on while its page is
     * sliding.
     */
    @Override
    public void onRowClicked(int rowIndex, RecyclerView.Adapter adapter) {
        if (isAnimationRunning()) {
            CommonUtils2.logInfo("animation is running - do nothing on list item click");
            return;
        }
        super.onRowClicked(rowIndex, adapter);
    }

    /**
     * A collapsed expandable row is expanded on the first click. Rows that are not expandable, or
     * are already expanded, open contract details when they carry a record.
     */
    @Override
    public void onRowSelected(QuotesTableRow quotesTableRow, QuotesAdapter adapter, int clickedRowIndex) {
        if (quotesTableRow.isExpandable() && !quotesTableRow.isExpanded()) {
            if (!quotesTableRow.isExpanded()) {
                adapter.toggleRow(clickedRowIndex);
            }
        } else {
            Record record = quotesTableRow.getRecord();
            if (record == null) {
                CommonUtils2.logError("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
                return;
            }
            openContractDetails(quotesTableRow, adapter, null /*symbol*/);
        }
    }

    /**
     * Gives up without an activity or a record. The subscription's record editor gets a callback
     * that ends in addSymbolToPage.
     */
    public void openContractDetails(final QuotesTableRow row,
                                    final QuotesAdapter adapter,
                                    final String symbol) {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        Record record = row.getRecord();
        if (record == null) {
            return;
        }
        ((QuotesSubscription) getQuotesSubscription()).openRecordEditor(a, record, () -> addSymbolToPage(adapter, row, symbol));
    }

    /**
     * Delegates to the four-argument openContractDetails, using getContractDetailsOrigin for the
     * flag.
     */
    public final void addSymbolToPage(QuotesAdapter adapter, QuotesTableRow row, String temporalSymbol) {
        openContractDetails(adapter, row, getContractDetailsOrigin(), temporalSymbol);
    }

    /** The details screen gets the page's contracts to page through while the page stays subscribed. */
    public boolean getContractDetailsOrigin() {
        return shouldSubscribeOnResume();
    }

    /**
     * Each page inflates its own quote_page layout. The holder gets no symbols editor, popup or
     * app bar.
     */
    @Override
    public PageSwiper.PageHolder createPageHolder(QuotesAdapter d, final QuotePage p) {
        View contentView = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView r = contentView.findViewById(R.id.quotes_list);
        return new QuotePageHolder(d, contentView, r, null, p, null, null);
    }


    /**
     * On impact apps it opens watchlist management only when the global trader setting is enabled.
     * Elsewhere it opens the user library tab when adding to watchlists is allowed, and the new
     * watchlist sheet when it is not.
     */
    public void onAddToWatchlist() {
        if (AppType.impact()) {
            if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
                final Activity a = getActivity3();
                if (a != null) {
                    ManageWatchlistsActivity.start(a);
                }
            }
        } else {
            Context ctx = getContext();
            if (ctx != null) {
                if (AddToWatchlistsHelper.canAddToWatchlists()) {
                    Intent launchIntent = WatchlistLibraryWebAppActivity.createIntent(ctx,
                            WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR,
                            WatchlistToCcpStorageMgr.LibraryTab.USER);
                    startActivity(launchIntent);
                } else {
                    showNewWatchlistDialog();
                }
            }
        }
    }

    /**
     * Edited page contents are applied first, then the modified rows are refreshed, then symbol
     * flags are updated. Missing extras end the method early, while missing keys only skip their
     * step.
     */
    public void onEditedPagesResult(final Intent data) {
        Bundle args = data != null ? data.getExtras() : null;
        if (args == null) {
            return;
        }

        if (args.containsKey("atws.form.quotes.quotesOtherPageList")) {
            String[] fragmentNames = args.getStringArray("atws.form.quotes.quotesOtherPageList");
            Object[] fragmentContents = (Object[]) args.getSerializable("atws.form.quotes.quotesOtherPageListValues");
            if (fragmentContents != null && fragmentContents.length > 0) {
                applyEditedPages(fragmentNames, fragmentContents);
            }
        }

        String[] tickersIDsFragmentsContentModified = args.getStringArray("atws.form.quotes.quotesPageContentModified");
        if (tickersIDsFragmentsContentModified != null) {
            refreshSelectedRows(tickersIDsFragmentsContentModified);
        }
        updateSymbolFlags();
    }

    /**
     * Only watchlist pages react. An immutable page opens the market data web app when it has rows
     * or needs syncing, and a mutable page is loaded from the tracker. An empty immutable page
     * that needs no sync does nothing.
     */
    @Override
    public void onPlaceholderRowClicked() {
        QuotePage currentPage = getHostFragment().getCurrentPage();
        if (currentPage.isWatchlist()) {
            if (!currentPage.isMutable() && (!currentPage.getRows().isEmpty() || ((QuotesSubscription) getSubscription()).needsWatchlistSync())) {
                openDefaultMarketDataWebApp();
            } else if (currentPage.isMutable()) {
                loadPagesWithErrorHandling();
            }
        }
    }

    /**
     * An error shows a snackbar. On success the watchlist subscription reloads its pages, when one
     * exists, before the quotes are rebuilt on the UI thread.
     */
    public void loadPagesWithErrorHandling() {
        QuotesPageTracker.loadPage(getHostFragment().getCurrentPage(), new StringCallback() {
            @Override
            public void onError2(String msg) {
                BaseUIUtil.showMessageSnackbar(getActivity(), getView(), msg, false/*error*/);
            }

            @Override
            public void onResult(Object result) {
                QuotesSubscription symbolsManager = SubscriptionMgr.getWatchlistSubscription();
                if (symbolsManager != null) {
                    symbolsManager.reloadPagesInternal(false);
                }
                reloadQuotesOnUiThread();
            }
        });
    }

    /**
     * Shows the loading layout and starts the dots animation after 300 ms. The animation stops by
     * itself once the subscription is ready.
     */
    @Override
    public void showLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);
        quotesLayout.setVisibility(View.GONE);

        if (loadingSignView != null) {
            loadingSignView.postDelayed(loadingDotsRunnable, 300);
        }
    }

    /**
     * A page index of -1 resets the tracker's pages and rebuilds the tabs, then uses page 0. The
     * contracts are added only after the page animation ends, so they go to the page just shown.
     */
    @Override
    public void onContractsNeedSwitch(QuotesPageTracker pageTracker, ContractSelectedParcelable[] contracts, int pageIndex, int position) {
        if (pageIndex == -1) {
            pageTracker.resetPages();
            clearTabsAndRefresh();
            pageIndex = 0;
        }
        getTableController().gotoPageAnimated(pageIndex, new Runnable() {
            @Override
            public void run() {
                addContracts(contracts, position);
                VisibilityTextView.setTargetVisibility(getActivity().getWindow().getDecorView(),
                        ActivityState.of(getActivity()).isMenuShown());
            }
        });
    }


    /**
     * Column payload results mark the model as loading. Scanner results save the returned filter
     * on OK, or show the returned error on cancel. Every result then also goes to the superclass.
     */
    @Override
    public void deferActivityResult(int requestCode, int resultCode, Intent data) {
        if (Control.isDebugEnabled()) CommonUtils2.logInfo(" QuotesFragment.onActivityResult() requestCode=" +
                requestCode + "; resultCode=" + resultCode + "; data=" + data);

        if (requestCode == ActivityRequestCodes.COLUMNS_PAYLOAD) {
            getDataModel().setLoading(true);
        } else if (requestCode == ActivityRequestCodes.SCANNER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScannerContent scannerFilter = ScannerFiltersLogic.getFilterFromIntent(data);
                getDataModel().saveScannerChanges(scannerFilter);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String error = data.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showMessageSnackbar(getActivity(), ((BaseActivity) getActivity()).getRootView2(), error, false);
            }
        }
        super.deferActivityResult(requestCode, resultCode, data);
    }


    /**
     * Results that are not OK are ignored here and never reach the superclass. Edited pages,
     * column changes and replaced watchlists each have their own handling.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (resultCode != Activity.RESULT_OK) {
        } else if (requestCode == ActivityRequestCodes.REQ_CODE_EDIT_FRAGMENT && imageReturnedIntent != null) {
            onEditedPagesResult(imageReturnedIntent);
        } else if (requestCode == ActivityRequestCodes.COLUMNS_PAYLOAD) {
            resetColumnsScroll();
        } else if (requestCode == ActivityRequestCodes.REPLACE_WATCHLIST_ACTION_REQUEST) {
            reloadQuotesOnUiThread();
        } else {
            super.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    /**
     * Reloads the tracker, marks the model as loading and not pending selection, then rebuilds
     * pages with the all-rows flag. This keeps any page index in the arguments for after the
     * reload. It requires an attached activity.
     */
    public final void reloadQuotesOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getHostFragment().reload(false);
                getDataModel().setLoading(true);
                getDataModel().setSelectionPending(false);
                rebuildPages(true);
            }
        });
    }

    public void openWatchlistEditor() {
        FragmentActivity a = getActivity();
        if (a != null) {
            QuoteTabEditActivity.start(a);
        }
    }

    /**
     * The fragment's page swiper. Its switch hooks keep the per-page adapters, tabs and tracker in
     * step, and its navigation limits come from the tracker.
     */
    public class QuotePageSwiper extends PageSwiper {

        /**
         * Set in prepareSwitch only when layout timing logging is on. onSwitchStarted and
         * beforeSwitch measure elapsed time from it.
         */
        public long myAnimationStartNanos;

        public QuotePageSwiper(ActivityHolder host, ViewFlipper f, boolean forcePreload) {
            super(host, f, forcePreload);
        }

        public void updateCurrentPage() {
            PageHolder c = getCurrentPageHolder();
            if (c != null) {
                updatePageVisibility((QuotesAdapter) c.getData());
            }
        }

        /**
         * With data, it refreshes the selection 1500 ms later on the fragment's current page view.
         * Without data, it clears the adapter's row state.
         */
        public final void updatePageVisibility(final QuotesAdapter adapter) {
            if (adapter.hasData()) {
                PageHolder container = pageSwiper.getCurrentPageHolder();
                if (container != null) {
                    View parent = container.getRecyclerView();
                    parent.postDelayed(() -> adapter.refreshSelection(), 1500);
                }
            } else {
                adapter.clearRowsState();
            }
        }

        public void gotoPage(int index) {
            gotoPageAnimated(index, null);
        }

        /**
         * The direction is chosen against the tracker's current index. Example: from page 1, index
         * 3 slides forward, index 0 slides backward, and index 1 is shown again without animation.
         * afterAnimation is passed along in all three cases.
         */
        public void gotoPageAnimated(final int index, final Runnable afterAnimation) {
            final PageIndex pageProvider = new PageIndex(index);
            final int selectedIndex = getCurrentPageIndex();
            if (index > selectedIndex) {
                showPageForward(pageProvider, afterAnimation);
            } else if (index < selectedIndex) {
                showPageBackward(pageProvider, afterAnimation);
            } else {
                CommonUtils2.logDebug("QuotePageSwiper.gotoPage() no page change animation required");
                showPage(pageProvider, afterAnimation);
            }
        }

        /**
         * Logs elapsed milliseconds from nanoseconds by dividing by 1000000.
         */
        @Override
        public void onSwitchStarted() {
            if (LayoutTimingLog.enabled) {
                long animationStarted = System.nanoTime() - myAnimationStartNanos;
                CommonUtils2.logError("animationStarted in " + (animationStarted / 1000000d) + " ms");
                LayoutTimingLog.logMeasureStats("animationStarted");
            }
        }

        @Override
        public void onPageRemoved(View current) {
            if (LayoutTimingLog.enabled) {
                LayoutTimingLog.logAndReset("onAfterChange+");
            }
        }

        /**
         * False when the tracker is null, so swipes are blocked until the data model exists.
         */
        @Override
        public boolean canShowNext() {
            return getHostFragment() != null && getHostFragment().hasNextPage();
        }

        @Override
        public boolean canShowPrevious() {
            return getHostFragment() != null && getHostFragment().hasPreviousPage();
        }

        /**
         * Runs once the target page is chosen. It selects that page in the tracker, then prepares
         * its adapter in this order: restore sort, set data source, activate. After that it syncs
         * the tab and flags, lays out again with restored scroll, and subscribes rows. It returns
         * early without an activity.
         */
        @Override
        public void beforeSwitch(PageIndex idx) {
            final Activity a = getActivity();
            if (a == null) {
                return;
            }

            tabLayout.setEnabled(true);

            int viewTypeIndex = getViewType(idx);
            getHostFragment().selectPage(viewTypeIndex);

            // set columns/dataSource
            PageHolder holder = getCurrentPageHolder();
            // When the swiper has no holder for the page yet, ensurePages creates one. The code
            // after this expects a non-null holder.
            if (holder == null) {
                ensurePages();
                holder = getCurrentPageHolder();
            }

            QuotesAdapter pageAdapter = (QuotesAdapter) holder.getData();
            pageAdapter.restoreSortState(pageAdapter.getSortState());
            pageAdapter.setDataSource(dataSource);
            pageAdapter.activate();
            selectCurrentTab();
            updateSymbolFlags();

            RecyclerView recyclerView = holder.getRecyclerView();
            FixedColumnTableLayoutManager mgr = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Full relayout is turned on before scroll restoration and is turned off again in
            // prepareSwitch for the outgoing page.
            mgr.setFullRelayout(true);
            pageAdapter.restoreScrollState(recyclerView);
            mgr.prepareRelayout(false);
            updatePageVisibility(pageAdapter);

            getDataModel().subscribeRows2();
            if (LayoutTimingLog.enabled) {
                long animationFinished = System.nanoTime() - myAnimationStartNanos;
                CommonUtils2.logError("animationFinished in " + (animationFinished / 1000000d) + " ms");
            }
            a.removeDialog(82);
        }

        /**
         * The counterpart of beforeSwitch. It saves the outgoing page's scroll state, deactivates
         * and prepares its adapter, and clears full relayout, so the page can be restored when
         * shown again.
         */
        @Override
        public void prepareSwitch(PageIndex idx) {
            if (LayoutTimingLog.enabled) {
                LayoutTimingLog.logAndReset("onBeforeChange");
                myAnimationStartNanos = System.nanoTime();
            }

            if (getHostFragment() != null) {
                PageHolder tableHolder = getCurrentPageHolder();
                if (tableHolder != null) {
                    QuotesAdapter pageAdapter = (QuotesAdapter) tableHolder.getData();
                    pageAdapter.saveScrollState(tableHolder.getRecyclerView());
                    pageAdapter.deactivate();
                    pageAdapter.prepareForSwitch();

                    FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager)
                            tableHolder.getRecyclerView().getLayoutManager();
                    layoutManager.setFullRelayout(false);
                }
            } else {
                CommonUtils2.logWarning("onBeforeChange with no current page");
            }
        }

        /**
         * After the base refresh, it returns to the tracker's selected page, which needs a
         * non-null tracker.
         */
        @Override
        public void refresh() {
            super.refresh();
            int pageIndex = getHostFragment().getSelectedIndex();
            CommonUtils2.logDebug("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            gotoPage(pageIndex);
        }
    }

    /**
     * Differs from QuotesAdapter only in creating FakeRowViewHolder for placeholder rows.
     */
    public class QuotePagerAdapter extends QuotesAdapter {
        public QuotePagerAdapter(BaseFragmentHost fragment, QuotePage currentFragment, boolean needHeaderBlocksOnly, TableStyle payerSource, QuotesSubscription dataModel, String quotesPageSource) {
            super(fragment, currentFragment, needHeaderBlocksOnly, payerSource, dataModel, quotesPageSource);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createRowViewHolder(View view) {
            return new FakeRowViewHolder(view);
        }
    }

    /**
     * View holder for placeholder rows. It can request contract clarification for the subscribed
     * symbols when recycled.
     */
    public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {
        public final ContractClarificationUILogic clarificationUi;

        public FakeRowViewHolder(View v) {
            super(v);
            clarificationUi = new ContractClarificationUILogic(itemView, -1);
            // When the auth store says the attribution has not been shown, the gfis and FAB
            // placeholder views are hidden. A missing view is logged, not thrown.
            if (!Control.getInstance().getAuthStore().isGfisAttributionShown()) {
                View gfis = v.findViewById(R.id.gfis);
                View fabPlaceholder = v.findViewById(R.id.fab_placeholder);
                if (gfis != null) {
                    gfis.setVisibility(View.GONE);
                } else {
                    CommonUtils2.logError("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceholder != null) {
                    fabPlaceholder.setVisibility(View.GONE);
                } else {
                    CommonUtils2.logError("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        /**
         * An empty symbol list sends no clarification request.
         */
        @Override
        public void onRecycle() {
            List<String> symbolsList = ((QuotesSubscription) BaseRegularQuotesFragment.this.getSubscription()).getSubscribedSymbols();
            if (!symbolsList.isEmpty()) {
                clarificationUi.requestForAll(symbolsList, ContractClarificationOrigin.CONTRACT_LIST);
            }
        }
    }

    /**
     * Holder for one watchlist page. It wires its recycler view to the fragment's click and scroll
     * handling and unwires it in onDispose.
     */
    public class QuotePageHolder extends PageSwiper.PageHolder {

        public final OneWayScrollPaceableRecyclerView recyclerView3;
        public final QuotePopup decoration;
        public final AppBarLayout appBarLayout;
        public BaseQuotesFragment.VisibleRowsScrollListener scrollListener;

        public QuotePageHolder(QuotesAdapter adapter,
                               View view,
                               OneWayScrollPaceableRecyclerView recyclerView,
                               SimplifiedWatchlistViewHolder symbolsEditText,
                               QuotePage page,
                               QuotePopup decoration,
                               AppBarLayout appBarLayout) {
            super(adapter, view, recyclerView, symbolsEditText, page);
            this.recyclerView3 = recyclerView;
            recyclerView.addItemDecoration(new DividerItemDecoration2(getContext()));
            // With no item animator, row updates appear without RecyclerView change animations.
            recyclerView.setItemAnimator(null);
            recyclerView.setHScrollListener(
                    this::onHScroll
            );
            recyclerView.setOnRowClickListener(rowClickListener);
            recyclerView.setOnRowLongClickListener(getRowLongClickListener());

            // In silent add mode no visible-rows listener is added, so scrollListener stays null
            // and onShow and onDispose skip it.
            if (!isSilentAdd()) {
                recyclerView.addOnScrollListener(scrollListener = BaseRegularQuotesFragment.this.new VisibleRowsScrollListener());
            }

            // The recycler view is stored as the page view's tag.
            view.setTag(recyclerView);
            this.decoration = decoration;
            this.appBarLayout = appBarLayout;
        }

        /**
         * Detaches each listener the constructor attached, so a disposed page stops sending clicks
         * and scrolls to the fragment.
         */
        @Override
        public void onDispose() {
            super.onDispose();
            OneWayScrollPaceableRecyclerView tableView = getRecyclerView();
            tableView.setHScrollListener(null);
            tableView.setOnRowClickListener(null);
            tableView.setOnRowLongClickListener(null);

            if (scrollListener != null) {
                tableView.removeOnScrollListener(scrollListener);
            }
        }

        /**
         * Tells the visible-rows listener, with a delay, that the page is now shown.
         */
        @Override
        public void onShow() {
            super.onShow();
            if (scrollListener != null) {
                scrollListener.notifyShown(recyclerView3, true /*delayed*/);
            }
        }

        /** The watchlist page this holder shows. */
        public QuotePage getPage() {
            return getPageData();
        }

        public AppBarLayout getAppBarLayout() {
            return appBarLayout;
        }

        /**
         * Horizontal scrolling past the table's edge turns into a page switch in the given
         * direction.
         */
        public final void onHScroll(boolean left) {
            getTableController().showPageByDirection(left);
        }

        public QuotePopup getDecoration() {
            return decoration;
        }
    }
}
