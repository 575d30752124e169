/*
 * Loads, holds and saves a user-ordered split of items into a visible group and an available
 * group. The split is persisted as a ManageableItemConfig under storageKey. Subclasses supply
 * titles, flags, a visibility filter and a maximum visible count. loadState turns the stored ids
 * into a ManageableList, and items switched off are kept aside so that save() can write them back.
 * reload() refreshes the same ManageableList object in place, so code that already holds state
 * sees the new contents.
 */
package manageable

import androidx.core.util.Predicate
import resources.AndroidResources
import app.resources.StringIds
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.manageitems.ManageableHeaderItem
import atws.shared.ui.manageitems.ManageableItem
import atws.shared.ui.manageitems.ManageableResetItem
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import utils.CommonUtils2

abstract class ManageableItemsBase(
    private val storageKey: String
) {

    /**
     * These lists are declared before state, so their initializers run before loadState assigns
     * them. Declared after state, they would reset the hidden ids to empty.
     */
    private var hiddenAvailableIds: List<String> = emptyList()
    private var hiddenVisibleIds: List<String> = emptyList()

    val state: ManageableList = loadState()

    protected abstract val maxVisibleItems: Int
    abstract val title: String

    protected abstract val itemFlags: Map<String, Boolean>
    protected abstract val itemTitles: Map<String, String>

    protected abstract val visibilityMap: Map<String, Boolean>

    protected open val availableHeaderTitle: String
        get() = AndroidResources.getString(StringIds.availableItemsHeader)

    protected open val visibleHeaderTitle: String
        get() = AndroidResources.getString(StringIds.visibleItemsHeader)

    protected abstract fun prepareReload()

    fun reload() {
        // Subclasses refresh their source data first, so that loadState reads the current titles,
        // flags and visibility.
        prepareReload()
        val state = loadState()
        // Copies the new state into the existing instance instead of replacing it, because state
        // is a val that other code may hold.
        this.state.copyFrom(state)
    }

    fun save() {
        // When no settings storage exists, nothing is written.
        UserPersistentStorage.getSettings()?.let { storage ->
            val visible = mutableListOf<String>()
            val available = mutableListOf<String>()
            visible.addAll(state.visibleItems.map { it.id })
            available.addAll(state.availableItems.map { it.id })
            // Hidden ids go after the shown ones. For example, visible [a, b] with hidden [c] is
            // stored as [a, b, c].
            storage.writeObject(storageKey, ManageableItemConfig(visible + hiddenVisibleIds, available + hiddenAvailableIds))
        }
    }

    protected open fun createVisibleHeader(): ManageableHeaderItem? = ManageableHeaderItem(DRAG_GROUP_VISIBLE, visibleHeaderTitle)

    protected open fun createAvailableHeader() = ManageableHeaderItem(DRAG_GROUP_AVAILABLE, availableHeaderTitle)

    protected open fun createResetItem() = ManageableResetItem(RESET_ITEM_ID)

    private fun loadState(): ManageableList {
        hiddenVisibleIds = emptyList()
        hiddenAvailableIds = emptyList()
        // With no storage or no stored config, the result is two empty groups that still carry
        // their headers and reset item.
        val storage = UserPersistentStorage.getSettings() ?: return buildState(emptyList(), emptyList())
        val config = storage.readObject(storageKey) ?: return buildState(emptyList(), emptyList())

        // Each map is read once here instead of on every item.
        val titles = itemTitles
        val visibilityMap = visibilityMap
        val itemFlags = itemFlags

        var visibleItems = config.visibleItemIdList.map {
            // Unknown ids get an empty title and a false flag. The third argument is true for ids
            // from the visible list and false for ids from the available list.
            ManageableItem(it, titles[it] ?: "", true, itemFlags[it] ?: false)
        }
        var availableItems = config.availableItemIdList.map {
            ManageableItem(it, titles[it] ?: "", false, itemFlags[it] ?: false)
        }

        // Items switched off in visibilityMap are kept aside so that save() writes them back unchanged
        if (visibilityMap.isNotEmpty()) {
            val isItemVisible = Predicate<ManageableItem> { item ->
                !visibilityMap.containsKey(item.id) || visibilityMap[item.id] == true
            }

            hiddenVisibleIds = visibleItems.filter { !isItemVisible.test(it) }.map { it.id }
            hiddenAvailableIds = availableItems.filter { !isItemVisible.test(it) }.map { it.id }

            visibleItems = visibleItems.filter { isItemVisible.test(it) }
            availableItems = availableItems.filter { isItemVisible.test(it) }
        }

        return buildState(visibleItems, availableItems)
    }

    private fun buildState(visibleItems: List<ManageableItem>, availableItems: List<ManageableItem>): ManageableList {
        val visibleItemsMutable = visibleItems.toMutableList()
        val availableItemsMutable = availableItems.toMutableList()
        val visibleItemsRange = getVisibleGroupRange(visibleItems)
        return ManageableList(
            visibleItems = visibleItemsMutable,
            availableItems = availableItemsMutable,
            visibleHeaderItem = createVisibleHeader(),
            availableHeaderItem = createAvailableHeader(),
            resetToDefaultItem = createResetItem(),
            visibleGroupIntRange = visibleItemsRange
        )
    }

    // The range is shifted by one when the visible header occupies the first row
    fun getVisibleGroupRange(visibleItems: List<ManageableItem>): IntRange {
        return if (visibleItems.isNotEmpty()) {
            val headerIncluded = if (createVisibleHeader() != null) 1 else 0
            val today = visibleItems.size
            // The range covers the rows of the visible items. With a header, 3 items give 1..3.
            // Without one, they give 0..2. No items give an empty range.
            val visibleGroupRange = IntRange(headerIncluded, if (headerIncluded != 0) today else today - 1)
            visibleGroupRange
        } else {
            IntRange.EMPTY
        }
    }

    companion object {

        const val DRAG_GROUP_VISIBLE = "visible"
        const val DRAG_GROUP_AVAILABLE = "available"
        const val RESET_ITEM_ID = "reset"

        @JvmStatic
        fun fromJson(json: String): ManageableItemConfig {
            return try {
                // A null parse result and malformed JSON both produce an empty config, so callers
                // never receive null.
                GsonBuilder().create().fromJson(json, ManageableItemConfig::class.java) ?: ManageableItemConfig(emptyList(), emptyList())
            }
            catch (e: JsonSyntaxException) {
                CommonUtils2.logError("Failed to parse ManageableItemConfig from json.")
                ManageableItemConfig(emptyList(), emptyList())
            }
        }

        @JvmStatic
        fun toJson(config: ManageableItemConfig): String {
            val gson = GsonBuilder().create()
            return gson.toJson(config)
        }
    }
}
