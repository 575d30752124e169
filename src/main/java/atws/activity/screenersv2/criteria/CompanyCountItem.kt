/*
 * List row that carries a filter id and an optional company count, tagged COMPANY_COUNT.
 */
package atws.activity.screenersv2.criteria

data class CompanyCountItem(
    override val id: String,
    val filterId: String,
    val count: Int?
) : IScreenerCriteriaItem {

    override val itemType: IScreenerCriteriaItem.ItemType
        get() = IScreenerCriteriaItem.ItemType.COMPANY_COUNT
}
