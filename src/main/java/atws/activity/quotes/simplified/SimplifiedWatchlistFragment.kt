/*
 * Shows the watchlist as a simplified list of pages instead of the quotes table, reusing
 * QuotesFragment's page swiping and lifecycle hooks. A screen type, chosen once for the running
 * app, decides whether tabs, search, the plus action, the three-dot menu, feedback and the title
 * variant apply. Each page holder wraps a SimplifiedWatchlistViewHolder that is fed by per-page
 * logic from the SimplifiedWatchlistSubscription, and clearRootView and saveState both work
 * through those holders. While the view is started, every value the subscription's record loader
 * emits rebuilds the toolbar.
 */
package atws.activity.quotes.simplified

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.base.DefaultFlags
import atws.activity.base.LaunchpadFabActivity
import atws.activity.quotes.QuotesFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.PageSwiper
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import control.AppType
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.quotes2.QuotePage
import resources.StringResources
import utils.FeaturesHelper

class SimplifiedWatchlistFragment : QuotesFragment(), DefaultFlags {
    /**
     * fromCurrentApp throws for any app other than ATWS or GLOBAL_TRADER, so creating this
     * fragment on another build fails immediately.
     */
    val screenType = SimplifiedWatchlistScreenType.fromCurrentApp()

    /**
     * Inflates a fresh page layout for every watchlist page. The view holder takes its logic from
     * the subscription, so createSubscription must already have produced a
     * SimplifiedWatchlistSubscription, and the host activity must be a LaunchpadFabActivity, or
     * the casts throw.
     */
    override fun createPageHolder(quotesAdapter: quotes.QuotesAdapter, page: QuotePage): PageSwiper.PageHolder {
        val pageView = layoutInflater.inflate(R.layout.simplified_watchlist_page, null, false)
        val recyclerView = pageView.requireViewById<OneWayScrollPaceableRecyclerView>(R.id.quotes_list)
        return QuotesPage(
            quotesAdapter,
            pageView,
            recyclerView,
            SimplifiedWatchlistViewHolder(
                requireActivity(),
                pageView,
                viewLifecycleOwner,
                logger(),
                (subscription as SimplifiedWatchlistSubscription).getOrCreateLogic(page),
                savedState,
                this,
                layoutInflater,
                (requireActivity() as LaunchpadFabActivity).shouldShowFab()
            ),
            page,
            null,
            null
        )
    }

    override fun selectWatchlistById(conIdEx: String, tabIdToPreselect: String) {
        (subscription as SimplifiedWatchlistSubscription).openContract(conIdEx, tabIdToPreselect)
    }

    override fun onResetFilter() {
    }

    override fun onLayoutReady() {
    }

    /**
     * The import dialog is offered only when multiple tabs are supported; Global Trader with its
     * setting off always gets false here.
     */
    override fun displayImportDialogIfNeeded(): Boolean {
        return if (screenType.supportsMultipleWatchlistTabs()) {
            super.displayImportDialogIfNeeded()
        } else {
            false
        }
    }

