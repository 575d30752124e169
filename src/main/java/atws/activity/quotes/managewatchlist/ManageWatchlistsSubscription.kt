/*
 * Backs a screen that lists watchlists in two editor groups: pages stored on this device, and
 * server watchlists not yet on it. Construction captures the selected page name and starts a load;
 * onLoadSuccess rebuilds the local id map and feeds both groups to editorController, whose
 * listener routes item gestures into delete, hide, import and edit. Four boolean states act as one
 * busy lock that delete, hide, import and edit each check before starting, and completion handlers
 * clear their flag and call reloadIfPending so a deferred reload runs only when nothing is in
 * flight. Background callbacks hand their results to the UI thread before touching state.
 */
package atws.activity.quotes.managewatchlist

import atws.activity.base.BaseFragmentHost
import atws.activity.quotes.edit2.WatchlistEditorFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.LocalWatchlist
import atws.shared.persistent.PersistentStoreBase
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.defaulteditorscreen.DefaultEditorPresenter2
import atws.shared.ui.defaulteditorscreen.DualGroupEditorItem
import atws.shared.ui.defaulteditorscreen.GroupHeaderItem
import atws.shared.ui.defaulteditorscreen.IDefaultEditorItem
import atws.shared.util.BaseUIUtil
import app.fix.AlertMessage
import resources.StringResources
import results.DeleteResult
import session.ActiveSession
import state.StateFactory
import state.ValueState
import app.attrs.SubscriptionMgr
import utils.StringCallback
import watchlist.WatchlistListResponse
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class ManageWatchlistsSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    private val watchlistManager = ManageWatchlistsInteractor()

    /**
     * The listener turns editor gestures into actions: a remove gesture only records a selection,
     * the info gesture opens the editor, and the move query performs the move itself.
     */
    val editorController = DefaultEditorPresenter2(object : DefaultEditorPresenter2.EditorListener {
        override fun canRemove(item: IDefaultEditorItem): Boolean {
            // A selection is recorded only while no operation is in flight and only for dual-group
            // items; true is returned in every case.
            if (!deleting.value &&
                !hiding.value &&
                !importing.value &&
                !loading.value &&
                item.itemType == IDefaultEditorItem.ItemType.DUAL_GROUP_EDITOR_ITEM
            ) {
                // The itemType check above is what lets this cast succeed.
                val dualItem = item as DualGroupEditorItem
                dualEditorSelection.value = ItemNameId(dualItem.label, dualItem.id)
            }
            return true
        }

        override fun onItemInfo(item: IDefaultEditorItem) {
            onEditItem(item.id)
        }

        // Items in the device group are hidden from this device; items in any other group are
        // imported into it.
        override fun isItemMovable(item: IDefaultEditorItem): Boolean {
            if (item.groupId == "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID") {
                hideWatchlist(item.id)
            } else {
                importWatchlist(item.id)
            }
            return true
        }
    })

    /**
     * Busy flags shared by all actions; importWatchlist also marks itself busy through hiding
     * rather than importing.
     */
    private val loading = StateFactory.create(false)
    private val importing = StateFactory.create(false)
    private val deleting = StateFactory.create(false)
    private val hiding = StateFactory.create(false)
    /**
     * Name and id of the item the user asked to remove, exposed through
     * getDualEditorSelectionState and reset by clearDualEditorSelection.
     */
    private val dualEditorSelection = StateFactory.create<ItemNameId?>(null)
    /**
     * Holds both failure texts and the deleted-watchlist notice; the view reads it and calls
     * clearErrorMessage.
     */
    private val errorMessage = StateFactory.create<MessageState?>(null)
    /**
     * Set by onEditItem; while non-null, further edit requests are ignored until clearEditTarget
     * runs.
     */
    private val editTarget = StateFactory.create<EditParamsHolder?>(null)

    /**
     * Server ids of device pages that carry one, used to leave those watchlists out of the second
     * group. Both lateinit maps are assigned only by rebuildLocalWatchlistMap, so readers depend
     * on a successful load having run first.
     */
    private lateinit var localSyncedWatchlistIdSet: HashSet<String>
    /**
     * Keyed by server id, or by a random UUID for pages without one; LinkedHashMap keeps the
     * store's page order, which becomes the device group's order.
     */
    private lateinit var localIdToLocalWatchlistMap: MutableMap<String, LocalWatchlist>
    /**
     * Captured once at construction so saveReorderedTabsIfNeeded can find the selected page by
     * name after the user reorders pages.
     */
    private val selectedPageName: String?
    private var reloadPending = false

    init {
        // Stays null when there is no store; getOrNull also yields null for an out-of-range
        // selected index.
        var pageName: String? = null
        val store = ActiveSession.getPersistentStore()
        if (store != null) {
            val pages = store.quotePages()
            pageName = pages.getOrNull(store.getSelectedIndex())?.getName()
        }
        selectedPageName = pageName
        // Resetting here means only a simulation started after this point triggers a reload on
        // resume.
        simulationRunning.set(false)
        loadWatchlists()
    }

    companion object {
        // Switches that make the next load, delete, hide or import fail
        private var readyFlag = false
        private var skipDeleteOnce = false
        private var skipHideOnce = false
        private var skipImportOnce = false
        private val simulationRunning = AtomicBoolean(false)

        @JvmStatic
        fun simulationRunning(): AtomicBoolean = simulationRunning

        fun isReadyFlagSet() = readyFlag

        fun setSkipHideOnce(value: Boolean) {
            skipHideOnce = value
        }

        fun setSkipImportOnce(value: Boolean) {
            skipImportOnce = value
        }

        fun setReadyFlag(value: Boolean) {
            readyFlag = value
        }

        fun setSkipDeleteOnce(value: Boolean) {
            skipDeleteOnce = value
        }

        /**
         * Posts to the UI thread and flags the watchlist subscription's selection as pending
         * before running the action; used after each store change to the page list.
         */
        private fun runAfterUiAsync(function: () -> Unit) {
            BaseUIUtil.runOnUiThread {
                SubscriptionMgr.getWatchlistSubscription()?.setSelectionPending(true)
                function()
            }
        }
    }

    override fun getSubscriptionName(): String = "ManageWatchlistsSubscription"

    class ItemNameId(val name: String, val itemId: String)

    class MessageState(private val text: String) {
        fun getText(): String = text
    }

    class EditParamsHolder(private val params: WatchlistEditorFragment.Params) {
        fun getParams(): WatchlistEditorFragment.Params = params
    }

    override fun onSubscriptionResumed() {
        // getAndSet reads and clears the flag in one step, so one simulation run causes at most
        // one reload, deferred by reloadPending while an operation is in flight.
        if (simulationRunning.getAndSet(false)) {
            reloadPending = true
            reloadIfPending()
        }
    }

    override fun onSubscriptionPaused() {}

    override fun onViewDetached(host: BaseFragmentHost?) {
        super.onViewDetached(host)
        // Keeps which groups were expanded so the layout survives the view being recreated.
        editorController.saveGroupsExpandedState()
    }

    fun getLoadingState(): ValueState<Boolean> = loading
    fun getImportingState(): ValueState<Boolean> = importing
    fun getDeletingState(): ValueState<Boolean> = deleting
    fun getHidingState(): ValueState<Boolean> = hiding
    fun getDualEditorSelectionState(): ValueState<ItemNameId?> = dualEditorSelection
    fun getErrorMessageState(): ValueState<MessageState?> = errorMessage
    fun getEditTargetState(): ValueState<EditParamsHolder?> = editTarget

    fun clearDualEditorSelection() {
        dualEditorSelection.value = null
    }

    fun clearErrorMessage() {
        errorMessage.value = null
    }

    fun clearEditTarget() {
        editTarget.value = null
    }

    /**
     * A second call while a load runs is dropped rather than queued; importing is cleared before
     * the request goes out.
     */
    fun loadWatchlists() {
        if (loading.value) {
            return
        }
        loading.value = true
        importing.value = false
        watchlistManager.loadWatchlists(object : StringCallback {
            override fun onResult(obj: Any?) {
                @Suppress("UNCHECKED_CAST")
                val result = obj as List<WatchlistListResponse.Watchlist>
                BaseUIUtil.runOnUiThread {
                    // The switch turns one successful load into a failure and is cleared at once,
                    // so only the next load is affected.
                    if (isReadyFlagSet()) {
                        setReadyFlag(false)
                        onError2("simulation")
                        return@runOnUiThread
                    }
                    onLoadSuccess(result)
                }
            }

            override fun onError2(message: String?) {
                BaseUIUtil.runOnUiThread {
                    onLoadFailed()
                }
            }
        })
    }

    /**
     * Builds a fresh set and map and swaps both in at the end. Example: pages A (id w1) and B (no
     * id) give set {w1} and map {w1→A, uuid→B}; B's key changes on every rebuild, and a repeated
     * id keeps only the later page.
     */
    private fun rebuildLocalWatchlistMap() {
        val syncedIdSet = HashSet<String>()
        val localMap = LinkedHashMap<String, LocalWatchlist>()
        val store = ActiveSession.getPersistentStore()
        val watchlists = store?.quotePages() ?: emptyList()
        for (watchlist in watchlists) {
            val watchlistId = watchlist.getWatchlistId()
            if (watchlistId != null) {
                syncedIdSet.add(watchlistId)
            }
            val key = watchlistId ?: UUID.randomUUID().toString()
            localMap[key] = watchlist
        }
        this.localSyncedWatchlistIdSet = syncedIdSet
        this.localIdToLocalWatchlistMap = localMap
    }

    /**
     * The argument is a map key; server-only items have no local entry, so they get null and show
     * no instrument count.
     */
    private fun getInstrumentCountText(name: String): String? {
        val watchlist = localIdToLocalWatchlistMap[name] ?: return null
        return StringResources.getString(R.string.X_INSTRUMENTS, watchlist.getInstruments().size)
    }

    /**
     * True only for the device group id, and passed as the item's clickable flag, so device items
     * are clickable and server-only items are not.
     */
    private fun isVisibleOnThisDevice(key: String): Boolean = key == "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID"

    /**
     * The flag is set before the failure switch and store check so every exit goes through
     * onDeleteFailed, which clears it.
     */
    fun deleteWatchlist(itemId: String) {
        if (deleting.value || hiding.value || importing.value || loading.value) {
            return
        }
        deleting.value = true
        if (skipDeleteOnce) {
            skipDeleteOnce = false
            onDeleteFailed()
            return
        }
        val store = ActiveSession.getPersistentStore()
        if (store == null) {
            onDeleteFailed()
            return
        }
        val watchlist = localIdToLocalWatchlistMap[itemId]
        // A page with no server id exists only on this device, so it is removed from the store
        // alone with no server call.
        if (watchlist != null && watchlist.getWatchlistId() == null) {
            store.removeQuotePages(listOf(watchlist)) {
                runAfterUiAsync {
                    onRemoveWatchlist(itemId)
                }
            }
            return
        }
        // Items in the second group have no local page, and their key is already the server id.
        val watchlistId = watchlist?.getWatchlistId() ?: itemId
        watchlistManager.deleteWatchlist(watchlistId, object : StringCallback {
            override fun onResult(result: Any?) {
                BaseUIUtil.runOnUiThread {
                    onDeleteSuccess(store, watchlist, itemId)
                }
            }

            override fun onError2(message: String?) {
                BaseUIUtil.runOnUiThread {
                    onDeleteFailed()
                }
            }
        })
    }

    /**
     * Without settings the method returns before setting hiding, so nothing is reported.
     */
    private fun hideWatchlist(key: String) {
        val settings = UserPersistentStorage.getPersistentSettings() ?: return
        if (hiding.value || loading.value || importing.value || deleting.value) {
            return
        }
        hiding.value = true
        if (skipHideOnce) {
            skipHideOnce = false
            onHideFailed()
            return
        }
        // Hiding needs a local page with a server id that also appears in the stored watchlist
        // list; any gap is reported as a hide failure.
        val local = localIdToLocalWatchlistMap[key]
        val store = ActiveSession.getPersistentStore()
        if (store == null || local == null) {
            onHideFailed()
            return
        }
        val id = local.getWatchlistId()
        if (id == null) {
            onHideFailed()
            return
        }
        val watchlists = settings.manageWatchlistStorage().watchlists
        if (watchlists.none { it.id == id }) {
            onHideFailed()
            return
        }
        // Order matters: cloud storage first, then the local store, and only after both succeed
        // are the maps and editor updated.
        WatchlistToCcpStorageMgr.removeWatchlists(listOf(local), object : StringCallback {
            override fun onError2(message: String?) {
                BaseUIUtil.runOnUiThread { onHideFailed() }
            }

            override fun onResult(result: Any?) {
                BaseUIUtil.runOnUiThread {
                    store.removeQuotePages(listOf(local)) {
                        runAfterUiAsync {
                            settings.manageWatchlistStorage().moveToFront(id)
                            // Dropping the page from both map and synced set makes the item count
                            // as server-only, matching the group it is moved into.
                            localIdToLocalWatchlistMap.remove(key)?.getWatchlistId()?.let { localSyncedWatchlistIdSet.remove(it) }
                            hiding.value = false
                            editorController.moveItemToGroup(key, "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID", false)
                            reloadIfPending()
                        }
                    }
                }
            }
        })
    }

    /**
     * Reuses the hiding flag as its busy marker, so onImportFailed and the success path both clear
     * hiding.
     */
    private fun importWatchlist(key: String) {
        if (hiding.value || loading.value || importing.value || deleting.value) {
            return
        }
        hiding.value = true
        if (skipImportOnce) {
            skipImportOnce = false
            onImportFailed(null)
            return
        }
        watchlistManager.importWatchlist(key, object : StringCallback {
            override fun onResult(result: Any?) {
                runAfterUiAsync {
                    // The key is the server id; the imported page is looked up and stored under
                    // that same key, matching how rebuildLocalWatchlistMap keys synced pages.
                    localIdToLocalWatchlistMap[key] = WatchlistToCcpStorageMgr.findWatchlistsByName(key)[0]
                    localSyncedWatchlistIdSet.add(key)
                    hiding.value = false
                    editorController.moveItemToGroup(key, "MANAGE_WL_MY_WATCHLISTS_GROUP_ID", false)
                    reloadIfPending()
                }
            }

            override fun onError2(message: String?) {
                BaseUIUtil.runOnUiThread { onImportFailed(message) }
            }
        })
    }

    /**
     * While a delete or hide runs this returns without calling continueBackNavigation, so back
     * navigation waits; every other exit continues it.
     */
    fun saveReorderedTabsIfNeeded(continueBackNavigation: () -> Unit) {
        if (deleting.value || hiding.value) {
            return
        }
        if (loading.value || importing.value) {
            continueBackNavigation()
            return
        }
        val store = ActiveSession.getPersistentStore()
        if (store == null) {
            continueBackNavigation()
            return
        }
        val visibleItems = editorController.getGroupItems("MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID")
        val existingPages = store.quotePages()
        if (visibleItems.isEmpty()) {
            continueBackNavigation()
            return
        }
        // Editor ids map one to one onto stored pages only when the counts match; otherwise
        // nothing is written.
        if (visibleItems.size != existingPages.size) {
            log.e(".saveReorderedTabsIfNeeded: count of saved tabs does not match count of tabs in editor")
            continueBackNavigation()
            return
        }
        if (selectedPageName == null) {
            log.e(".saveReorderedTabsIfNeeded: Selected page could not be queried at the opening of the screen. Setting first page as selected.")
        }
        // Example: store [A,B,C], editor [B,A,C], selected A gives selectedIndex 1 and a change at
        // index 0, so pages are replaced with [B,A,C]. requireNotNull throws if an editor id has
        // no local page.
        val reordered = ArrayList<LocalWatchlist>(visibleItems.size)
        var selectedIndex = 0
        var pageOrderChanged = false
        for (i in visibleItems.indices) {
            val item = visibleItems[i]
            val page = requireNotNull(localIdToLocalWatchlistMap[item.id])
            if (selectedPageName != null && page.getName() == selectedPageName) {
                selectedIndex = i
            }
            // Pages are compared by name, so swapping two pages with equal names does not count as
            // a change.
            if (!pageOrderChanged && existingPages[i].getName() != page.getName()) {
                pageOrderChanged = true
            }
            reordered.add(page)
        }
        // The selected index is written even when the order is unchanged, and falls back to 0 when
        // no page name matches.
        store.setSelectedIndex(selectedIndex)
        if (!pageOrderChanged) {
            continueBackNavigation()
            return
        }
        store.replaceQuotePages(reordered) {
            runAfterUiAsync(continueBackNavigation)
        }
    }

    private fun onLoadSuccess(watchlists: List<WatchlistListResponse.Watchlist>) {
        rebuildLocalWatchlistMap()
        loading.value = false
        // Every local page goes into the device group, including pages without a server id.
        val visibleItems = localIdToLocalWatchlistMap.map { (key, page) ->
            DualGroupEditorItem(
                key,
                "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID",
                page.getName(),
                getInstrumentCountText(key),
                page.getWatchlistId() == null,
                isVisibleOnThisDevice("MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID")
            )
        }
        val visibleHeader = GroupHeaderItem(
            "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID",
            "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID",
            StringResources.getString(R.string.VISIBLE_ON_THIS_DEVICE)
        )
        // The MoveTarget lambda builds the copy shown when an item moves between groups,
        // refreshing its instrument count from the local map.
        val visibleGroup = DefaultEditorPresenter2.EditorGroup(
            "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID",
            visibleItems,
            visibleHeader,
            true,
            true,
            DefaultEditorPresenter2.EditorGroup.MoveTarget(
                "MANAGE_WL_MY_WATCHLISTS_GROUP_ID",
                R.drawable.ic_checkmark_circle_filled_cropped
            ) { item ->
                (item as DualGroupEditorItem).copy(
                    secondaryLabel = getInstrumentCountText(item.id),
                    isClickable = isVisibleOnThisDevice("MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID")
                )
            }
        )
        // Example: server list [w1,w2] with w1 already on the device leaves only w2 in this group.
        val myItems = watchlists.mapNotNull { watchlist ->
            if (localSyncedWatchlistIdSet.contains(watchlist.id)) {
                null
            } else {
                DualGroupEditorItem(
                    watchlist.id,
                    "MANAGE_WL_MY_WATCHLISTS_GROUP_ID",
                    watchlist.name,
                    null,
                    false,
                    isVisibleOnThisDevice("MANAGE_WL_MY_WATCHLISTS_GROUP_ID")
                )
            }
        }
        val myHeader = GroupHeaderItem(
            "MANAGE_WL_MY_WATCHLISTS_GROUP_ID",
            "MANAGE_WL_MY_WATCHLISTS_GROUP_ID",
            StringResources.getString(R.string.MY_WATCHLISTS)
        )
        editorController.setEditorGroups(
            listOf(
                visibleGroup,
                DefaultEditorPresenter2.EditorGroup(
                    "MANAGE_WL_MY_WATCHLISTS_GROUP_ID",
                    myItems,
                    myHeader,
                    true,
                    false,
                    DefaultEditorPresenter2.EditorGroup.MoveTarget(
                        "MANAGE_WL_VISIBLE_ON_THIS_DEVICE_GROUP_ID",
                        R.drawable.ic_select_add_cropped
                    ) { item ->
                        (item as DualGroupEditorItem).copy(
                            secondaryLabel = getInstrumentCountText(item.id),
                            isClickable = isVisibleOnThisDevice("MANAGE_WL_MY_WATCHLISTS_GROUP_ID")
                        )
                    }
                )
            )
        )
        // A reload requested while this load ran can start now that loading is false.
        reloadIfPending()
    }

    private fun onLoadFailed() {
        loading.value = false
        importing.value = true
        reloadIfPending()
    }

    /**
     * Shared end of both delete paths. If the item is not in the editor the method returns before
     * the notice and the reload check.
     */
    private fun onRemoveWatchlist(key: String) {
        deleting.value = false
        localIdToLocalWatchlistMap.remove(key)?.getWatchlistId()?.let { localSyncedWatchlistIdSet.remove(it) }
        val item = editorController.findItem(key) ?: return
        editorController.removeItem(key, item.groupId, null, false, false)
        // The deleted name is reported through errorMessage; a non-dual item gives an empty name.
        val name = (item as? DualGroupEditorItem)?.label.orEmpty()
        errorMessage.value = MessageState(
            StringResources.getString(R.string.WATCHLIST_WITH_NAME_DELETED, name)
        )
        reloadIfPending()
    }

    /**
     * Server-only items have no local page, so only pages found locally are removed from the
     * store.
     */
    private fun onDeleteSuccess(
        store: PersistentStoreBase,
        watchlist: LocalWatchlist?,
        key: String,
    ) {
        if (watchlist != null) {
            store.removeQuotePages(listOf(watchlist)) {
                runAfterUiAsync { onRemoveWatchlist(key) }
            }
        } else {
            onRemoveWatchlist(key)
        }
    }

    private fun onDeleteFailed() {
        deleting.value = false
        errorMessage.value = MessageState(
            StringResources.getString(R.string.FAILED_TO_DELETE_WATCHLIST)
        )
        reloadIfPending()
    }

    private fun onHideFailed() {
        hiding.value = false
        errorMessage.value = MessageState(
            StringResources.getString(R.string.FAILED_TO_HIDE_WATCHLIST)
        )
        reloadIfPending()
    }

    /**
     * A message from the server takes precedence over the generic text.
     */
    private fun onImportFailed(message: String?) {
        hiding.value = false
        errorMessage.value = MessageState(
            message ?: StringResources.getString(R.string.FAILED_TO_IMPORT_WATCHLIST)
        )
        reloadIfPending()
    }

    /**
     * reloadPending is cleared before loadWatchlists so the reload runs once; it starts only when
     * all four flags are clear.
     */
    private fun reloadIfPending() {
        if (reloadPending && !deleting.value && !hiding.value && !importing.value && !loading.value) {
            reloadPending = false
            loadWatchlists()
        }
    }

    /**
     * Only one edit target at a time, and only local pages can be edited; server-only keys are
     * absent from the map, so those requests do nothing.
     */
    private fun onEditItem(key: String) {
        if (hiding.value || loading.value || importing.value || deleting.value || editTarget.value != null) {
            return
        }
        val watchlist = localIdToLocalWatchlistMap[key]
        val name = watchlist?.getName()
        if (watchlist == null || name == null) {
            return
        }
        editTarget.value = EditParamsHolder(WatchlistEditorFragment.Params(name))
    }

}
