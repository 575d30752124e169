/*
 * Shows a watchlist as a quotes table with an animated loading state, a dismissible notification
 * row at the top, and placeholder rows for the empty, loading and add-contract cases. buildRequest
 * creates the WatchlistAdapter, whose view holders switch between loading and content states on
 * recycle depending on whether any rows are visible. The toolbar edit button and the placeholder's
 * edit button open the watchlist editor; an OK result from it refreshes the changed rows and
 * resubscribes. Toolbar expansion survives saved state, and a scroll-up broadcast scrolls the
 * current page.
 */
package atws.impact.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.LaunchpadFabActivity;
import atws.activity.base.ToolbarHelper;
import atws.activity.quotes.SimpleQuotesFragment;
import atws.activity.quotes.edit2.WatchlistEditorActivity;
import atws.activity.quotes.edit2.WatchlistEditorFragment;
import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import l10n.L10n;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import app.quotes2.AbstractQuoteList;
import app.quotes2.QuotePage;
import app.quotes2.QuotesTableRow;

import quotes.QuotesAdapter;
import app.quotes.QuotesSubscription;

import rows.NotificationRow;

import utils.Logger;
import utils.TwsLocalBroadcastObserver;

public class ImpactQuotesFragment<T extends QuotesSubscription> extends SimpleQuotesFragment<T> {

    /**
     * These containers are swapped by showLoading and showQuotes; they are set in
     * createContentView and must exist in its layout.
     */
    public View quotesLayout;
    public View loadingLayout;
    public TextView loadingSign;
    /**
     * Reported by getStatusOverride; starts true and is restored from the "toolbar_expanded" key
     * that saveState writes.
     */
    public Boolean toolbarExpanded = true;

    @Override
    public String getSubscriptionName() {
        return "ImpactQuotesFragment";
    }

    /**
     * Layout inflated by createContentView; it must contain the quotes layout, loading layout and
     * loading sign views.
     */
    public int getLayoutId12() {
        return R.layout.impact_quotes;
    }

    @Override
    public QuotesAdapter buildRequest(QuotePage quotePage, boolean isEditMode) {
        return new WatchlistAdapter(quotePage, isEditMode);
    }

