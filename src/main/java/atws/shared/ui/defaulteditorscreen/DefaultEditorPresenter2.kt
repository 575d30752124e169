package atws.shared.ui.defaulteditorscreen

import atws.shared.logos.CompanyLogoRequester
import atws.shared.persistent.UserPersistentStorage
import utils.moveElement

/**
 * Keeps each group's items and a flat list of visible rows, and keeps the two in step as items
 * change.
 */
class DefaultEditorPresenter2(private val listener: EditorListener = NoOpEditorListener()) : DefaultEditorPresenter, DefaultEditorAdapter.Listener, CompanyLogoRequester.LogoListener {

    private var lastRemoved: LastRemovedInfo? = null
    private var view: DefaultEditorView? = null
    private var groups: Map<String, EditorGroup> = emptyMap()
    private var rows: MutableList<IDefaultEditorItem> = mutableListOf()
    private val pendingEvents = PendingEvents()

    private val logos = CompanyLogoRequester(this)

    override val currentList: MutableList<IDefaultEditorItem>
        get() = rows

    // The rows under the name the editor subscriptions call.
    @JvmName("currentRows")
    fun getCurrentList(): MutableList<IDefaultEditorItem> = rows

    override val logoRequester: CompanyLogoRequester
        get() = logos

    // Returns the list of items for a group in the correct order
    fun getGroupItems(groupId: String): List<IDefaultEditorItem> =
        groups[groupId]!!.items

    // Finds an item by ID across all groups
    fun findItem(itemId: String): IDefaultEditorItem? =
        groups.values.firstNotNullOfOrNull { group ->
            group.indexOfItem(itemId)?.let { idx -> group.items[idx] }
        }

    // Initialize groups and rebuild the flat list
    fun setEditorGroups(editorGroups: List<EditorGroup>) {
        val updatedGroups = mutableMapOf<String, EditorGroup>()
        // A repeated groupId replaces the earlier group but keeps the earlier slot in the order.
        editorGroups.forEach { group ->
            updatedGroups[group.groupId] = group
        }
        groups = updatedGroups
        rebuildCurrentList()
        // The list is rebuilt first, so the view reads the new rows.
        view?.notifyDataSetChanged()
    }

    fun replaceItem(groupId: String, itemId: String, mapper: (IDefaultEditorItem) -> IDefaultEditorItem) {
        val group = requireNotNull(groups[groupId])
        // The item has no row when its group is collapsed. Then only the group item is updated,
        // and the row appears when the group is expanded.
        if (group.indexOfItem(itemId) == null) return
        val newItem = group.mapItem(itemId, mapper)
        val flatIndex = currentList.indexOfFirst { it.id == itemId }
        if (flatIndex == -1) return
        currentList[flatIndex] = newItem
        view?.showTitle(flatIndex)
    }

    // Checks if the item can be dragged (item and its group must allow modification)
    override fun isDraggable(position: Int): Boolean {
        val item = currentList[position]
        return item.itemType.isEditable() && groups[item.groupId]!!.isEditable
    }

    // Checks if the item can be moved (item and its group must allow moving)
    fun isItemMovable(position: Int): Boolean {
        val item = currentList[position]
        return item.itemType.isEditable() && groups[item.groupId]!!.isMovable
    }

    override fun isRemovable(position: Int): Boolean { return isItemMovable(position) }
    override fun canSwipeStart(position: Int): Boolean { return isItemMovable(position) }
    override fun canSwipeEnd(position: Int): Boolean { return isItemMovable(position) }

    // Returns whether the group of the item at the given position is expanded
    override fun isGroupExpanded(position: Int): Boolean =
        groups[currentList[position].groupId]!!.isExpanded

    // Returns whether the item at the given position is the last one in its group
    override fun isDividerHidden(position: Int): Boolean {
        val item = currentList[position]
        return groups[item.groupId]!!.isLastItem(item.id)
    }

    // Passes the item at the given position to the listener
    override fun onRowClicked(position: Int) {
        listener.onItemInfo(currentList[position])
    }

    /**
     * The cast runs only after the type check passes.
     */
    private fun isSelectableWithLogo(item: IDefaultEditorItem): Boolean =
        item.itemType == IDefaultEditorItem.ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO && (item as SelectableContractEditorItemWithLogo).isSelected

