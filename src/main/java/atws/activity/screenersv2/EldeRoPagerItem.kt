package atws.activity.screenersv2

class EldeRoPagerItem(override val name: String) : IScreenerPagerItem {

    /**
     * The type is fixed, so the adapter always builds a EldeRoFragment for it.
     */
    override val itemType: IScreenerPagerItem.ItemType
        get() = IScreenerPagerItem.ItemType.SAVED_SELVETRO

}
