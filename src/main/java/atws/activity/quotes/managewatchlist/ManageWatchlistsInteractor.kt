/*
 * Manages the user's watchlists against the server and the local quote pages: loading the server
 * list, importing an entry as a new page, deleting an entry, and renaming or re-filling a page.
 * Each operation reports once through a StringCallback. It uses onError(null) for generic failures
 * and a localized string for messages the user should see. Import and edit change local state
 * before the server answers, then put the earlier state back if that fails. The private listener
 * and callback classes turn WatchlistListener and REST callbacks into the onResult/onError calls.
 */
package atws.activity.quotes.managewatchlist

import atws.app.R
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr.LibraryTab
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr.WatchlistListener
import atws.shared.persistent.LocalWatchlist
import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.PersistentStoreBase
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import ccpcloud.ScannerStorageAction
import ccpcloud.WatchlistStorageMessage.WatchlistStorageAction
import app.quotes2.QuotePage
import app.quotes2.QuotesPageTracker
import localization.ResourceStrings.getFormattedString
import resources.StringResources.getString
import results.DeleteResult
import session.ActiveSession
import app.logging.StringUtils
import app.attrs.SubscriptionMgr
import utils.DirtyTrackingList
import utils.PrefixedLogger2
import utils.StringCallback
import watchlist.WatchlistListResponse
import watchlist.WatchlistRestApiManager
import watchlist.WatchlistStore

class ManageWatchlistsInteractor {
    private val logger = PrefixedLogger2("ManageWatchlistsInteractor")

    /**
     * No request is sent unless both the manage-watchlist store and the session quote store exist;
     * otherwise the caller gets onError(null) at once.
     */
    fun loadWatchlists(callback: StringCallback) {
        val settings = UserPersistentStorage.getPersistentSettings()
        val store = settings?.manageWatchlistStorage()
        val quotePageStorage = ActiveSession.getPersistentStore()

        if (store != null && quotePageStorage != null) {
            WatchlistRestApiManager.INSTANCE.getWatchlistList(
                LoadWatchlistsCallback(
                    callback = callback,
                    watchlistStore = store,
                    quotePages = quotePageStorage,
                ),
            )
        } else {
            logger.error("User persistent storage is null.")
            callback.onError(null)
        }
    }

    /**
     * Only ids already in the manage-watchlist store can be imported, and LoadWatchlistsCallback
     * is what refreshes that store from the server.
     */
    fun importWatchlist(watchlistId: String, callback: StringCallback) {
        val persistentSettings = UserPersistentStorage.getPersistentSettings()
        val quotePages = ActiveSession.getPersistentStore()

        if (persistentSettings != null && quotePages != null) {
            val manageWatchlistStore = persistentSettings.manageWatchlistStorage()
            val watchlistToImport = manageWatchlistStore.watchlists.firstOrNull {
                it.id == watchlistId
            }

            if (watchlistToImport == null) {
                logger.error("watchlistToImport is null. watchlistId=$watchlistId")
                callback.onError(null)
                return
            }

            val quotePage = LocalWatchlist(
                QuotePage(
                    watchlistToImport.name,
                    false,
                    false,
                    watchlistId,
                    null,
                    false,
                    ActiveSession.context,
                ),
            )

            // Kept as the rollback target before the new page is added.
            val previousQuotePages = quotePages.quotePages()
            val pageLimit = QuotesPageTracker.maxPages

            // The limit counts existing pages only: with maxPages 10, nine pages allow the import
            // and ten reject it.
            if (previousQuotePages.size >= pageLimit) {
                callback.onError(
                    getFormattedString(
                        R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                        pageLimit,
                    ),
                )
            } else {
                // The previous pages are restored if the import fails or the watchlist exceeds the row limit.
                val onImported: () -> Unit = {
                    if (quotePage.quotes.size > QuotePage.maxRows) {
                        // The earlier page list goes back to runWithProgress, and the size error
                        // is reported from inside the block passed to it.
                        quotePages.runWithProgress(previousQuotePages) {
                            callback.onError(getString(R.string.WATCHLIST_SIZE_IS_TOO_LARGE))
                        }
                    } else {
                        callback.onResult(Unit)
                    }
                }
                // The server's message is only logged, and the caller gets a generic null error
                // after the earlier pages are put back.
                val onError: (String?) -> Unit = { errorMessage ->
                    quotePages.runWithProgress(previousQuotePages) {
                        logger.error("Failed to import watchlist: $errorMessage")
                        callback.onError(null)
                    }
                }
                // The new page is installed before the snapshot is fetched, so the fetch fills a
                // page that is already in the store.
                quotePages.runWithProgress(previousQuotePages + quotePage) {
                    WatchlistToCcpStorageMgr.fetchWatchlistSnapshot(
                        quotePage,
                        ImportStorageListener(
                            onImported = onImported,
                            onError = onError,
                        ),
                    )
                }
            }
        } else {
            logger.error("User persistent storage or watchlist storage is null.")
            callback.onError(null)
        }
    }

