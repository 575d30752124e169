package atws.activity.orders.orderconditions

/**
 * Row that shows an informational text (type INFO_BANNER).
 */
data class InfoBannerItem(private val id: String, val text: String) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.INFO_BANNER
}
