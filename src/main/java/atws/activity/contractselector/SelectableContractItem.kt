package atws.activity.contractselector

import app.contracts.SecurityType

/**
 * Immutable row; selection and record updates replace it through copy.
 */
data class SelectableContractItem(
    override val id: String,
    val isSelected: Boolean,
    val symbol: String?,
    val exchange: String?,
    val companyName: String?,
    val secType: SecurityType
) : IContractSelectorItem {

    override val itemType get() = IContractSelectorItem.ItemType.SELECTABLE_CONTRACT
}
