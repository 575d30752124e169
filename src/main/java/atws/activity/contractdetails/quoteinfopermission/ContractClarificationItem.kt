/*
 * Holds one contract clarification entry for the quote-info permission list, with a fixed item
 * type.
 */
package atws.activity.contractdetails.quoteinfopermission

data class ContractClarificationItem(
    private val id: String,
    val content: String
) : IQuoteInfoPermissionItem {
    /**
     * The id is stored privately and exposed only through this interface method.
     */
    override fun getId(): String = id

    override fun getItemType(): IQuoteInfoPermissionItem.ItemType = IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION
}
