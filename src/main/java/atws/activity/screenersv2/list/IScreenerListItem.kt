/*
 * Rows of the screener list, each told apart by its item type and id.
 */
package atws.activity.screenersv2.list

interface IScreenerListItem {

    enum class ItemType(val id: Int) {
        SCREENER_ROW(0),
        GFIS_ROW(1);
    }

    val itemType: ItemType

    val id: String
}