    /**
     * Animates the loading sign every 300 ms. Texts "", ".", ".." become ".", "..", "..." because
     * a length below 3 appends a dot, and "..." becomes "" because length 3 clears it.
     * Rescheduling stops once the subscription is ready for subscription or the fragment has no
     * activity.
     */
    public final Runnable loadingDotsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getSubscription().isReadyForSubscription()) {
                return;
            }
            if (getActivity() != null) {
                CharSequence text = loadingSign.getText();
                int length = text.length();
                loadingSign.setText(length < 3 ? text + "." : "");
                loadingSign.postDelayed(this, 300);
            }
        }
    };

    @Override
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        quotesLayout.setVisibility(View.GONE);
        // Starts the dot animation after 300 ms; showQuotes does not cancel it, so the runnable
        // ends itself when the subscription becomes ready.
        loadingSign.postDelayed(loadingDotsRunnable, 300);
    }

    @Override
    public void showQuotes() {
        loadingLayout.setVisibility(View.GONE);
        quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId12(), container, false);
        // requireViewById throws if any of these views is missing, so a changed layout fails at
        // inflation rather than later.
        quotesLayout = root.requireViewById(R.id.quotes_layout);
        loadingLayout = root.requireViewById(R.id.loading_layout);
        loadingSign = root.requireViewById(R.id.loading_sign);
        // Restores the toolbar state saved by saveState, defaulting to true when no value was
        // stored.
        if (savedInstanceState != null) {
            toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true);
        }
        return root;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior getToolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.SHRINK;
    }

    @Override
    public String getQuotesPageName() {
        return "IMPACT_WATCHLIST";
    }

    @Override
    public boolean isDrawerAllowed() {
        return true;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped without reaching the parent handler.
        if (resultCode == Activity.RESULT_OK) {
            // Only a watchlist editor result carrying data is handled here; any other OK result
            // goes to the parent handler.
            boolean modifiedFromEditor = requestCode == ActivityRequestCodes.WATCHLIST_EDITOR && data != null;
            if (modifiedFromEditor) {
                onWatchlistModified(data);
            } else {
                super.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Results are not processed on arrival but handed to deferActivityResult.
        deferActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        BaseActivity baseActivity = getBaseActivity();
        // Without an activity or collapsing layout nothing is stored, and createContentView then
        // falls back to expanded.
        if (baseActivity != null && baseActivity.getCollapsingLayout() != null) {
            outState.putBoolean("toolbar_expanded", baseActivity.getCollapsingLayout().isExpanded());
        }
    }

    /**
     * Rebuilds the toolbar from scratch. clearToolbar runs first so repeated calls do not stack
     * buttons; an edit item is added only when the watchlist is editable, and the search is reset
     * last. Without a parent toolbar helper nothing happens.
     */
    public void setupEditButton() {
        ToolbarHelper toolbarHelper = getParentListener();
        if (toolbarHelper != null) {
            toolbarHelper.clearToolbar();
            if (getSubscription().isWatchlistEditable()) {
                // Every view returned for the "modify" key gets the same click handler and
                // accessibility label.
                List<View> editButtons = toolbarHelper.loadItemsByKey(R.drawable.watchlist_edit, -1, "modify");
                for (View v : editButtons) {
                    v.setOnClickListener(it -> onEditWatchlistClick(it));
                    v.setContentDescription(L10n.getString(R.string.EDIT_WATCHLIST));
                }
            }
            toolbarHelper.onSearchReset();
        }
    }

    /**
     * Opens the editor for the current page's effective id; it is skipped when the activity or the
     * adapter is gone.
     */
    public final void onEditWatchlistClick(View view) {
        Activity context = getActivity3();
        AbstractQuoteList adapter = getAdapter();
        if (context != null && adapter != null) {
            WatchlistEditorActivity.start(context,
                    new WatchlistEditorFragment.Params(adapter.getQuotePage().getEffectiveId()));
        }
    }

    @Override
    public String getFeedbackTitle() {
        return "Watchlist";
    }

    /**
     * Table adapter for the watchlist page using impact row, placeholder and header layouts. It
     * adds a notification row at the top, maps that row to view type 17, and builds its own
     * placeholder holders.
     */
    public class WatchlistAdapter extends QuotesAdapter {
        /**
         * Set by setEditMode and by the one-time scroll in restoreScrollState, which runs only
         * while this is false.
         */
        public boolean modified = false;

        public WatchlistAdapter(QuotePage quotePage, boolean isEditMode) {
            super(ImpactQuotesFragment.this, quotePage, isEditMode, ImpactQuotesFragment.this.dataSource,
                    ImpactQuotesFragment.this.getSubscription(), R.layout.impact_quote_row,
                    R.layout.impact_quote_row_fake, R.layout.impact_table_header_row, "IMPACT_WATCHLIST");
        }

        @Override
        public int getSpecialRowViewType(ColumnItem columnItem) {
            return getRowType((QuotesTableRow) columnItem);
        }


        /**
         * After the parent updates the row, the subscription is told its page is ready.
         */
        @Override
        public void onRowChanged(QuotesTableRow row) {
            super.onRowChanged(row);
            getQuotesSubscription().onPageReady();
        }

        @Override
        public void addFooter() {
            // The notification row is inserted at index 0 after the parent adds its footer, so it
            // sits above all rows until the user dismisses it.
            super.addFooter();
            PersistentSettings persistentSettings = UserPersistentStorage.getCurrent();
            if (persistentSettings != null && !persistentSettings.isWatchlistNotificationDismissed()) {
                getAllRows().add(0, new NotificationRow());
            }
        }

        public void setEditMode(boolean isEditMode) {
            this.modified = isEditMode;
        }

        /**
         * Returns 17 for the notification row, which is the value onCreateViewHolder checks to
         * inflate its holder, so both places must change together. Other rows get the parent's
         * type.
         */
        public int getRowType(QuotesTableRow row) {
            if (row instanceof NotificationRow) {
                return 17;
            }
            return super.getSpecialRowViewType(row);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View view) {
            return new FakeRowViewHolder(view);
        }

        /**
         * Detail requests are routed to onRowChanged instead of opening a separate screen.
         */
        @Override
        public void openRowDetails(ColumnItem columnItem) {
            onRowChanged((QuotesTableRow) columnItem);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (17 == viewType) {
                View view = inflateView(R.layout.impact_quote_notification_row_fake, parent);
                return new NotificationViewHolder(view);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public boolean hasLeadingRow() {
            PersistentSettings persistentSettings = UserPersistentStorage.getCurrent();
            return persistentSettings == null || persistentSettings.isWatchlistNotificationDismissed();
        }

        /**
         * The adjustment is posted to the UI thread, so it runs after the parent restores the
         * scroll. It applies only when the page has no rows and the list shows more than one
         * child, with child 1 taken as the add-contract row. For example, outside portrait metrics
         * with a current page list 800 px high, it scrolls 400 px down once; later calls see
         * modified set to true and skip.
         */
        @Override
        public void restoreScrollState(RecyclerView recyclerView) {
            super.restoreScrollState(recyclerView);
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A post that lands after the fragment has left the resumed state is ignored.
                    if (!isResumed()) {
                        Logger.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
                        return;
                    }
                    if (getQuotePage().getRows().isEmpty() && recyclerView.getChildCount() > 1) {
                        View addRow = recyclerView.getChildAt(1);
                        if (addRow != null) {
                            if (!modified && !ScreenMetrics.isPortraitMetrics(getContext())) {
                                // scroll down a bit so the ADD contract row is partly visible after initial setup
                                modified = true;
                                PageSwiper pageSwiper = getTableController();
                                PageSwiper.PageHolder pageHolder = pageSwiper.getCurrentPageHolder();
                                if (pageHolder != null) {
                                    // This is the current page's list, not the recyclerView
                                    // parameter it shadows.
                                    OneWayScrollPaceableRecyclerView recyclerView = pageHolder.getRecyclerView();
                                    recyclerView.smoothScrollBy(0, recyclerView.getHeight() / 2);
                                }
                            }
                        } else {
                            Logger.logError("no ADD contract row found to adjust for page " + getQuotePage());
                        }
                    }
                }
            });
        }

        /**
         * True when at least one page row passes the visible filter; this decides the placeholder
         * state on recycle.
         */
        private boolean hasWatchlistContracts() {
            return !BaseUIUtil.filterList(quotePage.getRows(), QuotesAdapter.VISIBLE_FILTER).isEmpty();
        }

        @Override
        public List getVisibleColumnIndices() {
            // Adds tag455 on top of the parent's column indices by changing the list the parent
            // returned.
            List result = super.getVisibleColumnIndices();
            result.add(MarketDataField.tag455);
            return result;
        }

        /**
         * Holders for rows whose content depends on whether the watchlist has visible contracts;
         * each subclass defines both states.
         */
        public abstract class BaseRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {

            public BaseRowViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onRecycle() {
                // With visible contracts the content state is shown. Otherwise the loading flag is
                // the inverse of needsWatchlistSync, so a pending sync shows the empty state and
                // no pending sync shows the loading text.
                if (hasWatchlistContracts()) {
                    showContentState();
                } else {
                    setLoadingState(!getQuotesSubscription().needsWatchlistSync());
                }
            }

            public abstract void setLoadingState(boolean isLoading);

            public abstract void showContentState();

        }

        /**
         * Placeholder row that shows either a loading text, an empty-list prompt, or the
         * add-contract row together with the brand label, gfis row and fab placeholder.
         */
        public class FakeRowViewHolder extends BaseRowViewHolder {

            public final TextView fakeLoadingText;
            public final View addRow;
            public final View emptyRow;
            public final TextView brandLabel;
            public final View gfisRow;
            public final View fabPlaceholder;
            public final ContractClarificationUILogic clarificationLogic;


            public FakeRowViewHolder(View itemView) {
                super(itemView);
                fakeLoadingText = itemView.findViewById(R.id.FAKE_ROW_LOADING);
                addRow = itemView.findViewById(R.id.FAKE_ROW_ADD);
                emptyRow = itemView.findViewById(R.id.FAKE_ROW_EMPTY);
                brandLabel = itemView.findViewById(R.id.brandLabel);
                gfisRow = itemView.findViewById(R.id.gfis);
                fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);

                // lastPosition is read when the click happens, not when the holder is built.
                View.OnClickListener onFakeRowClick = v -> ImpactQuotesFragment.WatchlistAdapter.this.onRowClick(lastPosition);

                View addContractButton = itemView.findViewById(R.id.add_contract_button);
                // The add and edit buttons are optional in the layout, while the empty row and the
                // other looked-up views are used without null checks.
                if (addContractButton != null) {
                    addContractButton.setOnClickListener(onFakeRowClick);
                    AccessibilityHelper.postSetButtonRoleDelegate(addContractButton);
                }

                View editWathListButton = itemView.findViewById(R.id.edit_watchlist_button);
                if (editWathListButton != null) {
                    editWathListButton.setOnClickListener(it -> onEditButtonClick(it));
                    AccessibilityHelper.postSetButtonRoleDelegate(editWathListButton);
                }

                emptyRow.setOnClickListener(onFakeRowClick);
                // Clarification UI for the listed symbols; it is hidden in the loading state and
                // requested in the content state.
                clarificationLogic = new ContractClarificationUILogic(itemView, -1);
            }

            private void onEditButtonClick(View it) {
                Activity context = WatchlistAdapter.this.getActivity();
                if (context != null) {
                    WatchlistEditorActivity.start(context,
                            new WatchlistEditorFragment.Params(WatchlistAdapter.this.getQuotePage().getEffectiveId()));
                }
            }

            @Override
            public void setLoadingState(boolean isLoading) {
                // Loading shows only the loading text, while not loading shows the empty row with
                // the brand label and gfis row. The add row and fab placeholder stay hidden in
                // both cases.
                addRow.setVisibility(View.GONE);
                emptyRow.setVisibility(isLoading ? View.GONE : View.VISIBLE);
                fakeLoadingText.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                brandLabel.setVisibility(isLoading ? View.GONE : View.VISIBLE);
                gfisRow.setVisibility(isLoading ? View.GONE : View.VISIBLE);
                fabPlaceholder.setVisibility(View.GONE);
                clarificationLogic.hideContainer();
            }

            @Override
            public void showContentState() {
                addRow.setVisibility(View.VISIBLE);
                emptyRow.setVisibility(View.GONE);
                fakeLoadingText.setVisibility(View.GONE);
                // The brand label is hidden in paper mode.
                brandLabel.setVisibility(Control.isPaperMode() ? View.GONE : View.VISIBLE);
                gfisRow.setVisibility(View.VISIBLE);
                fabPlaceholder.setVisibility(View.VISIBLE);

                List symbols = getQuotesSubscription().getSubscribedSymbols();
                // Clarification is requested for all subscribed symbols in one call, and only when
                // there are any.
                if (!symbols.isEmpty()) {
                    clarificationLogic.requestForAll(symbols, ContractClarificationOrigin.CONTRACT_LIST);
                }
            }

        }

        /**
         * Holder for the notification row inserted by addFooter; it is hidden in the loading state
         * and shown in the content state.
         */
        public class NotificationViewHolder extends BaseRowViewHolder {

            public final View notificationContainer;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                notificationContainer = itemView.findViewById(R.id.notification_container);
                // Dismissing stores the flag and refreshes, after which addFooter no longer adds
                // the row; with no user storage the tap does nothing.
                itemView.findViewById(R.id.dismiss).setOnClickListener(v -> {
                    PersistentSettings persistentSettings = UserPersistentStorage.getCurrent();
                    if (persistentSettings != null) {
                        persistentSettings.setWatchlistNotificationDismissed(true);
                        WatchlistAdapter.this.refresh();
                    }
                });

                TextView textTitle = itemView.findViewById(R.id.title);
                // Unlocked pages get the values title and other pages the top stocks title;
                // bindDescription picks its text the same way.
                textTitle.setText(WatchlistAdapter.this.quotePage.isUnlocked()
                        ? R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_VALUES
                        : R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_TOP_STOCKS);

                bindDescription(itemView);
            }

            @Override
            public void setLoadingState(boolean isLoading) {
                notificationContainer.setVisibility(View.GONE);
            }

            @Override
            public void showContentState() {
                notificationContainer.setVisibility(View.VISIBLE);
            }

            /**
             * Makes the annotated part of the description clickable and primary-colored. The
             * string resource must be styled text with at least one Annotation, because the cast
             * needs a SpannedString and subscribe[0] throws on an empty array. Only the first
             * annotation's range is used, and LinkMovementMethod is set so that taps on the span
             * reach onClick.
             */
            public final void bindDescription(View itemView) {
                SpannedString description = (SpannedString) ImpactQuotesFragment.this.getText(
                        WatchlistAdapter.this.quotePage.isUnlocked() ? R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_VALUES
                                : R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_TOP_STOCKS);
                Annotation[] subscribe = description.getSpans(0, description.length(), Annotation.class);
                int start = description.getSpanStart(subscribe[0]);
                int end = description.getSpanEnd(subscribe[0]);
                SpannableString s1 = new SpannableString(description);
                s1.setSpan(new ClickableSpan() {
                               @Override
                               public void onClick(View widget) {
                                   // A tap on the span opens the service through an SSO request.
                                   BaseClient.getInstance().sendSso("https://portfolio-service.example");
                               }

                               @Override
                               public void updateDrawState(TextPaint ds) {
                                   super.updateDrawState(ds);
                                   // The link keeps the color from the foreground span but loses
                                   // the underline.
                                   ds.setUnderlineText(false);
                               }
                           },
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int colorSpan = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.colorPrimary);
                s1.setSpan(new ForegroundColorSpan(colorSpan),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView textView = itemView.findViewById(R.id.population_description);
                textView.setText(s1);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    @Override
    public RecyclerView.OnScrollListener createScrollListener() {
        // Each scroll of the table is forwarded to the host's fab shrink/expand logic when the
        // host is a LaunchpadFabActivity.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FragmentActivity activity = ImpactQuotesFragment.this.getActivity();
                if (activity instanceof LaunchpadFabActivity) {
                    ((LaunchpadFabActivity) activity).shrinkExpandFab(recyclerView);
                }
            }
        };
    }

    @Override
    public Boolean getStatusOverride() {
        // Returns the toolbar expansion restored in createContentView, true unless saved state
        // says otherwise.
        return toolbarExpanded;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        setupEditButton();
        // The observer is bound to the view lifecycle rather than the fragment's, and it routes
        // the scroll-up broadcast to onScrollUpBroadcast.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"),
                        this::onScrollUpBroadcast));
    }

    /**
     * Scrolls the current page's list toward the top; a missing pager, holder or list makes it a
     * no-op. It returns Unit to fit the observer's Kotlin callback type.
     */
    private Unit onScrollUpBroadcast(Context context, Intent intent) {
        PageSwiper pageSwiper = getTableController();
        if (pageSwiper != null) {
            PageSwiper.PageHolder holder = pageSwiper.getCurrentPageHolder();
            if (holder != null) {
                RecyclerView recyclerView = holder.getRecyclerView();
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(-10);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /** The watchlist's page was never switched to: showing it activates its rows (their quotes). */
    @Override
    public void onLayoutReady() {
        if (!showInactivePage()) {
            super.onLayoutReady();
        }
    }

    /** The pages were rebuilt from the stored watchlists: the new page is shown as well. */
    @Override
    public void onRefreshHook() {
        showInactivePage();
    }

    /**
     * Finishes the switch to the current page when its adapter is still inactive and returns true,
     * so onLayoutReady skips the parent. Because getQuotesPageName returns IMPACT_WATCHLIST in
     * this class, the handed-over key only decides the outcome for subclasses that return another
     * name.
     */
    private boolean showInactivePage() {
        PageSwiper.PageHolder holder = m_pager != null ? m_pager.getCurrentPageHolder() : null;
        // only the watchlist's own page and a list of the contracts handed over (a scan's matches): lists built on this screen (the option chain) fill their pages themselves
        boolean handedOver = getArguments() != null && getArguments().containsKey("atws.quotes.contracts");
        if (holder != null && !((QuotesAdapter) holder.getData()).active && ("IMPACT_WATCHLIST".equals(getQuotesPageName()) || handedOver)) {
            m_pager.finishSwitch(null, null, null);
            return true;
        }
        return false;
    }

    @Override
    public String getTitle() {
        return L10n.getString(R.string.WATCHLIST);
    }

    /**
     * Applies the editor result. Changed contracts are refreshed when the extras list them, and
     * symbol flags are updated whenever extras exist. Edit mode is then cleared and rows
     * resubscribed, even when there are no extras.
     */
    public void onWatchlistModified(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            String[] modifiedContracts = extras.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (modifiedContracts != null) {
                refreshSelectedRows(modifiedContracts);
            }
            updateSymbolFlags();
        }
        // The cast relies on buildRequest creating a WatchlistAdapter.
        ImpactQuotesFragment.WatchlistAdapter adapter = (ImpactQuotesFragment.WatchlistAdapter) getAdapter();
        adapter.setEditMode(false);
        subscribeRows();
    }

}
