/*
 * Builds the grouped-selector model for choosing one sector or industry from the predefined
 * screener metadata, and turns the user's selection back into a filter Result. Each sector becomes
 * a SelectableGroup made of a header, its industry list and a divider. Params.selectedFilterValue
 * preselects the matching sector or industry and opens the group that holds a matching industry.
 * getResult reads the presenter's current groups, so it reflects changes the user made after
 * construction.
 */
package atws.activity.screenersv2.industry

import android.os.Parcelable
import atws.app.R
import atws.fragment.groupedselector.DividerItem
import atws.fragment.groupedselector.GroupHeaderItem
import atws.fragment.groupedselector.GroupedSelectorPresenter
import atws.fragment.groupedselector.ItemListContainer
import atws.fragment.groupedselector.SelectableGroup
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import localization.LocalizedStrings
import java.util.UUID
import kotlinx.parcelize.Parcelize
import selvetro.PredefinedSelvetro
import selvetro.SelvetroManager

class ScreenerIndustrySubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: Params
) : StateBoundSubscription(key) {

    /**
     * Read once at construction; buildSectors and getResult both work from this same snapshot.
     */
    private val screenerData: PredefinedSelvetro =
        SelvetroManager.getInstance()
            .getPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS)

    /**
     * Kotlin runs property initializers in declaration order, so screenerData must stay declared
     * above this property; buildSectors reads it during this initializer.
     */
    val groupedSelector = GroupedSelectorPresenter(
        GroupedSelectorPresenter.Params(
            LocalizedStrings.getString(
                R.string.SELECT_INDUSTRY
            ),
            null,
            params.showResetButton,
            true,
            false,
            buildSectors()
        )
    )

    private fun buildSectors(): List<SelectableGroup> = buildList {
        screenerData.sectors().forEach { sector ->
            var isAnyIndustrySelected = false

            // A new random id on each build. It ties the header and the item list (their groupId)
            // to the SelectableGroup, so group ids are not stable across instances.
            val itemListContainerId = UUID.randomUUID().toString()
            // The header id is the sector's filter value, so getResult can return it directly as
            // filterValue.
            val groupHeaderId = sector.value()

            val isSectorSelected = groupHeaderId == params.selectedFilterValue

            // Built before the header, which needs to know whether any industry is selected
            val itemListContainer = ItemListContainer(
                id = UUID.randomUUID().toString(),
                groupId = itemListContainerId,
                itemList = sector.industries().map { industry ->
                    val id = industry.value()
                    // The flag latches: once any industry matches, it stays true. map runs
                    // eagerly, so the flag is final before the header below is built. Example:
                    // industries [A, B] with selectedFilterValue B set it true on B.
                    if (isAnyIndustrySelected || id == params.selectedFilterValue) {
                        isAnyIndustrySelected = true
                    }

                    ItemListContainer.Item(
                        id = id,
                        label = industry.name(),
                        isSelected = id == params.selectedFilterValue  || isSectorSelected
                    )
                },
            )

            add(
                SelectableGroup(
                    id = itemListContainerId,
                    groupHeaderItem = GroupHeaderItem(
                        id = groupHeaderId,
                        groupId = itemListContainerId,
                        label = sector.name(),
                        opened = isAnyIndustrySelected,
                        selected = isSectorSelected
                    ),
                    itemListContainer = itemListContainer,
                    dividerItem = DividerItem(
                        id = UUID.randomUUID().toString()
                    )
                )
            )
        }
    }

    // The first selected sector or industry, or null when nothing is selected
    fun getResult() = groupedSelector.groups
        .firstNotNullOfOrNull {
            when {
                // The header is checked first. For a selected sector whose industries are all
                // marked selected, the result is the sector, not its first industry.
                it.groupHeaderItem.selected -> Result(
                    filterCode = screenerData.sectorFilterCode(),
                    filterValue = it.groupHeaderItem.id,
                    filterDisplayName = it.groupHeaderItem.label,
                )

                else -> it.itemListContainer.itemList.find { it.isSelected }?.let {
                    Result(
                        filterCode = screenerData.sectorFilterCode(),
                        filterValue = it.id,
                        filterDisplayName = it.label
                    )
                }
            }
        }

    @Parcelize
    data class Result(
        val filterCode: String,
        val filterValue: String,
        val filterDisplayName: String,
    ) : Parcelable

    @Parcelize
    data class Params(
        val showResetButton: Boolean,
        val selectedFilterValue: String?
    ) : Parcelable

    override fun subscriptionName() = "ScreenerIndustrySelectorSubscription"
    /**
     * Activation changes need no work here; all state is built at construction.
     */
    override fun onActivate() {}
    override fun onDeactivate() {}
}
