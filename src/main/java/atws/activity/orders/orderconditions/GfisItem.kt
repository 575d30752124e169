package atws.activity.orders.orderconditions

/**
 * Row of the advertisement under the conditions (type GFIS_AD); its layout has no bound data.
 */
data class GfisItem(override val id: String) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType get() = IConditionItem.ConditionItemType.GFIS_AD
}
