/*
 * Read-only row model for a selectable contract: its fields are vals, so a change of selection
 * means a copy, and the id is exposed only through getId.
 */
package atws.activity.contractselector

import app.contracts.SecurityType

data class SelectableContractItem(
    private val id: String,
    val isSelected: Boolean,
    val symbol: String?,
    val exchange: String?,
    val companyName: String?,
    val secType: SecurityType
) : IContractSelectorItem {

    override fun getId(): String = id

    override fun getItemType(): IContractSelectorItem.ItemType = IContractSelectorItem.ItemType.SELECTABLE_CONTRACT
}
