/*
 * Pager item with a fixed type that makes the adapter build a predefined tab for its name.
 */
package atws.activity.screenersv2

class ScreenerListPagerItem(override val name: String) : IScreenerPagerItem {

    override val itemType: IScreenerPagerItem.ItemType
        get() = IScreenerPagerItem.ItemType.SCREENER_LIST

}