    /**
     * The server delete runs first, and the local entry is removed only in
     * DeleteWatchlistCallback.onDeleted, so a failed delete leaves local storage as it was.
     */
    fun deleteWatchlist(id: String, callback: StringCallback) {
        val settings = UserPersistentStorage.getPersistentSettings() ?: run {
            logger.error("User persistent storage is null.")
            callback.onError(null)
            return
        }

        WatchlistRestApiManager.INSTANCE.deleteWatchlistById(
            id,
            DeleteWatchlistCallback(
                callback = callback,
                settings = settings,
                id = id,
            ),
        )
    }

    /**
     * pageIdOrName is compared only against page ids. Validation stops at the first failure in
     * this order: missing store, unknown page, blank name, name too long, duplicate name.
     */
    fun editWatchlist(
        pageIdOrName: String,
        newPageName: String,
        newQuoteList: List<*>,
        callback: StringCallback,
    ) {
        val quotePages = ActiveSession.getPersistentStore() ?: run {
            logger.error("User persistent storage or watchlist storage is null.")
            callback.onError(null)
            return
        }
        val currentPages = quotePages.quotePages()
        val lp = currentPages.find { it.id == pageIdOrName } ?: run {
            logger.error("Page could not be found locally.")
            callback.onError(null)
            return
        }
        // Surrounding whitespace is dropped first, so "  Tech  " is stored as "Tech", and an input
        // of only spaces counts as empty.
        val trimmedName = newPageName.trim().takeIf(String::isNotBlank)
            ?: return callback.onError(getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY))
        // The length limit applies to the trimmed name.
        if (trimmedName.length > WatchlistToCcpStorageMgr.maxNameSymbols) {
            return callback.onError(getString(R.string.WATCHLIST_NAME_TOO_LONG))
        }

        // The page being edited is excluded, so keeping its current name passes. The match is
        // exact and case-sensitive, so "tech" does not clash with "Tech".
        val duplicateNameExists = quotePages.quotePages().any { it.name == trimmedName && it.id != pageIdOrName }
        if (duplicateNameExists) {
            return callback.onError(getString(R.string.PAGE_NAME_ALREADY_USED))
        }

        // previousQuotes and previousName hold the values that onError writes back.
        val previousQuotes = DirtyTrackingList<Any?>(lp.quotes)
        val previousName = lp.name

        // On success, the watchlist subscription is flagged to re-pick its selection and the
        // simulation flag is set on the UI thread before the caller is told.
        val onUpdated: () -> Unit = {
            BaseUIUtil.runOnUiThread {
                SubscriptionMgr.getWatchlistSubscription()?.setSelectionPending(true)
                ManageWatchlistsSubscription.simulationRunning().set(true)
                callback.onResult(Unit)
            }
        }

        // The page's quotes and name are restored, and the error text only goes to the log.
        val onError: (String?) -> Unit = { errorMessage ->
            logger.error("Failed to update edit watchlist: $errorMessage")

            lp.quotes = previousQuotes
            lp.name = previousName
            callback.onError(null)
        }

        // The page is changed before sending, so sendWatchlistUpdate sees the new name and quotes.
        // Locally they stay visible until a failure puts the old ones back.
        lp.quotes = DirtyTrackingList<Any?>(newQuoteList)
        lp.name = trimmedName