    // Removes all items with an added logo from a group and updates UI and listeners
    fun removeLogoItemsFromGroup(groupId: String) {
        val group = requireNotNull(groups[groupId])
        if (group.removeItemsIf { item -> isSelectableWithLogo(item) }) {
            rebuildCurrentList()
            view?.notifyDataSetChanged()
            listener.onChangedAll()
        }
    }

    // Sets logo selection for all items in a group and updates UI and listeners
    fun setGroupLogoSelected(groupId: String, selected: Boolean) {
        val group = requireNotNull(groups[groupId])
        group.mapAllItems { item ->
            if (item.itemType == IDefaultEditorItem.ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO) {
                (item as SelectableContractEditorItemWithLogo).copy(isSelected = selected)
            } else item
        }
        rebuildCurrentList()
        view?.notifyDataSetChanged()
        listener.onRefresh()
    }

    // Handles the selection toggle of a contract item, updates UI and notifies listeners
    override fun onItemClicked(position: Int) {
        val item = currentList[position] as SelectableContractEditorItemWithLogo
        val group = requireNotNull(groups[item.groupId])
        // Old state. The error event fires only when the logo is being turned on.
        val selected = item.isSelected
        val newItem = group.mapItem(item.id) {
            item.copy(isSelected = !selected)
        }
        // The group now holds a new copy, so the flat list must be pointed at the same instance.
        currentList[position] = newItem
        view?.showTitle(position)
        if (!selected) {
            pendingEvents.enqueue {
                it.showError(position)
            }
        }
        listener.onRefresh()
    }

    // Handles expand/collapse of a group header, updates UI and notifies listeners
    override fun toggleGroup(position: Int) {
        val item = currentList[position]
        val group = groups[item.groupId]!!
        val wasExpanded = group.isExpanded
        group.isExpanded = !group.isExpanded
        // Found in the list as it was before the rebuild. Groups before this one do not change, so
        // the header keeps its index.
        val headerIndex = currentList.indexOfFirst { it.groupId == group.groupId && it.itemType == IDefaultEditorItem.ItemType.GROUP_HEADER_ITEM }.takeIf { it != -1 } ?: error("Clicked header must be present")
        val groupItems = group.items
        // An empty group shows only its header whether expanded or not, so no rebuild or view
        // update is needed.
        if (groupItems.isEmpty()) return
        rebuildCurrentList()
        val showFrom = headerIndex + 1
        if (wasExpanded) {
            // The group was expanded, so its item rows below the header are the ones collapsing.
            view?.showProgress(showFrom, groupItems.size)
        } else {
            view?.showRange(showFrom, groupItems.size)
            // With one item only showFrom exists; otherwise the second row gets the description.
            if (groupItems.size == 1) {
                pendingEvents.enqueue {
                    it.showQuantity(showFrom)
                }
            } else {
                pendingEvents.enqueue {
                    it.showDescription(showFrom + 1)
                }
            }
        }
    }

    // Handles the remove icon, removes item and notifies listeners
    override fun removeItem(position: Int) {
        val item = currentList[position]
        removeItem(item.id, item.groupId, position, checkCanRemove = true, showDescription = true)
    }

    // Handles swipe start/end, delegates to removeItem
    override fun onSwipeStart(position: Int) = removeItem(position)
    override fun onSwipeEnd(position: Int) = removeItem(position)
    // Handles long tap, delegates to removeItem
    fun onItemLongTap(position: Int) = removeItem(position)

