/*
 * Resolves the given quote keys to records and passes them to `pageSelectionAdapter`, which
 * reports the non-expired ones back through `onUnexpiredRecords`. From then on, record events are
 * checked until every record has a known security type. At that point loading ends and
 * `refreshSaveState` publishes the save label and the selectable watchlist pages.
 * `nonExpiredQuotesToAdd` must be set before any page building, saving or listener work, which is
 * why `isFirstLoad` guards the lifecycle calls. Saving or creating a watchlist syncs through
 * `WatchlistToCcpStorageMgr`, then changes the local pages on the UI thread and emits one feedback
 * event.
 */
package atws.fragment.addtowatchlists

import app.ixrarix.IxraRixSubscriptionLogic
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import app.quote.QuotePersistentItem
import app.quotes.QuotesSubscription
import app.quotes2.QuotePage
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.quotes.QuotePageType
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.LocalWatchlist
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil
import app.contracts.SecurityType
import control.ContractProvider
import control.Control
import control.FixTagChangesSet
import control.Record
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import resources.StringResources
import session.ActiveSession
import utils.StringCallback

/**
 * Responsible for handling watchlist selection and updating logic.
 */
class AddToWatchlistsSubscription(
    key: BaseSubscription.SubscriptionKey,
    quotePersistentItemKeys: List<String>?,
    preferExistingWatchlist: Boolean,
    private val allowExistingOnly: Boolean,
    private val allowNewWatchlistMode: Boolean,
    private val onlyOnePage: Boolean,
    private val initialWatchlistNameForNew: String?,
    private val excludedPageId: String?,
    private val allowCreate: Boolean,
    private val isMultiSelect: Boolean
) : StateBoundSubscription(key), ContractProvider, IxraRixSubscriptionLogic.ExpiryListener {

    /**
     * Hands the fixed flag set below to callers of `ContractProvider`; it never changes.
     */
    override fun getContractInfo(): FlagSet {
        return loadingStatus
    }

    private val loadingStatus =
        FlagSet(MarketDataField.tag14, MarketDataField.tag18)

    /**
     * Built with this subscription as its listener; it is started in `init` and follows
     * `onResume`/`onPause`.
     */
    val pageSelectionAdapter: IxraRixSubscriptionLogic = IxraRixSubscriptionLogic(this)

    /**
     * Assigned only in `onUnexpiredRecords`. Any read before that throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var nonExpiredQuotesToAdd: List<QuotePersistentItem>

    /**
     * Filled only by `putAll` in `refreshSaveState`. A rebuild overwrites matching ids but never
     * drops ids from earlier builds.
     */
    private val selectedPagesMap = mutableMapOf<String, LocalWatchlist>()

    private val pagesState = MutableStateFlow<List<SelectableItem>>(emptyList())

    /**
     * Flow of all available pages and their selected states.
     */
    val pagesFlow: StateFlow<List<SelectableItem>> = pagesState

    /**
     * Starts true and is set false only by `canSaveToWatchlists`; nothing shown sets it back to
     * true.
     */
    private val _isLoading = MutableStateFlow(true)

    /**
     * Emits when all quotes and pages are loaded and UI can render.
     */
    val loadingFlow: StateFlow<Boolean> = _isLoading

    /**
     * The spare buffer slot lets `tryEmit` succeed without suspending. With no collector the event
     * is dropped, and a second event waiting behind a slow collector makes `tryEmit` return false.
     */
    private val _snackBarEvents = MutableSharedFlow<SnackBarModel>(extraBufferCapacity = 1)

    /**
     * One-time events like snackbars.
     */
    val snackBarFlow: SharedFlow<SnackBarModel> = _snackBarEvents

    /**
     * Uses the same one-slot buffering as the snackbar flow, so an unconsumed earlier feedback
     * makes a new `tryEmit` fail.
     */
    private val _feedbackEvents = MutableSharedFlow<WatchlistUpdateFeedbackModel>(extraBufferCapacity = 1)

    /**
     * Feedback about the update result to display in modal.
     */
    val feedbackFlow: SharedFlow<WatchlistUpdateFeedbackModel> = _feedbackEvents

    /**
     * Current name input for new watchlist.
     */
    private val _selectedName = MutableStateFlow<String?>(null)

    val selectedNameFlow: StateFlow<String?> = _selectedName

    /**
     * Stays null until `refreshSaveState` first runs, which happens once all records are loaded.
     */
    private val _saveLabel = MutableStateFlow<String?>(null)

    val saveLabelFlow: StateFlow<String?> = _saveLabel

    /**
     * With 3 quotes the label is `SAVE_SELECTED_TO` formatted with 3. A single quote in non-multi
     * mode gets plain `SAVE_TO`. Multi-select mode always uses the counted form, even for one
     * quote.
     */
    private fun refreshSaveState() {
        _saveLabel.value =
            if (nonExpiredQuotesToAdd.size > 1 || isMultiSelect) {
                StringResources.getFormattedString(
                    R.string.SAVE_SELECTED_TO,
                    nonExpiredQuotesToAdd.size
                )
            } else {
                StringResources.getString(R.string.SAVE_TO)
            }

        val newPages = buildSelectablePages()
        // Indexes pages by the id that `buildSelectablePages` gave each item, so
        // `getPageByLocalId` can map a UI row back to its watchlist.
        val newMap = newPages.mapKeys { it.key.localId }.mapValues { it.value }
        selectedPagesMap.putAll(newMap)
        updateSelectedPages(newPages.keys.toList())
    }

    /**
     * Either `preferExistingWatchlist` or a preset name opens on `NEW_WATCHLIST`; only when both
     * are absent does it start on `EXISTING_WATCHLIST`.
     */
    private val _selectedTab = MutableStateFlow(
        if (preferExistingWatchlist || initialWatchlistNameForNew != null)
            SelectedTab.NEW_WATCHLIST
        else
            SelectedTab.EXISTING_WATCHLIST
    )

    val selectedTab: StateFlow<SelectedTab> = _selectedTab

    /**
     * Returns an empty map when no persistent store exists, which later forces the new-watchlist
     * tab. Only writable watchlist pages are offered, minus the page matching `excludedPageId`.
     */
    fun buildSelectablePages(): Map<SelectableItem, LocalWatchlist> {
        val session = ActiveSession.getPersistentStore() ?: return emptyMap()
        val allPages = session.quotePages()
        val filteredPages = allPages
            .filter { it.pageType() == QuotePageType.WATCHLIST && !it.isReadOnly() }
            .filter { it.pageIdOrName() != excludedPageId }

        // Pages without a local id get sequential ids such as "ATWVM0" and "ATWVM1", numbered in
        // filtered page order within this build only.
        var fallbackId = 0

        return filteredPages.associate { page ->
            val id = page.localId().takeIf { !it.isNullOrEmpty() } ?: ("ATWVM" + fallbackId++)

            // Single quote: a full page stays enabled only if it already holds the quote, so the
            // quote can still be removed there. State 1 means present, 0 means absent.
            val selectable = if (nonExpiredQuotesToAdd.size == 1) {
                val quote = nonExpiredQuotesToAdd.first()
                val isAlreadyInThePage = ActiveSession.containsQuote(quote, page.quotes())
                SelectableItem(
                    id,
                    page.pageName(),
                    page.quotes().size < QuotePage.MAX_ROWS || isAlreadyInThePage,
                    if (isAlreadyInThePage) 1 else 0
                )
            } else {
                // Several quotes: the page is enabled only if every missing quote fits. For
                // example, with 3 quotes and 1 already present, the page needs 2 free rows below
                // `MAX_ROWS`. State is 0 for none present, 1 for all present and 2 for some
                // present. An empty quote list yields 0, because the first branch matches 0 == 0.
                val quotes = page.quotes()
                val notPresentInPage = nonExpiredQuotesToAdd.count { !ActiveSession.containsQuote(it, quotes) }
                val canAll = (quotes.size + notPresentInPage) <= QuotePage.MAX_ROWS
                SelectableItem(
                    id,
                    page.pageName(),
                    canAll,
                    when {
                        notPresentInPage == nonExpiredQuotesToAdd.size -> 0
                        notPresentInPage == 0 -> 1
                        else -> 2
                    }
                )
            }

            selectable to page
        }
    }

    fun clearPageName() {
        _selectedName.value = null
    }

    fun setSelectedTab(selectedTab: SelectedTab) {
        _selectedTab.value = selectedTab
    }

    /**
     * Stays true until `onUnexpiredRecords` runs, so lifecycle callbacks before then skip `retry`,
     * which would read the uninitialized quote list.
     */
    private var isFirstLoad = true

    /**
     * A null key list starts the adapter with no records.
     */
    init {
        val records = quotePersistentItemKeys
            ?.map { itemKey ->
                Control.getInstance().getRecord(
                    QuotePersistentItem(itemKey).contract()
                )
            } ?: emptyList()

        pageSelectionAdapter.start(records)

        initialWatchlistNameForNew?.let {
            _selectedName.value = it
        }
    }

    /**
     * Both lists are synced in one call. Local quotes are changed only in the completion callback,
     * on the UI thread.
     */
    fun saveSelection(selected: List<LocalWatchlist>, unselected: List<LocalWatchlist>) {
        val pages = selected + unselected
        WatchlistToCcpStorageMgr.updateWatchlists(pages) {
            onWatchlistsSynced(this, selected, unselected)
        }
    }

    /**
     * An invalid name only emits a failure snackbar and nothing is saved. Otherwise creation
     * continues in `WatchlistCreateCallback`.
     */
    fun addWatchlist(watchlistName: String) {
        val validationResult = AddToWatchlistsHelper.validateWatchlistName(watchlistName)
        if (validationResult != null) {
            _snackBarEvents.tryEmit(
                SnackBarModel(
                    isSuccess = false,
                    text = validationResult
                )
            )
            return
        }

        WatchlistToCcpStorageMgr.saveWatchlist(watchlistName, WatchlistCreateCallback(watchlistName), allowCreate)
    }

    /**
     * Adds (true) or removes (false) this subscription as listener of the quoted records
     * and sends the records that changed.
     */
    fun retry(isRestore: Boolean) {
        val records = nonExpiredQuotesToAdd.map { item ->
            Control.getInstance().getRecordByConid(item.getConIdExText())
        }

        // Only records whose listener call reported a change are resubscribed, so repeated
        // resume/pause calls do not re-request unchanged records.
        val toUpdate = records.mapNotNull { record ->
            val updated = if (isRestore) {
                record.addListener(this, true)
            } else {
                record.removeListener(this, true)
            }
            if (updated) record else null
        }

        if (toUpdate.isNotEmpty()) {
            Control.getInstance().requestSubscriptions(toUpdate)
        }
    }

    fun updateSelectedPages(updatedList: List<SelectableItem>) {
        pagesState.value = updatedList

        // With no page to pick, the existing-watchlist tab is unusable, so the UI is moved to the
        // new-watchlist tab.
        if (updatedList.isEmpty()) {
            _selectedTab.value = SelectedTab.NEW_WATCHLIST
        }
    }

    /**
     * Called when list of unexpired records is calculated.
     */
    override fun onUnexpiredRecords(nonExpiredRecords: List<Record>) {
        isFirstLoad = false
        // Items are rebuilt from each record's contract alone, not taken from the original keys.
        nonExpiredQuotesToAdd = nonExpiredRecords
            .map { record ->
                QuotePersistentItem.QuotePersistentItemBuilder(record.contract()).build()
            }

        // `canSaveToWatchlists` may finish loading right here; only when types are still unknown
        // are the records subscribed to wait for data.
        if (canSaveToWatchlists().not()) {
            if (isBusy()) retry(true)
        }
    }

    override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) {
        // Record events may arrive off the UI thread, while the flows and page building are
        // handled on it.
        BaseUIUtil.runOnUiThread { retryIfAllLoaded(this) }
    }

    /**
     * The adapter always follows the lifecycle; record listeners are restored only after the first
     * load.
     */
    override fun onResume() {
        pageSelectionAdapter.onResume()
        if (isFirstLoad) {
            return
        }
        retry(true)
    }

    override fun onPause() {
        pageSelectionAdapter.onPause()
        if (isFirstLoad) {
            return
        }
        retry(false)
    }

    /**
     * Model for local UI snackbars (non-fatal toasts).
     */
    data class SnackBarModel(
        val isSuccess: Boolean,
        val text: String
    )

    /**
     * Result model after updating records to watchlists.
     * Used for showing final feedback modal in UI.
     */
    data class WatchlistUpdateFeedbackModel(
        val addedCnt: Int,
        val removedCnt: Int,
        val lastUpdatedWatchlistTitle: String,
        val updatedWatchlistIdList: List<String>,
        val isNewWatchlist: Boolean
    )

    /**
     * Any error reason is reported as a duplicate name, and the success result value is ignored.
     */
    private inner class WatchlistCreateCallback(private val name: String) : StringCallback {
        override fun onError2(reason: String) {
            BaseUIUtil.runOnUiThread {
                notifyNameAlreadyUsed()
            }
        }

        private fun notifyNameAlreadyUsed() {
            _snackBarEvents.tryEmit(
                SnackBarModel(
                    isSuccess = false,
                    text = StringResources.getString(R.string.PAGE_NAME_ALREADY_USED)
                )
            )
        }

        override fun onResult(result: Any?) {
            BaseUIUtil.runOnUiThread {
                addPageAndNotify(name)
            }
        }

        private fun addPageAndNotify(name: String) {
            // Create a new QuotePage with the provided name
            val newPage = QuotePage(name, false, ActiveSession.context)

            // If the new page cannot be resolved, no quotes are added and no feedback is emitted,
            // but the quotes screen is still reloaded.
            ActiveSession.resolvePage(LocalWatchlist(newPage))?.let { page ->
                ActiveSession.addQuotes(page, nonExpiredQuotesToAdd)
                page.quotes()?.setChanged(true)
                // Here `addedCnt` is the number of quotes added to the new page, while
                // existing-page saves count pages instead.
                _feedbackEvents.tryEmit(
                    WatchlistUpdateFeedbackModel(
                        addedCnt = nonExpiredQuotesToAdd.size,
                        removedCnt = 0,
                        lastUpdatedWatchlistTitle = name,
                        updatedWatchlistIdList = listOf(page.pageIdOrName()),
                        isNewWatchlist = true
                    )
                )
            }
            // Reloads the active quotes screen only if it is a `QuotesSubscription`, so the new
            // page appears there.
            AppFacade.getInstance().activeSubscription().let {
                if (it is QuotesSubscription) {
                    it.reloadPagesInternal(false)
                }
            }
        }
    }

    /**
     * Returns null before the first `refreshSaveState` or for an unknown id.
     */
    fun getPageByLocalId(localId: String): LocalWatchlist? = selectedPagesMap[localId]

    /**
     * Once loading has finished, later record events do nothing. The first event that completes
     * loading also removes the record listeners.
     */
    private fun retryIfAllLoaded(thisClass: AddToWatchlistsSubscription) {
        if (_isLoading.value == false) {
            return;
        }
        if (thisClass.canSaveToWatchlists()) {
            thisClass.retry(false);
        }

    }

    companion object {

        private fun onWatchlistsSynced(
            thisClass: AddToWatchlistsSubscription,
            selected: List<LocalWatchlist>,
            deselected: List<LocalWatchlist>
        ) {
            BaseUIUtil.runOnUiThread {
                notifyWatchlistUpdate(thisClass, selected, deselected)
            }
        }

        /**
         * Counts pages, not quotes. With 2 pages selected and 1 deselected, all succeeding, the
         * result is addedCnt 2, removedCnt 1 and three ids, and the title is the deselected page's
         * name because removals run last. If every call fails, the title stays empty.
         */
        private fun notifyWatchlistUpdate(
            thisClass: AddToWatchlistsSubscription,
            selected: List<LocalWatchlist>,
            deselected: List<LocalWatchlist>
        ) {
            var added = 0
            var removed = 0
            var lastTitle = ""
            val updatedIds = mutableListOf<String>()

            val quotes = thisClass.nonExpiredQuotesToAdd
            selected.forEach { page ->
                val watchlist = ActiveSession.resolvePage(page)
                if (watchlist != null && ActiveSession.addQuotes(watchlist, quotes) != -1) {
                    added++
                    lastTitle = watchlist.pageName()
                    updatedIds.add(watchlist.pageIdOrName())
                }
            }

            deselected.forEach { page ->
                val watchlist = ActiveSession.resolvePage(page)
                if (watchlist != null && ActiveSession.removeQuotes(watchlist, quotes) != -1) {
                    removed++
                    lastTitle = page.pageName()
                    updatedIds.add(watchlist.pageIdOrName())
                }
            }

            thisClass._feedbackEvents.tryEmit(
                WatchlistUpdateFeedbackModel(
                    addedCnt = added,
                    removedCnt = removed,
                    lastUpdatedWatchlistTitle = lastTitle,
                    updatedWatchlistIdList = updatedIds,
                    isNewWatchlist = false
                )
            )
        }
    }

    /**
     * Checks if all quotes have loaded and UI can be enabled.
     */
    fun canSaveToWatchlists(): Boolean {
        // An empty list counts as loaded at once. Otherwise each record must have a known security
        // type.
        val allLoaded = nonExpiredQuotesToAdd.all { item ->
            val record = Control.getInstance().getRecordByConid(item.getConIdExText())
            !SecurityType.isNullOrUnknown(record.secType())
        }
        // Besides answering, this ends loading and rebuilds the label and pages, so each true
        // result republishes the page list.
        if (allLoaded) {
            _isLoading.value = false
            refreshSaveState()
        }
        return allLoaded
    }

    override fun subscriptionName(): String = "AddToWatchlistsSubscription"

    fun isDefaultPage(): Boolean = allowExistingOnly

    fun isNewWatchlistMode(): Boolean {
        return this.allowNewWatchlistMode
    }

    fun isOnlyOnePage(): Boolean {
        return this.onlyOnePage
    }
}