    override fun updateEmptyState(page: QuotesFragment.QuotesPage) = Unit

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg aParams: Any?): SimplifiedWatchlistSubscription {
        return SimplifiedWatchlistSubscription(key, screenType)
    }

    override fun isSearchVisible(): Boolean {
        return screenType.allowGlobalSearch()
    }

    override fun isSilentAdd(): Boolean = true

    override fun refreshAdapter() = Unit

    /**
     * Each page's adapter holder is released before the base class tears down the root view; a
     * page holder with no adapter holder throws here.
     */
    override fun clearRootView() {
        tableController?.pageHolders?.forEach { pageHolder ->
            requireNotNull(pageHolder.adapterHolder).release()
        }
        super.clearRootView()
    }

    override fun getLayoutId3() = R.layout.fragment_simplified_watchlist

    override fun getSubscriptionName() = "SimplifiedWatchlistFragment"

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Marks the simplified watchlist as opened on every resume; when no user storage exists
        // the call is skipped.
        UserPersistentStorage.instance()?.setSimplifiedWatchlistOpened(true)
    }

    /**
     * ATWS sends the plus icon to onAddToWatchlist, while GLOBAL_TRADER opens the new-watchlist
     * dialog.
     */
    override fun onPlusClickHook() {
        if (screenType.tryOpenManageWatchlistWebappWithPlusIcon()) {
            onAddToWatchlist()
        } else {
            showNewWatchlistDialog()
        }
    }

    override fun isNavigationEnabled(): Boolean = screenType.allowThreeDotMenu()

    override fun saveState(outState: Bundle) {
        // The base state is written first, so the page-view entries it adds can be stripped
        // afterwards.
        super.saveState(outState)
        // iterate over a copy, keys are removed from the bundle in the loop
        outState.keySet().toList().forEach { key ->
            if (key.startsWith("SAVED_PAGE_VIEW_STATE")) {
                outState.remove(key)
            }
        }
        // Once those entries are removed, each adapter holder writes its own state into the same
        // bundle.
        tableController?.pageHolders?.forEach { pageHolder ->
            requireNotNull(pageHolder.adapterHolder).saveState(outState)
        }
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)
        val mySubscription = subscription as SimplifiedWatchlistSubscription
        // The watermark panel is hidden only for the impact app.
        view.requireViewById<View>(R.id.watermark_sub_panel_id).visibility = if (AppType.impact()) View.GONE else View.VISIBLE
        view.requireViewById<View>(R.id.tabContainer).visibility =
            if (!mySubscription.screenType.supportsMultipleWatchlistTabs()) View.GONE else View.VISIBLE

        // repeatOnLifecycle cancels collection when the view drops below STARTED and restarts it
        // on return. collectLatest abandons handling of an older page-data value as soon as a
        // newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                (subscription as SimplifiedWatchlistSubscription).recordLoader.collectLatest { pageData ->
                    parentListener?.apply {
                        // The toolbar is cleared on every emission, so the edit icon always
                        // reflects the latest page data. It is re-added only while this fragment
                        // is visible and the data asks for it.
                        clearToolbar()
                        if (canUpdateToolbar() && pageData.showEditIconInToolbar) {
                            @Suppress("IMPLICIT_CAST_TO_FROM_ANY")
                            addToolbarToolView(R.drawable.watchlist_edit, -1, "modify").first().apply {
                                (this as View).setOnClickListener {
                                    baseActivity?.onPageConfigMenuClick(it)
                                }
                                contentDescription = StringResources.getString(R.string.EDIT_WATCHLIST)
                            }
                        }
                        // Search is reset after every toolbar rebuild, whether or not the icon was
                        // added.
                        onSearchReset()
                    }
                }
            }
        }
    }

    /** Only the fragment on screen changes the shared toolbar; a hidden or detached one leaves it alone. */
    private fun canUpdateToolbar(): Boolean = isAdded && !isHidden

    override fun getTitle(): String = StringResources.getString(if (screenType.supportsMultipleWatchlistTabs()) R.string.WATCHLISTS else R.string.WATCHLIST)

    override fun scrollToTop(pageControlHolder: PageSwiper.PageHolder) = requireNotNull(pageControlHolder.adapterHolder).scrollToTop(true)

    /**
     * Feedback needs both the base device flag and the screen type's permission, so Global Trader
     * never allows it.
     */
    override fun isDeviceAllowed(): Boolean = super<DefaultFlags>.isDeviceAllowed() && (subscription as SimplifiedWatchlistSubscription).screenType.allowFeedback()

    companion object {
        @JvmStatic
        fun isEnabled(): Boolean {
            // All three conditions are required. If user storage is missing, the opt-out check
            // yields null, which is not false, so the feature counts as disabled.
            return AppType.currentApp() == AppType.ATWS &&
                    FeaturesHelper.instance().isSimplifiedWatchlistEnabled() &&
                    UserPersistentStorage.instance()?.isSimplifiedWatchlistOptedOut() == false
        }

        /** Whether the watchlist shows as the simplified list rather than as the table. */
        @JvmStatic
        fun useSimplifiedWatchlist(): Boolean =
            isEnabled() && UserPersistentStorage.instance()?.isSimplifiedWatchlistTableMode() == false

        @JvmStatic
        fun newInstance(): SimplifiedWatchlistFragment {
            return SimplifiedWatchlistFragment()
        }
    }
}
