/*
 * Holds one on-screen state of a manageable list: the visible and available items, optional header
 * and reset rows, and the index range of the visible group. getAllItems flattens these into the
 * row order for display. copyFrom lets an owner replace every field on an existing instance.
 * Equality, hashing and toString all use the same six fields.
 */
package manageable

import atws.shared.ui.manageitems.ManageableHeaderItem
import atws.shared.ui.manageitems.ManageableItem
import atws.shared.ui.manageitems.ManageableResetItem

class ManageableList(visibleItems: List<ManageableItem>, availableItems: List<ManageableItem>,
                     visibleHeaderItem: ManageableHeaderItem?, availableHeaderItem: ManageableHeaderItem?,
                     resetToDefaultItem: ManageableResetItem?, visibleGroupIntRange: IntRange) {

    /**
     * The private backing fields are what copyFrom, equals and hashCode access, including on other
     * instances.
     */
    private var _visibleItems: List<ManageableItem> = visibleItems
    var visibleItems: List<ManageableItem>
        get() {
            return _visibleItems
        }
        set(value) {
            _visibleItems = value
        }

    private var _availableItems: List<ManageableItem> = availableItems
    var availableItems: List<ManageableItem>
        get() {
            return _availableItems
        }
        set(value) {
            _availableItems = value
        }

    private var _visibleGroupIntRange: IntRange = visibleGroupIntRange
    var visibleGroupIntRange: IntRange
        get() {
            return _visibleGroupIntRange
        }
        set(value) {
            _visibleGroupIntRange = value
        }

    private var _visibleHeaderItem: ManageableHeaderItem? = visibleHeaderItem

    private var _availableHeaderItem: ManageableHeaderItem? = availableHeaderItem

    private var _resetToDefaultItem: ManageableResetItem? = resetToDefaultItem

    // Headers are added only for non-empty groups, the reset item only when any item exists
    fun getAllItems(): List<Any?> {
        // The row order is: visible header, visible items, available header, available items,
        // reset. For example, no visible items and available [x] give [available header, x,
        // reset].
        val currentList = mutableListOf<Any>()
        _visibleHeaderItem?.let {
            if (visibleItems.isNotEmpty()) {
                currentList.add(it)
            }
        }
        currentList.addAll(visibleItems)
        _availableHeaderItem?.let {
            if (availableItems.isNotEmpty()) {
                currentList.add(it)
            }
        }
        currentList.addAll(availableItems)
        _resetToDefaultItem?.let {
            // The reset row is omitted only when both groups are empty.
            if (availableItems.isNotEmpty() || visibleItems.isNotEmpty()) {
                currentList.add(it)
            }
        }
        return currentList
    }

    fun copyFrom(state: ManageableList) {
        // References are assigned directly, so this instance shares the list objects of the source
        // state.
        visibleItems = state.visibleItems
        availableItems = state.availableItems
        _visibleHeaderItem = state._visibleHeaderItem
        _availableHeaderItem = state._availableHeaderItem
        _resetToDefaultItem = state._resetToDefaultItem
        visibleGroupIntRange = state.visibleGroupIntRange
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ManageableList) return false

        // Items are compared as lists, so the same items in a different order make the states
        // unequal.
        if (_visibleItems != other._visibleItems) return false

        if (_availableItems != other._availableItems) return false

        if (_visibleHeaderItem != other._visibleHeaderItem) return false

        if (_availableHeaderItem != other._availableHeaderItem) return false

        if (_resetToDefaultItem != other._resetToDefaultItem) return false

        if (_visibleGroupIntRange != other._visibleGroupIntRange) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields with the usual 31 multiplier, and a missing header or reset item
        // adds 0. These are the same fields that equals compares.
        var result = _visibleItems.hashCode()
        result = 31 * result + _availableItems.hashCode()
        result = 31 * result + (_visibleHeaderItem?.hashCode() ?: 0)
        result = 31 * result + (_availableHeaderItem?.hashCode() ?: 0)
        result = 31 * result + (_resetToDefaultItem?.hashCode() ?: 0)
        result = 31 * result + _visibleGroupIntRange.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManageableList(visibleItems=$_visibleItems, availableItems=$_availableItems, " +
                "visibleHeaderItem=$_visibleHeaderItem, " +
                "availableHeaderItem=$_availableHeaderItem, " +
                "resetToDefaultItem=$_resetToDefaultItem, " +
                "visibleGroupIntRange=$_visibleGroupIntRange)"
    }
}
