/*
 * Shows the saved watchlist tabs as a reorderable list where rows can be selected and deleted,
 * and, when watchlist management is allowed, adds a trailing button placeholder that opens the
 * watchlist library screen. start passes the current tab names in, buildAdapter turns each name
 * into a WatchlistRow through findTabByName, and edits go into the shared tabAdapter list and the
 * contentModified flag. Leaving the screen goes through navigateAway: if isChanged reports edits,
 * the chosen action is parked in QuoteTabEditSubscription and the save dialog decides whether
 * saveTabs runs before the action. saveTabs writes the list back to the persistent store and moves
 * the current-watchlist index. Coming back from the library calls reloadTabs, which rebuilds the
 * rows from the store.
 */
package atws.activity.quotes.edit;

import app.attrs.SubscriptionMgr;

import app.logging.StringUtils;

import app.quotes.QuotesSubscription;

import app.watchlist.WatchlistRow;

import atws.activity.base.ActivityCollapser;

import atws.activity.base.TargetProvider;

import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;

import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;

import atws.app.R;

import atws.shared.activity.base.ActivityHandler;

import atws.shared.activity.base.BaseSubscription;

import atws.shared.activity.configmenu.ConfigMenuSupport;

import atws.shared.persistent.LocalWatchlist;

import atws.shared.ui.table.Selectable;

import atws.shared.util.ActivityRequestCodes;

import atws.shared.util.BaseUIUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import android.app.Activity;

import android.app.Dialog;

import android.content.Intent;

import android.os.Bundle;

import android.view.LayoutInflater;

import android.view.View;

import android.view.ViewGroup;

import android.widget.CheckBox;

import android.widget.ImageView;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import control.AllowedFeatures;

import control.AppType;

import control.Control;

import java.util.ArrayList;

import java.util.List;

import resources.StringResources;

import session.ActiveSession;

import utils.CommonUtils2;

public class QuoteTabEditActivity extends QuotesPageEditBaseActivity implements ConfigMenuSupport {

    /**
     * Both labels are resolved once, when the class loads, and updateTitle switches between them.
     */
    public static final String manageTabsTitle = StringResources.getString(R.string.MANAGE_TABS);
    public static final String selectedLabel = StringResources.getString(R.string.SELECTED);

    /**
     * Looked up in the toolbar by onCreateContent and stays null when the header has no deleteTool
     * view.
     */
    public ImageView deleteButton;

    /**
     * When allowsWatchlistManagement is true, the adapter reports one extra trailing position of
     * view type 1 for the add-button placeholder. Data rows keep positions 0 to n-1.
     */
    public static class TabEditAdapter extends QuoteEditAdapter<Selectable> {

        public TabEditAdapter(ArrayList<Selectable> items, EditAdapterListener listener) {
            super(items, listener);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // With 3 rows plus the placeholder, getItemCount is 4, so a drop at position 3 is
            // clamped to 2 and the placeholder stays last.
            if (Control.getInstance().getAuthStore().allowsWatchlistManagement() && toPosition == (getItemCount() - 1)) {
                // Add button is always the last item in the list, and it should not move
                super.onItemMoved(fromPosition, toPosition - 1);
            } else {
                super.onItemMoved(fromPosition, toPosition);
            }
        }

        /**
         * Swipes are ignored, so rows can only be removed through the delete tool.
         */
        @Override
        public void onItemSwiped (int position, EditViewHolder viewHolder) {
            // On swipe does nothing.
        }

        @Override
        public int getItemCount() {
            int count = Control.getInstance().getAuthStore().allowsWatchlistManagement() ? 1 : 0;
            return super.getItemCount() + count; // Add button is always at the bottom
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 rows and management allowed, position 3 gets type 1 and positions 0 to 2 get
            // type 0. Without management, every position is type 0.
            return (Control.getInstance().getAuthStore().allowsWatchlistManagement()
                    && position == (this.getItemCount() - 1)) ? 1 : 0 ;
        }

