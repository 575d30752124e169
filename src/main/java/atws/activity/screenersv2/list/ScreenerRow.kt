/*
 * Immutable table row with an id, its cells, an optional description and layout hints, always of
 * the SCREENER_ROW type.
 */
package atws.activity.screenersv2.list

import atws.shared.ui.recyclertable.celladapter.ITableCell

public data class ScreenerRow(
    override val id: String,
    val cells: List<ITableCell>,
    val contractDescription: String?,
    val contractDescriptionHorizontalMargin: Int,
    val needsDivider: Boolean
) : IScreenerListItem {
    override val itemType: IScreenerListItem.ItemType
        get() = IScreenerListItem.ItemType.SCREENER_ROW
}
