package atws.activity.orders.orderconditions

/**
 * Row that shows an informational text (type INFO_BANNER).
 */
data class InfoBannerItem(override val id: String, val text: String) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType get() = IConditionItem.ConditionItemType.INFO_BANNER
}
