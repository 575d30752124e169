package atws.activity.screenersv2.list

/** Represents a GFIS row. */
data class GFISRow(override val id: String) : IScreenerListItem {
    /**
     * The fixed item type lets list consumers tell GFIS rows apart by type.
     */
    override val itemType = IScreenerListItem.ItemType.GFIS_ROW
}
