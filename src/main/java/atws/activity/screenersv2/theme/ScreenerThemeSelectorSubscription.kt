/*
 * Builds the theme picker's grouped, selectable list from the predefined screener metadata and
 * turns the user's picks back into a screener filter result. At construction the metadata is
 * fetched and the previously chosen filter value is split into theme values. buildThemeGroups then
 * marks matching items and derives each group's header state before the list is handed to
 * GroupedSelectorPresenter. Later, getSelectionResult reads the presenter's current groups,
 * collects selected theme ids according to single or multi selection mode, and joins them into a
 * Result. Result and Params are Parcelable value holders with field-by-field equality.
 */
package atws.activity.screenersv2.theme

import android.os.Parcel
import android.os.Parcelable
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.app.R
import atws.fragment.groupedselector.DividerItem
import atws.fragment.groupedselector.GroupHeaderItem
import atws.fragment.groupedselector.GroupedSelectorPresenter
import atws.fragment.groupedselector.ItemListContainer
import atws.fragment.groupedselector.SelectableGroup
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateBoundSubscription
import selvetro.PredefinedSelvetro
import selvetro.SelvetroManager
import localization.ResourceStrings
import java.util.UUID

class ScreenerThemeSelectorSubscription(
    key: SubscriptionKey,
    private val params: Params
) : StateBoundSubscription(key) {
    /**
     * Must stay declared above groupedSelector: properties initialise in declaration order, and
     * buildThemeGroups reads screener while groupedSelector is being built.
     */
    val screener: PredefinedSelvetro = SelvetroManager.getInstance().getPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS)

    /**
     * The initial list is built once, here; later selection changes are read back from
     * groupedSelector.groups, not from params.
     */
    val groupedSelector = GroupedSelectorPresenter(
        GroupedSelectorPresenter.Params(
            title = ResourceStrings.getString(R.string.SELECT_THEME),
            topEndDescription = ResourceStrings.getString(R.string.DATA_PROVIDED_BY_REFLEXIVITY),
            showResetButton = params.showResetButton,
            allowOnlySingleSelectionFromGroup = params.useSingleSelection,
            displaySelectionCount = true,
            initialList = buildThemeGroups()
        )
    )

    private fun buildThemeGroups(): MutableList<SelectableGroup> {
        val groups = mutableListOf<SelectableGroup>()
        // Split into a hash set so each theme lookup is a set check; repeated values in the stored
        // filter collapse to one entry.
        val selectedValues = ScreenerSelectionHelper.splitFilterValue(params.selectedFilterValue).toHashSet()
        // Each group gets fresh random ids, so group, header, container and divider ids differ on
        // every construction; only item ids are stable, being the theme value.
        screener.themeGroups().forEach { group ->
            val groupId = UUID.randomUUID().toString()

            var selectedCount = 0
            val items = group.themes().map {
                val select = selectedValues.contains(it.value())
                if (select) selectedCount++
                ItemListContainer.Item(
                    id = it.value(),
                    label = it.name(),
                    isSelected = select
                )
            }

            val itemListContainer = ItemListContainer(itemList = items, id = UUID.randomUUID().toString(), groupId = groupId)

            // Header state for a group of 3 themes: 3 selected gives a selected, collapsed header;
            // 2 selected gives an unselected, expanded header; 0 selected gives unselected and
            // collapsed. A group with no themes counts as fully selected, since 0 equals 0.
            val allGroupItemsSelected = selectedCount == group.themes().size
            val expanded = selectedCount > 0 && !allGroupItemsSelected
            val groupHeaderItem = GroupHeaderItem(id = UUID.randomUUID().toString(), groupId = groupId, label = group.groupName(), opened = expanded, selected = allGroupItemsSelected)
            val dividerItem = DividerItem(id = UUID.randomUUID().toString())
            val selectableGroup = SelectableGroup(id = groupId, groupHeaderItem = groupHeaderItem, itemListContainer = itemListContainer, dividerItem = dividerItem)
            groups.add(selectableGroup)
        }
        return groups
    }

    override fun getSubscriptionName(): String {
        return "ScreenerThemeSelectorSubscription"
    }

    override fun onActivate() {}

    override fun onDeactivate() {}

    /**
     * Returns null when nothing is selected. In multi selection mode every selected item across
     * all groups is collected and header state is ignored, so the display name stays null; in
     * single selection mode the name is the chosen group's label or the chosen item's label.
     */
    fun getSelectionResult(): Result? {
        var singleSelectionName: String? = null

        val selectedIds = ArrayList<String>()
        // In single selection mode the first fully selected group or the first selected item ends the search
        run selection@{
            groupedSelector.groups.forEach { group ->
                if (group.groupHeaderItem.selected && params.useSingleSelection) {
                    // A fully selected group contributes all of its theme ids, not just one.
                    selectedIds.addAll(group.itemListContainer.itemList.map { it.id })
                    singleSelectionName = group.groupHeaderItem.label
                    return@selection
                }

                group.itemListContainer.itemList.forEach { item ->
                    if (params.useSingleSelection) {
                        // Looks up the group's first selected item regardless of the current item,
                        // so a group without selections adds nothing and the outer loop moves on
                        // to the next group.
                        val singleItem = group.itemListContainer.itemList.firstOrNull { it.isSelected }
                        if (singleItem != null) {
                            singleSelectionName = singleItem.label
                            selectedIds.add(singleItem.id)
                            return@selection
                        }
                    } else if (item.isSelected) {
                        selectedIds.add(item.id)
                    }
                }
            }
        }

        if (selectedIds.isEmpty()) return null
        // The filter code comes from the screener metadata; ids are joined with the helper whose
        // split counterpart parsed the incoming value.
        return Result(screener.themeFilterCode(), ScreenerSelectionHelper.joinFilterValues(selectedIds), singleSelectionName)
    }

    class Result(val filterCode: String, val filterValue: String, val singleSelectionFilterDisplayName: String?) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields are written in a fixed order that createFromParcel must read back identically.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(filterCode)
            dest.writeString(filterValue)
            dest.writeString(singleSelectionFilterDisplayName)
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is Result -> false
                else -> filterCode == other.filterCode && filterValue == other.filterValue && singleSelectionFilterDisplayName == other.singleSelectionFilterDisplayName
            }
        }

        override fun hashCode(): Int {
            var result = filterCode.hashCode()
            result = 31 * result + filterValue.hashCode()
            result = 31 * result + (singleSelectionFilterDisplayName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Result(filterCode=$filterCode, filterValue=$filterValue, singleSelectionFilterDisplayName=$singleSelectionFilterDisplayName)"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Result> = object : Parcelable.Creator<Result> {
                override fun createFromParcel(parcel: Parcel): Result {
                    // The first two strings are asserted non-null, matching the non-null
                    // constructor parameters; only the display name may come back null.
                    return Result(parcel.readString()!!, parcel.readString()!!, parcel.readString())
                }

                override fun newArray(size: Int): Array<Result?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }


    class Params(
        val showResetButton: Boolean,
        val selectedFilterValue: String?,
        val useSingleSelection: Boolean
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Booleans are stored as 1 or 0 and read back with any non-zero value meaning true, in
            // the same order as written.
            dest.writeInt(if (showResetButton) 1 else 0)
            dest.writeString(selectedFilterValue)
            dest.writeInt(if (useSingleSelection) 1 else 0)
        }

        override fun equals(other: Any?): Boolean {
            when {
                this === other -> return true
                other !is Params -> return false
                else -> {
                    if (showResetButton != other.showResetButton) return false
                    if (selectedFilterValue != other.selectedFilterValue) return false
                    if (useSingleSelection != other.useSingleSelection) return false
                    return true
                }
            }
        }

        override fun hashCode(): Int {
            var result = showResetButton.hashCode()
            result = 31 * result + (selectedFilterValue?.hashCode() ?: 0)
            result = 31 * result + useSingleSelection.hashCode()
            return result
        }

        override fun toString(): String {
            return "Params(showResetButton=$showResetButton, selectedFilterValue=$selectedFilterValue, useSingleSelection=$useSingleSelection)"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Params> = object : Parcelable.Creator<Params> {
                override fun createFromParcel(parcel: Parcel): Params {
                    return Params(parcel.readInt() != 0, parcel.readString(), parcel.readInt() != 0)
                }

                override fun newArray(size: Int): Array<Params?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