        /*
         * This onCreateViewHolder overrides the parent implementation of onCreateViewHolder
         * so that we can create a TabEditAdapter.RowViewHolder that displays the
         * quote_edit_row_layout, or a placeholder for the add button.
         */
        @Override
        public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            EditViewHolder holder;

            // The placeholder gets a plain EditViewHolder, so it has none of the row views or
            // checkbox.
            if (1 == viewType) {
                View fabPlaceholder = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fab_placeholder, parent, false);

                holder = new EditViewHolder(fabPlaceholder, getListener());
            } else {
                View rowLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.quote_edit_row_layout, parent, false);

                holder = new RowViewHolder(rowLayout, getListener());
            }

            return holder;
        }

        /*
         * This onBindViewHolder overrides the parent implementation of onBindViewHolder so
         * we can call the bindRow method on TabEditAdapter.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((EditViewHolder)holder, position);
        }

        /*
         * This method binds the elements of the supplied EditViewHolder.view to the data identified at position.
         * The add button placeholder at the end of the list is not bound.
         */
        public void bindRow(EditViewHolder viewHolder, int position) {
            // The placeholder position has no backing item, so it is skipped. Without management
            // rights, every position is a data row and is bound.
            if (!Control.getInstance().getAuthStore().allowsWatchlistManagement() || position < (this.getItemCount() - 1)) {
                viewHolder.bind(getItem(position));
            }
        }

        /*
         * This class extends ViewHolder and creates a holder for the quote_edit_row_layout
         * layout that is bound to the data related to a single tab.
         */
        public class RowViewHolder extends EditViewHolder {

            /**
             * Filled from quote_edit_row_layout in the constructor and written by bindRowData.
             */
            public TextView symbolView;
            public TextView descriptionView;
            public CheckBox checkBox;

            public RowViewHolder(View rowView, EditAdapterListener listener) {
                super(rowView, listener);
                symbolView = rowView.findViewById(R.id.SYMBOL);
                descriptionView = rowView.findViewById(R.id.DESCRIPTION);
                checkBox = rowView.findViewById(R.id.check_id);
            }

            @Override
            public void bind(Selectable item) {
                // The cast holds because buildAdapter only ever adds WatchlistRow items.
                WatchlistRow watchlistRow = (WatchlistRow) item;
                bindRowData(watchlistRow);
            }

            @Override
            public void select(Selectable item) {
                WatchlistRow watchlistRow = (WatchlistRow) item;
                toggleCheckbox(watchlistRow);
            }

            public void bindRowData(WatchlistRow watchlistRow) {
                super.bind(watchlistRow);
                // getNameOrKey is shown, which matches how toNameArray falls back to the key when
                // a name is empty.
                symbolView.setText(watchlistRow.getNameOrKey());
                descriptionView.setText(watchlistRow.getTitle());
                checkBox.setChecked(watchlistRow.isSelected());
            }

            public void toggleCheckbox(WatchlistRow watchlistRow) {
                super.select(watchlistRow);
                // The checkbox is flipped from its displayed state rather than read from the row,
                // so it matches the row only because bindRowData set it from isSelected.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    /**
     * Carries the navigate-away action chosen before save dialog 4 opens, so the dialog's buttons
     * can run that action once the user answers.
     */
    public static class QuoteTabEditSubscription extends BaseSubscription {

        // what to do upon navigate away
        public NavigateAwayActionType navigateAwayAction;
        public enum NavigateAwayActionType { NAVIGATE_BACK, NAVIGATE_TO_MANAGE_WL }

        // constructor
        public QuoteTabEditSubscription(SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
        }

        public void onNavigateAway(QuoteTabEditActivity activity) {
        }

        /**
         * Returns the stored action and clears it, so a second call yields null and
         * onNavigateAwayConfirmed acts at most once per stored action.
         */
        public NavigateAwayActionType takeNavigateAwayAction() {
            NavigateAwayActionType navigateAwayAction = this.navigateAwayAction;
            this.navigateAwayAction = null;
            return navigateAwayAction;
        }

        @Override
        public void onActivityAttached(Activity activity) {
            // Forwards to onNavigateAway, which does nothing in this class.
            onNavigateAway((QuoteTabEditActivity) activity);
        }

        @Override
        public void onResumeSubscription() {
        }

        @Override
        public void onPauseSubscription() {
        }

        @Override
        public String getSubscriptionName() {
            return QuoteTabEditSubscription.class.getSimpleName();
        }

        public void setNavigateAwayAction(NavigateAwayActionType navigateAwayAction) {
            this.navigateAwayAction = navigateAwayAction;
        }

        @Override
        public void onActivityCreated(Activity activity) {
            // Forwards to onActivityBound, which is also empty here.
            onActivityBound((QuoteTabEditActivity) activity);
        }

        public void onActivityBound(QuoteTabEditActivity activity) {
        }
    }

    /**
     * Filled lazily by getSubscription4.
     */
    public QuoteTabEditSubscription subscription;
    public TabEditAdapter tabAdapter;
    /**
     * Set when deleteSelected removes a row, or restored from the bundle. Reordering is tracked
     * separately by super.isChanged.
     */
    public boolean contentModified;
    /**
     * Tab name array handed back to callers in result intents. It comes from saved state or
     * extras, or is replaced in onResultIntent.
     */
    public String[] modifiedContent;

    /**
     * Uses two passes: first a case-insensitive match on the name, then an exact match on the key.
     * It returns null if neither matches. For "tech", a watchlist named "Tech" wins over one whose
     * key is "tech".
     */
    public static LocalWatchlist findTabByName(String name) {
        List<LocalWatchlist> watchLists = ActiveSession.getPersistentStore().getWatchlists();
        LocalWatchlist watchList = null;
        for (LocalWatchlist candidate : watchLists) {
            if (CommonUtils2.equalsIgnoreCase(candidate.getName(), name)) {
                watchList = candidate;
                break;
            }
        }
        if (watchList == null) {
            // fall back to matching the key
            for (LocalWatchlist candidate : watchLists) {
                if (StringUtils.areEqual(candidate.getKey(), name)) {
                    watchList = candidate;
                    break;
                }
            }
        }
        return watchList;
    }

    public static String[] getTabNames() {
        return toNameArray(ActiveSession.getPersistentStore().getWatchlists());
    }

    /**
     * Uses the key wherever the name is empty, so every slot holds something findTabByName can
     * match on its second pass.
     */
    public static String[] toNameArray(List<LocalWatchlist> watchlists) {
        String[] rv = new String[watchlists.size()];
        for (int i = 0; i < watchlists.size(); i++) {
            LocalWatchlist watchlist = watchlists.get(i);
            String name = watchlist.getName();
            if (!StringUtils.isNotEmpty(name)) {
                name = watchlist.getKey();
            }
            rv[i] = name;
        }
        return rv;
    }

    @Override
    public void onSaveStateHook(Bundle bundle) {
        super.onSaveStateHook(bundle);
        // Stores isChanged rather than contentModified alone, so the restored flag also
        // carries unsaved reordering.
        bundle.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
        // Written only when non-null, so a restore reads null back in the same case.
        if (modifiedContent != null) {
            bundle.putStringArray("atws.form.quotes.quotesPageContentModified", modifiedContent);
        }
    }

    /**
     * Runs for both Save and Discard in dialog 4. removeDialog lets the next showDialog(4) build a
     * fresh dialog.
     */
    private void onNavigateAwayConfirmed() {
        QuoteTabEditSubscription.NavigateAwayActionType navigateAwayAction = getSubscription4().takeNavigateAwayAction();
        if (navigateAwayAction != null) {
            performNavigateAway(navigateAwayAction);
        }
        removeDialog(4);
    }

    /**
     * A single instance shared by both buttons of dialog 4.
     */
    public final Runnable navigateAwayRunnable = QuoteTabEditActivity.this::onNavigateAwayConfirmed;

    @Override
    public QuoteEditAdapter getAdapter() {
        return this.tabAdapter;
    }

    @Override
    public int getLayoutResId() {
        return AppType.impact() ? R.layout.gt_tab_editor : R.layout.tab_editor;
    }

    @Override
    public QuotesPageEditTouchCallback createTouchCallback() {
        return new QuotesPageEditTouchCallback(getAdapter());
    }

    /**
     * Null names are skipped, but orientation is still indexed by the position in content. For
     * content {A, null, C}, C uses orientation[2]. A null orientation array means false for every
     * row.
     */
    @Override
    public void buildAdapter(Bundle bundle, String savedContentList, String[] content, boolean[] orientation) {
        ArrayList<Selectable> rows;
        if (content != null) {
            rows = new ArrayList<>(content.length);
            for (int i = 0; i < content.length; i++) {
                String quotePage = content[i];
                if (quotePage != null) {
                    rows.add(new WatchlistRow(findTabByName(quotePage), orientation != null && orientation[i]));
                }
            }
        } else {
            rows = new ArrayList<>();
        }

        // Always installs a new adapter, which reloadTabs depends on when it swaps the old one
        // back in.
        tabAdapter = new TabEditAdapter(rows, this);
    }

    @Override
    public int getHeaderLayoutRes() {
        return AppType.impact() ? R.layout.window_title_quote_edit_tools_impact : R.layout.window_title_quote_edit_tools;
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        super.onCreateContent(bundle);
        if (bundle == null) {
            // Without saved state, the flags come from the launching intent's extras. Both reads
            // fall back to false or null when the keys are absent.
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            contentModified = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
            modifiedContent = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
        }

        View header = getToolbar();
        if (header != null) {
            deleteButton = header.findViewById(R.id.deleteTool);
            if (deleteButton != null) {
                deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteSelected();
                        }
                    }
                );
            }
        }

        FloatingActionButton fabView = findViewById(R.id.add_button);

        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selection is present, so confirmation dialog 160 is shown before leaving;
                // otherwise it navigates directly.
                if (hasSelectedRows()) {
                    showDialog(160);
                }
                else {
                    navigateToManageWl();
                }
            }
        });

        BaseUIUtil.setVisibleOrGone(fabView, Control.getInstance().getAuthStore().allowsWatchlistManagement());
    }

    /**
     * Walks only the data items, so the placeholder is never counted.
     */
    public final int countSelected() {
        int result = 0;
        for (Selectable item : tabAdapter.getItems()) {
            if (item.isSelected()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public boolean isChanged() {
        return contentModified || super.isChanged();
    }

    @Override
    public String getSubscriptionName() {
        return "QuoteTabEditActivity";
    }

    /**
     * Reuses the current subscription when it has the right type; otherwise it creates a new one
     * and caches it in subscription.
     */
    @Override
    public QuoteTabEditSubscription getSubscription4() {
        if (subscription == null) {
            BaseSubscription base = getCurrentSubscription();
            if (base instanceof QuoteTabEditSubscription) {
                subscription = (QuoteTabEditSubscription)base;
            } else {
                subscription = new QuoteTabEditSubscription(getSubscriptionCallbacks());
            }
        }
        return subscription;
    }

    public final void deleteSelected() {
        // With nothing selected, the list and contentModified are left untouched.
        if (countSelected() > 0) {
            ArrayList<Selectable> input = tabAdapter.getItems();
            ArrayList<Selectable> output = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                WatchlistRow info = (WatchlistRow) input.get(i);
                if (!info.isSelected()) {
                    output.add(info);
                } else {
                    // Set only when at least one row is actually dropped.
                    contentModified = true;
                }
            }
            replaceItems(output);
        }
    }

    /**
     * Clears the adapter's own list and then copies items into it, so items must be a separate
     * list; passing the adapter's own list would leave it empty.
     */
    public final void replaceItems(ArrayList<? extends Selectable> items) {
        tabAdapter.getItems().clear();
        tabAdapter.getItems().addAll(items);
        tabAdapter.notifyDataSetChanged();
        updateSelectionState();
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    public void navigateAway(QuoteTabEditSubscription.NavigateAwayActionType action) {
        // Leaves at once when there are no edits or the save dialog is disabled. Otherwise it
        // parks the action and lets dialog 4 run it later through navigateAwayRunnable.
        if (!isChanged() || !isSaveDialogEnabled()) {
            performNavigateAway(action);
        } else {
            getSubscription4().setNavigateAwayAction(action);
            showDialog(4);
        }
    }

    public final void performNavigateAway(QuoteTabEditSubscription.NavigateAwayActionType action) {
        // Expects a non-null action; onNavigateAwayConfirmed checks for null before calling.
        switch (action) {
            case NAVIGATE_BACK:
                // A result is set only when modifiedContent exists; otherwise the screen finishes
                // without setting one.
                if (modifiedContent != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("atws.form.quotes.quotesPageContentModified", modifiedContent);
                    setResult(Activity.RESULT_OK, resultIntent);
                }
                finish();
                break;
            case NAVIGATE_TO_MANAGE_WL:
                ActivityCollapser.getInstance().collapseWithCallback(this,
                        WatchlistLibraryWebAppActivity.class,
                        new ActivityHandler() {
                            @Override
                            public void onActivityVisibility(Activity activity, boolean visibility) {
                                // The library screen is started only once the visibility callback
                                // reports true.
                                if (visibility) {
                                    Intent intent = WatchlistLibraryWebAppActivity.createIntent(
                                            QuoteTabEditActivity.this,
                                            WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MANAGE_TABS,
                                            null);
                                    if (modifiedContent != null) {
                                        intent.putExtra("atws.form.quotes.quotesPageContentModified", modifiedContent);
                                    }

                                    // WATCHLIST_LIBRARY is the code that makes
                                    // onActivityResultGuarded2 call reloadTabs on return.
                                    QuoteTabEditActivity.this.startActivityForResult(intent, ActivityRequestCodes.WATCHLIST_LIBRARY);
                                }
                            }

                            @Override
                            public boolean isActivityAttached(Activity activity) {
                                return activity instanceof WatchlistLibraryWebAppActivity
                                        || activity instanceof TargetProvider;
                            }
                        });
                break;
        }
    }

    /**
     * buildAdapter replaces tabAdapter, so the attached adapter is saved first and restored. The
     * new rows are then copied into it, so the list view keeps the same adapter object.
     * setOriginalOrder resets the reorder baseline, while contentModified is left as it is.
     */
    public final void reloadTabs() {
        String[] tabs = getTabNames();
        TabEditAdapter attachedAdapter = tabAdapter;
        buildAdapter(null, null, tabs, null);
        ArrayList<Selectable> rows = tabAdapter.getItems();
        tabAdapter = attachedAdapter;
        replaceItems(rows);
        setOriginalOrder(tabs);
    }

    public final void saveTabs() {
        List<LocalWatchlist> updatedTabs = new ArrayList<>();
        // getDataSize covers data rows only, so the placeholder is never cast to WatchlistRow.
        int size = tabAdapter.getDataSize();
        for (int i = 0; i < size; i++) {
            WatchlistRow row = (WatchlistRow) tabAdapter.getItem(i);
            updatedTabs.add(row.getQuotePage());
            getRowAt(i).setSelected(false);
        }

        List<LocalWatchlist> currentTabs = ActiveSession.getPersistentStore().getWatchlists();
        int currentIdx = ActiveSession.getPersistentStore().getCurrentWatchlistIndex();
        // The index is remapped to the watchlist's new position. For example, if the current list
        // moves from slot 2 to slot 0, the index becomes 0. If it was deleted, indexOf gives -1
        // and the index falls back to 0. An index past the end skips this step.
        if (currentIdx < currentTabs.size()) {
            LocalWatchlist current = currentTabs.get(currentIdx);
            int index = updatedTabs.indexOf(current);
            if (index == -1) {
                index = 0;
            }
            ActiveSession.getPersistentStore().setCurrentWatchlistIndex(index);
            QuotesSubscription watchlist = SubscriptionMgr.getWatchlistSubscription();
            if (watchlist != null) {
                watchlist.reloadPagesInternal(false);
            }
        }

        // The saved baseline and contentModified are reset together, so isChanged reports
        // false right after a save.
        ActiveSession.getPersistentStore().setWatchlists(updatedTabs, null);
        // The saved baseline and contentModified are reset together, so isChanged reports false
        // right after a save.
        setOriginalOrder(toNameArray(updatedTabs));
        contentModified = false;
    }

    public boolean hasSelectedRows() {
        // Counts only data rows and skips null entries.
        int count = getAdapter().getDataSize();
        for (int i = 0; i < count; i++) {
            Selectable item = getRowAt(i);
            if (item != null && item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldShowMenu() {
        return !AppType.impact() && AllowedFeatures.isCesEligible();
    }

    @Override
    public void handleBack() {
        navigateAway(QuoteTabEditSubscription.NavigateAwayActionType.NAVIGATE_BACK);
    }

    public final void navigateToManageWl() {
        navigateAway(QuoteTabEditSubscription.NavigateAwayActionType.NAVIGATE_TO_MANAGE_WL);
    }

    public final void updateTitle(int selectedItems) {
        // With 2 rows selected, the title reads "2 " followed by selectedLabel; with none, it
        // reads manageTabsTitle.
        getToolbar().setTitleText(selectedItems > 0 ? selectedItems + " " + selectedLabel : manageTabsTitle);
        if (deleteButton != null) {
            deleteButton.setVisibility((selectedItems > 0) ? View.VISIBLE : View.GONE);
        }
        updateToolbarColors(selectedItems > 0);
    }

    @Override
    public final void updateSelectionState() {
        updateTitle(countSelected());
    }

    @Override
    public void applyToolTint(int color) {
        // Assumes deleteButton was found in onCreateContent.
        deleteButton.setColorFilter(color);
    }

    @Override
    public void finishWithResult(Intent intent) {
        // A null intent is replaced with an empty one so super always receives an intent.
        Intent retIntent = intent == null ? new Intent() : intent;
        // Saves before super finishes, so the store is updated first.
        saveTabs();
        super.finishWithResult(retIntent);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 160 confirms that leaving drops the current selection. It clears the title, and
        // navigateToManageWl may then open dialog 4 if there are edits.
        if (id == 160) {
            return atws.shared.util.BaseUIUtil.createDialogWithStringRes(this, R.string.TABS_SELECTION_RESET_CONFIRM,
                    new Runnable() {
                        @Override
                        public void run() {
                            updateTitle(0);
                            navigateToManageWl();
                        }
                    }, null);
        } else if (id == 4) {
            // Save runs saveTabs, then onResultIntent with an empty intent, which sets
            // modifiedContent to null, and then the same runnable as Discard.
            return atws.shared.util.BaseUIUtil.createDialog(this, StringResources.getString(R.string.SAVE_CHANGES),
                    R.string.SAVE, R.string.DISCARD, new Runnable() {
                        @Override
                        public void run() {
                            saveTabs();
                            onResultIntent(new Intent());
                            navigateAwayRunnable.run();

                        }
                    }, navigateAwayRunnable);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onResultIntent(Intent intent) {
        super.onResultIntent(intent);
        // Becomes null when the intent lacks the extra.
        modifiedContent = intent.getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        //Check the request code and if it was for navigating to the WL screen reload tabs.
        if (requestCode == ActivityRequestCodes.WATCHLIST_LIBRARY) {
            // Tabs are reloaded from the store before the base class handles the result.
            reloadTabs();
        }
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    public static void start(Activity launcher) {
        Intent intent = new Intent(launcher, QuoteTabEditActivity.class);
        // Passes the current names under the content key; the modified-flag keys are not set here.
        intent.putExtra("atws.form.quotes.quotesPageContent", getTabNames());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        launcher.startActivityForResult(intent, ActivityRequestCodes.EDIT_TABS);
    }
}
