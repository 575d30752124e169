/*
 * Keeps one SimplifiedWatchlistSubscriptionLogic per watchlist page, matched by pageNameOrId, and
 * marks at most one of them as current. The tracker built in createQuotesModel sends page lists to
 * onQuotePagesUpdated, while getOrCreateLogic and selectPage add logics and switch between them.
 * The current logic is frozen on subscribe and unfrozen on unsubscribe, and selectPage keeps that
 * pairing when it switches. One toolbar state, holding the chosen metric and the edit-icon flag,
 * is read through getQuoteModel and getRecordLoader and replaced by onRetry and
 * updateToolbarState.
 */
package atws.activity.quotes.simplified

import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import control.Record
import app.quotes2.QuotePage
import app.quotes2.QuotesPageTracker
import app.quotes.QuotesSubscription
import state.MutableState
import state.ReadableState
import state.StateFactory

class SimplifiedWatchlistSubscription(
    key: BaseSubscription.SubscriptionKey,
    val screenType: SimplifiedWatchlistScreenType
) : QuotesSubscription(key, "WATCHLIST"), SimplifiedQuotesCallbacks {

    private var currentLogic: SimplifiedWatchlistSubscriptionLogic? = null
    private var logics: MutableList<SimplifiedWatchlistSubscriptionLogic> = ArrayList()
    /**
     * Starts from the metric id saved in user storage, with the edit icon hidden; each later
     * change assigns a fresh copy of the whole value.
     */
    private val toolbarState: MutableState<SimplifiedWatchlistContainerViewState> = StateFactory.create(
        SimplifiedWatchlistContainerViewState(
            MetricType.fromId(UserPersistentStorage.instance()?.watchlistMetricTypeId()),
            false
        )
    )

    // Keeps only the logics whose pages are still present and hands them the updated pages.
    private fun onQuotePagesUpdated(quotePages: List<QuotePage>) {
        val pagesByName = quotePages.associateBy { it.pageNameOrId() }
        val updatedLogics = ArrayList<SimplifiedWatchlistSubscriptionLogic>()
        val currentPageName = currentLogic?.quotePage?.pageNameOrId()
        // Set when any held logic carries the current page name, checked before pruning;
        // currentLogic is cleared only when no held logic has that name.
        var currentPageFound = false
        for (logic in logics) {
            val pageName: String = logic.quotePage.pageNameOrId()
            val page = pagesByName[pageName]
            if (page != null) {
                logic.setQuotePage(page)
                updatedLogics.add(logic)
            }
            if (pageName == currentPageName) {
                currentPageFound = true
            }
        }
        if (!currentPageFound) {
            currentLogic = null
        }
        logics = updatedLogics
    }

    // Cycles to the next metric type and stores the choice.
    override fun onRetry() {
        val storage = UserPersistentStorage.instance()
        if (storage != null) {
            val type = toolbarState.value.selectedMetric
            val entries = MetricType.entries
            // Wraps around: with three entries and the selected metric at ordinal 2, 3 > 3 is
            // false, so entries[0] is chosen; ordinal 0 moves to entries[1]. Nothing changes when
            // storage is unavailable.
            val nextType = if (entries.size > type.ordinal + 1) entries[type.ordinal + 1] else entries[0]
            storage.watchlistMetricTypeId(nextType.id)
            toolbarState.value = toolbarState.value.copy(selectedMetric = nextType)
        }
    }

    override fun onClose() {
        updateToolbarState()
    }

    override fun getQuoteModel(): SimplifiedWatchlistContainerViewState {
        return toolbarState.value
    }

    override fun createQuotesModel(name: String?): QuotesPageTracker {
        val tracker = QuotesPageTracker(name)
        // Entries that are not QuotePage instances are dropped before the update reaches the
        // logics.
        tracker.setListener { quotePages -> onQuotePagesUpdated(quotePages.filterIsInstance<QuotePage>()) }
        return tracker
    }

    override fun getRecordLoader(): ReadableState<SimplifiedWatchlistContainerViewState> {
        return toolbarState
    }

    override fun isSimplifiedWatchlist(): Boolean {
        return true
    }

    fun getOrCreateLogic(quotePage: QuotePage): SimplifiedWatchlistSubscriptionLogic {
        val existing = logics.firstOrNull { it.quotePage.pageNameOrId() == quotePage.pageNameOrId() }
        if (existing != null) {
            // A logic for the same page name is reused rather than duplicated, so each page name
            // maps to at most one logic.
            existing.onReused()
            return existing
        }
        val logic = SimplifiedWatchlistSubscriptionLogic(
            quotePage,
            subscription = this,
            simplifiedWatchlistContainer = this,
            screenType = screenType
        )
        logics.add(logic)
        // The new logic must already be in logics here, because selectPage looks it up there; it
        // becomes current only when it belongs to the tracker's current page.
        if (pageTracker.currentPage?.pageNameOrId() == quotePage.pageNameOrId()) {
            selectPage(quotePage)
        }
        return logic
    }

    fun openContract(conIdEx: String, tabIdToPreselect: String) {
        currentLogic?.onContractTabSelected(conIdEx, tabIdToPreselect)
    }

    override fun watchlistPageTracker(): QuotesPageTracker {
        return pageTracker
    }

    override fun getQuoteState(): QuotesPageTracker {
        return watchlistPageTracker()
    }

    fun updateToolbarState() {
        toolbarState.value = toolbarState.value.copy(showEditIconInToolbar = screenType.needsEditIconInToolbar())
    }

    override fun onSubscribe() {
        super.onSubscribe()
        currentLogic?.freeze()
    }

    override fun onPopupListItemClicked(record: Record, popupListItemId: String, quotePage: QuotePage) {
        super.handlePopupAction(record, popupListItemId, screenType, quotePage)
    }

    override fun onRecordAction(record: Record, action: String, page: QuotePage) {
        onPopupListItemClicked(record, action, page)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        currentLogic?.unfreeze()
    }

    override fun selectPage(quotePage: QuotePage) {
        val pageName: String = quotePage.pageNameOrId()
        val subscribed = isSubscribed()
        // Reselecting the current page returns before any freeze, activation or toolbar change.
        if (currentLogic?.quotePage?.pageNameOrId() == pageName) {
            return
        }
        val previousLogic = currentLogic
        if (previousLogic != null) {
            // The outgoing logic is unfrozen only when subscribed, since only then is the current
            // logic frozen.
            previousLogic.deactivate()
            if (subscribed) {
                previousLogic.unfreeze()
            }
        }
        val logic = logics.firstOrNull { it.quotePage.pageNameOrId() == pageName }
        // When no logic exists yet for the page, nothing is activated here, but the toolbar is
        // still refreshed.
        if (logic != null) {
            logic.activate()
            if (subscribed) {
                logic.freeze()
            }
            currentLogic = logic
        }
        updateToolbarState()
    }

    override fun removeRecord(record: Record, quotePage: QuotePage) {
        // Only the first item with the record's conidEx is removed; the change is stored through
        // the tracker and the current logic is notified, whichever page the row was on.
        val quoteItem = quotePage.quoteItems().firstOrNull { it.conidEx == record.conidEx() }
        if (quoteItem != null) {
            quotePage.removeRow(quoteItem)
            watchlistPageTracker().store()
            currentLogic?.onQuoteItemRemoved()
        }
    }

    override fun loggerName(): String {
        return "SimplifiedWatchlistSubscription"
    }
}