        WatchlistToCcpStorageMgr.sendWatchlistUpdate(
            lp,
            UpdateStorageListener(
                onUpdated = onUpdated,
                onError = onError,
            ),
        )
    }

    /**
     * For edits, only onWatchlistUpdate counts as success. Both no-change events are reported as
     * errors, and scanner updates and scanner errors are ignored.
     */
    private class UpdateStorageListener(
        private val onUpdated: () -> Unit,
        private val onError: (String?) -> Unit,
    ) : WatchlistListener {

        override fun onWatchlistUpdate(action: WatchlistStorageAction?, page: List<LocalWatchlist>?) {
            onUpdated()
        }

        override fun onWatchlistError(action: WatchlistStorageAction?, errorMessage: String?) {
            onError(errorMessage)
        }

        override fun onWatchlistNoChange(action: WatchlistStorageAction?) {
            onError(null)
        }

        override fun onSyncDone() {}
        override fun onScannersUpdate(
            action: ScannerStorageAction?,
            scannerFolders: List<LocalWatchlist>?,
        ) {
        }

        override fun onNoScannerChanges(action: ScannerStorageAction?) {
            onError(null)
        }

        override fun onScannersError(action: ScannerStorageAction?, errorMessage: String?) {
        }

        override fun onTabSelected(libraryTab: LibraryTab?) {}
    }

    /**
     * For imports, a watchlist update, a watchlist no-change or a scanner no-change all count as
     * done. Only onWatchlistError takes the failure path.
     */
    private class ImportStorageListener(
        private val onImported: () -> Unit,
        private val onError: (String?) -> Unit,
    ) : WatchlistListener {
        override fun onScannersUpdate(
            action: ScannerStorageAction?,
            scannerFolders: List<LocalWatchlist>?,
        ) {
        }

        override fun onNoScannerChanges(action: ScannerStorageAction?) {
            onImported()
        }

        override fun onScannersError(action: ScannerStorageAction?, errorMessage: String?) {}
        override fun onWatchlistUpdate(
            action: WatchlistStorageAction?,
            page: List<LocalWatchlist>?,
        ) {
            onImported()
        }

        override fun onWatchlistError(
            action: WatchlistStorageAction?,
            errorMessage: String?,
        ) {
            onError(errorMessage)
        }

        override fun onWatchlistNoChange(action: WatchlistStorageAction?) {
            onImported()
        }

        override fun onSyncDone() {}

        override fun onTabSelected(libraryTab: LibraryTab?) {}
    }

    private class LoadWatchlistsCallback(
        private val callback: StringCallback,
        private val watchlistStore: WatchlistStore,
        private val quotePages: PersistentStoreBase,
    ) : StringCallback {
        override fun onResult(obj: Any?) {
            onWatchlistsLoaded(obj as WatchlistListResponse)
        }

        /**
         * The store is updated before the UI-thread work, so the list returned to the caller
         * already reflects the server response.
         */
        fun onWatchlistsLoaded(response: WatchlistListResponse) {
            watchlistStore.updateFrom(response)
            // The map is used as a set of server ids, so a lookup that returns null means the id
            // is absent.
            val importedWatchlistIds = response.watchlists.associate { it.id to true }
            BaseUIUtil.runOnUiThread {
                val localPages = quotePages.quotePages()
                // Pages with an empty sourceId are not linked to a server watchlist and are never
                // pruned. With local sourceIds "a" and "b" and a server list holding only "a", the
                // page for "b" is picked.
                val missingPages = localPages.filter { page ->
                    !StringUtils.isEmpty(page.sourceId) && importedWatchlistIds[page.sourceId] == null
                }
                if (missingPages.isEmpty()) {
                    callback.onResult(watchlistStore.watchlists)
                } else {
                    // Missing pages go to runWithDefaults, and the caller gets the list only after
                    // that block runs and the watchlist selection is marked pending.
                    quotePages.runWithDefaults(missingPages) {
                        SubscriptionMgr.getWatchlistSubscription()?.setSelectionPending(true)
                        callback.onResult(watchlistStore.watchlists)
                    }
                }
            }
        }

        /**
         * The error detail is dropped, and the caller gets onError(null).
         */
        override fun onError2(error: String?) {
            callback.onError(null)
        }
    }

    private class DeleteWatchlistCallback(
        private val callback: StringCallback,
        private val settings: PersistentSettings,
        private val id: String,
    ) : StringCallback {
        override fun onResult(obj: Any?) {
            onDeleted(obj as DeleteResult)
        }

        /**
         * The matching entry is removed from stored settings only after the server confirms, and
         * the DeleteResult is then passed on unchanged.
         */
        fun onDeleted(result: DeleteResult) {
            settings.manageWatchlistStorage().removeMatching(id)
            callback.onResult(result)
        }

        /**
         * On failure nothing local changes, and the caller gets a generic null error.
         */
        override fun onError2(error: String?) {
            callback.onError(null)
        }
    }
}
