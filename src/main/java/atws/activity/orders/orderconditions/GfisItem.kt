package atws.activity.orders.orderconditions

/**
 * Row of the advertisement under the conditions (type GFIS_AD); its layout has no bound data.
 */
data class GfisItem(private val id: String) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.GFIS_AD
}