    // Moves an item within its group, updates group order and UI
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Out-of-range positions are refused instead of throwing.
        if (fromPosition < 0 || fromPosition >= currentList.size || toPosition < 0 || toPosition >= currentList.size) return false
        val fromItem = currentList[fromPosition]
        val toItem = currentList[toPosition]
        if (!fromItem.itemType.isEditable() || !toItem.itemType.isEditable()) return false
        // Moves across groups are refused; only order within a group is changed.
        if (fromItem.groupId != toItem.groupId) return false
        val group = groups[fromItem.groupId]!!
        // The group swaps the two entries while the flat list moves one. The two orders match when
        // the positions are neighbours.
        if (!group.swapItems(fromItem.id, toItem.id)) return false
        currentList.moveElement(fromPosition, toPosition)
        view?.showHighlight(fromPosition, toPosition)
        return true
    }

    // Handles items changed event, updates UI
    override fun onItemsChanged(itemIds: List<String>) {
        currentList.forEachIndexed { index, item ->
            if (item.id in itemIds) view?.showTitle(index)
        }
    }

    // Attaches the view and flushes any pending events
    override fun attachView(view: DefaultEditorView) {
        this.view = view
        pendingEvents.flush(view)
    }

    // Clears the view reference
    override fun refresh() {
        // Detaches the view, so later one-shot events queue until attachView.
        view = null
    }

    // Invoked when swipe/idle status changes
    override fun onIdleChanged(idleNow: Boolean) {
        super<DefaultEditorPresenter>.onIdleChanged(idleNow)
    }

    // Called when an item's logo is clicked: moves it to the other group
    override fun onLogoClicked(position: Int) {
        val item = currentList[position]
        moveItemToGroup(item.id, item.groupId, checkCanMove = true)
    }

    // Restores the last removed item if any
    override fun loadData() {
        // If the group no longer exists, the return leaves loadData before the also block, so
        // lastRemoved stays set.
        lastRemoved?.let { info ->
            val group = groups[info.item.groupId] ?: return
            group.insertItem(info.item, info.positionInGroup)
            rebuildCurrentList()
            val position = currentList.indexOfFirst { it.id == info.item.id }
            if (position != -1) {
                view?.showPrice(position)
                pendingEvents.enqueue {
                    it.showQuantity(position)
                }
            }
            listener.onChangedAll()
        }.also { lastRemoved = null }
    }

    data class LastRemovedInfo(val positionInGroup: Int, val item: IDefaultEditorItem)

    // Removes an item from a group and updates UI and listeners
    fun removeItem(itemId: String, groupId: String, position: Int?, checkCanRemove: Boolean, showDescription: Boolean) {
        val group = groups[groupId]!!
        group.indexOfItem(itemId)?.let { posIdx ->
            val item = group.items[posIdx]
            // A true result from canRemove blocks the removal.
            if (checkCanRemove && listener.canRemove(item)) return
            if (!group.removeItem(item.id)) return
            // A caller-given position is used as is. Otherwise the row is looked up only when the
            // group is expanded, because a collapsed group has no item rows.
            val idxToRemove = position ?: if (group.isExpanded) {
                currentList.indexOfFirst { it.id == itemId }
            } else -1
            if (idxToRemove != -1) {
                currentList.removeAt(idxToRemove)
                view?.showWarning(idxToRemove)
            }
            if (showDescription) {
                // Keeps the in-group index so loadData can put the item back at the same place.
                lastRemoved = LastRemovedInfo(posIdx, item)
                pendingEvents.enqueue { it.showMessage(item.subtitle.orEmpty()) }
            }
            listener.onChangedAll()
        }
    }

    // Returns the drawable of a group's move target (its position field holds the drawable id)
    override fun getDrawableResId(groupId: String): Int = groups[groupId]!!.moveTarget!!.position

    /**
     * Move the given item from its current group to the target group defined in
     * the group's [MoveTarget]. The method updates both the internal group lists
     * and the visible portion of the editor UI.
     */
    fun moveItemToGroup(itemId: String, groupId: String, checkCanMove: Boolean) {
        val sourceGroup = groups[groupId]!!
        val sourceIdx = sourceGroup.indexOfItem(itemId) ?: return
        val item = sourceGroup.items[sourceIdx]
        // A true result from the listener blocks the move.
        if (checkCanMove && listener.isItemMovable(item)) return

        val moveInfo = sourceGroup.moveTarget!!
        val targetGroup = requireNotNull(groups[moveInfo.targetGroupId])

        // Locate headers of both groups to know where to insert UI rows
        val snapshot = currentList
        var sourceHeaderIndex = -1
        var targetHeaderIndex = -1
        var i = 0
        while (i < snapshot.size) {
            val it = snapshot[i]
            if (it.itemType == IDefaultEditorItem.ItemType.GROUP_HEADER_ITEM) {
                if (it.groupId == sourceGroup.groupId) sourceHeaderIndex = i
                if (it.groupId == targetGroup.groupId) targetHeaderIndex = i
                if (sourceHeaderIndex != -1 && targetHeaderIndex != -1) break
            }
            i++
        }
        check(sourceHeaderIndex != -1 && targetHeaderIndex != -1) {
            "Headers must be present for the groups"
        }

        // Index where the removed item should be placed inside the target list
        val insertAfterHeaderInTarget = if (sourceHeaderIndex > targetHeaderIndex) targetGroup.items.size else 0

        // Create the new item instance for the target group
        val movedItem = (item as DualGroupEditorItem).copy(
            groupId = targetGroup.groupId
        ).run {
            // The mapper comes from the target group's own MoveTarget, so the target must also
            // have one.
            targetGroup.moveTarget!!.mapper?.invoke(this) ?: this
        }

        // Remove item from current list if the source group is expanded
        val removeRenderIndex = if (sourceGroup.isExpanded) {
            // Read the row index before removeItem below, because removal reindexes the group.
            // Example: header at 4, item at group index 2, so row 7.
            sourceHeaderIndex + 1 + sourceGroup.indexOfItem(itemId)!!
        } else -1
        sourceGroup.removeItem(item.id)
        if (removeRenderIndex != -1) {
            currentList.removeAt(removeRenderIndex)
            view?.showWarning(removeRenderIndex)
        }

        // Compute insertion index in the final (flat) list
        val insertListIdx = when {
            !targetGroup.isExpanded -> -1
            // The source rows lie after the target, so the removal did not shift it. Insert after
            // the last target row. Example: header at 2 with 3 items gives 6.
            sourceHeaderIndex > targetHeaderIndex -> targetHeaderIndex + 1 + targetGroup.items.size
            // The removed row lay above the target header, which moved up by one. Its old index is
            // now the first row after the header. Example: source row 1 removed, target header 4
            // becomes 3, insert at 4.
            removeRenderIndex != -1 -> targetHeaderIndex
            else -> targetHeaderIndex + 1
        }

        // Must come after insertListIdx is computed, since that case reads targetGroup.items.size
        // before the insert.
        targetGroup.insertItem(movedItem, insertAfterHeaderInTarget)
        if (insertListIdx != -1) {
            currentList.add(insertListIdx, movedItem)
            view?.showPrice(insertListIdx)
        }
    }

    // Stores the expanded state of every group
    fun saveGroupsExpandedState() {
        // Nothing is stored when no storage instance exists.
        UserPersistentStorage.instance()?.let { settings ->
            groups.values.forEach { group -> settings.setEditorGroupExpanded(group.groupId, group.isExpanded) }
        }
    }

    // Builds the flat list by collecting visible items from all groups
    fun rebuildCurrentList() {
        val flat = mutableListOf<IDefaultEditorItem>()
        // mutableMapOf keeps insertion order, so rows follow the order of the groups given to
        // setEditorGroups.
        groups.values.forEach { group -> flat.addAll(group.getVisibleItems()) }
        rows = flat
    }

    // Handles pending events queue - to prevent the calls to View when it's not attached yet.
    inner class PendingEvents {
        private val queue = mutableListOf<(DefaultEditorView) -> Unit>()
        fun enqueue(oneShotEvent: (DefaultEditorView) -> Unit) {
            // Runs at once while a view is attached; the event is queued only when there is none.
            val currentView = view
            if (currentView != null) {
                oneShotEvent(currentView)
            } else {
                queue += oneShotEvent
            }
        }
        /**
         * Runs queued events in the order they were added, then empties the queue so none run
         * twice.
         */
        fun flush(view: DefaultEditorView) {
            queue.forEach { clickAction -> clickAction(view) }
            queue.clear()
        }
    }

    /**
     * Represents a group of editor items, managing its own list, logic, and behavior.
     */
    class EditorGroup(
        val groupId: String,
        initialItems: List<IDefaultEditorItem>,
        val header: GroupHeaderItem?,
        val isMovable: Boolean,
        val isEditable: Boolean,
        val moveTarget: MoveTarget?
    ) {

        class MoveTarget(
            val targetGroupId: String,
            val position: Int,
            val mapper: ((IDefaultEditorItem) -> IDefaultEditorItem)?
        )

        val items: MutableList<IDefaultEditorItem> = initialItems.toMutableList()
        private val indexById: MutableMap<String, Int> = mutableMapOf()
        /**
         * Defaults to expanded only when there is no storage instance.
         */
        var isExpanded: Boolean = UserPersistentStorage.instance()?.isEditorGroupExpanded(groupId) ?: true

        init {
            reindexItems()
        }

        // Returns visible items for the group, including header if expanded
        fun getVisibleItems(): List<IDefaultEditorItem> =
            mutableListOf<IDefaultEditorItem>().apply {
                // The header row is shown even when collapsed. A group without a header gives
                // toggleGroup and moveItemToGroup no row to find, and they fail.
                header?.let { add(it) }
                if (isExpanded) addAll(items)
            }

        // Adds an item to the group and updates the index
        fun insertItem(item: IDefaultEditorItem, index: Int) {
            // Out-of-range indexes are clamped. Example: index 7 with 3 items appends at 3, and -1
            // inserts at 0.
            val insertionIndex = index.coerceIn(0, items.size)
            indexById[item.id] = insertionIndex
            items.add(insertionIndex, item)
            // Every item after the insertion point shifts, so the whole map is rebuilt.
            reindexItems()
        }

        // Returns the index of the item in the group, or null if it is not there
        fun indexOfItem(itemId: String): Int? = indexById[itemId]

        // Returns true if the item is the last in the group
        fun isLastItem(itemId: String): Boolean = indexById[itemId]?.let { it == items.size - 1 } ?: false

        // Swaps two items in the group and updates their indices
        fun swapItems(fromId: String, toId: String): Boolean {
            val from = indexById[fromId] ?: return false
            val to = indexById[toId] ?: return false
            val tmp = items[from]
            items[from] = items[to]
            items[to] = tmp
            // Only two entries change, so the map is patched instead of rebuilt.
            indexById[fromId] = to
            indexById[toId] = from
            return true
        }

        // Rebuilds the index map for all items in the group
        fun reindexItems() {
            indexById.clear()
            items.forEachIndexed { idx, itm -> indexById[itm.id] = idx }
        }

        // Removes an item by ID and reindexes, returns true if removed
        fun removeItem(itemId: String): Boolean = indexById.remove(itemId)?.also { pos ->
            items.removeAt(pos)
            reindexItems()
        } != null

        // Removes all items matching the predicate and reindexes, returns true if any removed
        fun removeItemsIf(predicate: (IDefaultEditorItem) -> Boolean): Boolean =
            items.removeIf { item -> predicate(item) }.also { removed ->
                if (removed) reindexItems()
            }

        // Maps an item in place by ID using the provided mapper and returns the new item
        fun mapItem(itemId: String, mapper: (IDefaultEditorItem) -> IDefaultEditorItem): IDefaultEditorItem {
            // Throws when the id is not in the group.
            val idx = requireNotNull(indexById[itemId])
            val newItem = mapper(items[idx])
            items[idx] = newItem
            return newItem
        }

        // Maps all items in the group in place using the provided mapper
        fun mapAllItems(mapper: (IDefaultEditorItem) -> IDefaultEditorItem) {
            // The index map is not rebuilt, so the mapper must keep each item's id. mapItem has
            // the same rule.
            items.indices.forEach { idx -> items[idx] = mapper(items[idx]) }
        }
    }

    /**
     * Every method has a default, so listeners override only what they need.
     */
    interface EditorListener {

        /**
         * Invoked when items were added to or removed from the groups
         */
        fun onChangedAll() {}

        /**
         * Invoked when the logo selection of items has changed
         */
        fun onRefresh() {}

        /**
         * Returns true if the item must not be moved to the other group.
         */
        fun isItemMovable(item: IDefaultEditorItem): Boolean = false

        fun onItemInfo(item: IDefaultEditorItem) {}

        /**
         * Checks if removal of the given item must be prevented.
         * @param item checked item
         * @return true if the item must not be removed
         */
        fun canRemove(item: IDefaultEditorItem): Boolean = false
    }

    class NoOpEditorListener : EditorListener
}
