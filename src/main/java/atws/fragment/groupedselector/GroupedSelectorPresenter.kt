/*
 * Keeps the state of a grouped selection list and publishes it through two state flows: the flat
 * row list for the adapter and the total count of selected items. The groups from Params are
 * stored by reference, so every click changes them in place by swapping in updated copies of their
 * header and item list. After each change the presenter recomputes the count and rebuilds the
 * rows. When allowOnlySingleSelectionFromGroup is set, activeGroupId records the group changed
 * last, and that group is cleared before the next change.
 */
package atws.fragment.groupedselector

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow

class GroupedSelectorPresenter(
    val params: Params
) : GroupedSelectorAdapter.Listener {

    /**
     * Insertion-ordered, so rows follow initialList; a repeated id replaces the earlier group but
     * keeps its first position.
     */
    private val groupsById = mutableMapOf<String, SelectableGroup>() // keyed by group id

    /**
     * The group changed by the latest selection click, or the last initial group that has a
     * selection; null after clearAllSelections.
     */
    private var activeGroupId: String? = null

    val selectedCountMutableState = MutableStateFlow(0)
    val selectedCountState: StateFlow<Int> = selectedCountMutableState

    val groups: List<SelectableGroup>
        get() = groupsById.values.toList()

    /**
     * Kotlin runs initializers in declaration order, so this runs after the maps and count flow
     * exist but before itemsMutableState is built.
     */
    init {
        registerGroups()
        updateSelectedCount()
    }

    // Built only after the groups have been registered
    private val itemsMutableState = MutableStateFlow(buildItems())
    val itemsState: StateFlow<List<IGroupedSelectorItem>> = itemsMutableState

    override fun onGroupClick(groupId: String) {
        /* Collapse or expand the group */
        val group = groupsById[groupId] ?: return

        group.groupHeaderItem = group.groupHeaderItem.copy(opened = !group.groupHeaderItem.opened)
        // Only visibility changes here, so the selected count is not recomputed.
        itemsMutableState.value = buildItems()
    }

    override fun onGroupRadioClick(groupId: String) {
        /* Group is selected if all its items are selected */
        val group = groupsById[groupId] ?: return
        val header = group.groupHeaderItem
        // Computed before clearing, so clicking the active group still toggles from its earlier
        // state: selected true becomes false and all its items are deselected.
        val newSelected = !header.selected

        clearActiveGroupSelection()

        group.groupHeaderItem = header.copy(selected = newSelected)
        group.itemListContainer = group.itemListContainer.copy(
            itemList = group.itemListContainer.itemList.map { it.copy(isSelected = newSelected) }
        )

        activeGroupId = group.id
        updateSelectedCount()
        itemsMutableState.value = buildItems()
    }

    override fun onItemClick(id: String, groupId: String) {
        /* The group is selected only if all of its items are selected */
        val group = groupsById[groupId] ?: return
        val wasGroupSelected = group.groupHeaderItem.selected
        val items = group.itemListContainer.itemList
        // Throws if the id is not in this group.
        val target = items.first { it.id == id }
        val toggled = target.isSelected
        // With single selection on and this group fully selected and active, clearing deselects
        // all three of three items and the click then selects only this one, leaving 1 of 3; a
        // one-item group ends deselected.
        val newSelected = if (params.allowOnlySingleSelectionFromGroup && wasGroupSelected) items.size > 1 else !toggled

        clearActiveGroupSelection()

        // Maps the list as it stands after clearing, not the items captured above.
        val updatedItems = group.itemListContainer.itemList.map { item ->
            if (item.id == id) item.copy(isSelected = newSelected) else item
        }

        val selectedCount = updatedItems.count { it.isSelected }
        group.itemListContainer = group.itemListContainer.copy(itemList = updatedItems)
        // Selected only when every item is, e.g. 3 of 3.
        group.groupHeaderItem = group.groupHeaderItem.copy(selected = selectedCount == updatedItems.size)

        activeGroupId = group.id
        updateSelectedCount()
        itemsMutableState.value = buildItems()
    }

    fun buildItems(): List<IGroupedSelectorItem> {
        val items = mutableListOf<IGroupedSelectorItem>()
        val values = groupsById.values
        // A divider follows every group except the last; with no groups the list is empty.
        values.forEachIndexed { index, group ->
            items += group.buildRows(withDivider = index != values.size - 1)
        }
        return items
    }

    fun updateSelectedCount() {
        /* Total count of selected items across all groups */
        if (params.displaySelectionCount) {
            selectedCountMutableState.value = groupsById.values.sumOf { group ->
                group.itemListContainer.itemList.count { it.isSelected }
            }
        }
    }

    fun clearActiveGroupSelection() {
        /* Reset the group that was selected before */
        if (params.allowOnlySingleSelectionFromGroup) {
            // activeGroupId is not reset here; the click handlers set it to the clicked group
            // afterwards.
            activeGroupId?.let { currentId ->
                val group = groupsById[currentId] ?: return
                group.groupHeaderItem = group.groupHeaderItem.copy(selected = false)
                group.itemListContainer = group.itemListContainer.copy(
                    itemList = group.itemListContainer.itemList.map { it.copy(isSelected = false) }
                )
            }
        }
    }

    fun resetSelection() {
        clearAllSelections()
    }

    fun clearAllSelections() {
        groupsById.values.forEach { group ->
            group.groupHeaderItem = group.groupHeaderItem.copy(selected = false)
            group.itemListContainer = group.itemListContainer.copy(
                itemList = group.itemListContainer.itemList.map { it.copy(isSelected = false) }
            )
        }
        activeGroupId = null
        updateSelectedCount()
        itemsMutableState.value = buildItems()
    }

    fun registerGroups() {
        /* Setup groups from params */
        params.initialList.forEach { group ->
            groupsById[group.id] = group
            // If several groups start with selections, the last one becomes active.
            if (group.hasSelectedItems()) activeGroupId = group.id
        }
    }

    data class Params(
        val title: String,
        val topEndDescription: String?,
        val showResetButton: Boolean,
        val allowOnlySingleSelectionFromGroup: Boolean,
        val displaySelectionCount: Boolean,
        val initialList: List<SelectableGroup>,
    )
}
