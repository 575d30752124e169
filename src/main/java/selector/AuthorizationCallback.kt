package selector

import atws.activity.contractselector.SelectableContractItem

/**
 * The contract selector screen's state: the loading flag, the rows that pass the current filter,
 * whether all of them are selected, and a pending scroll-to-top event (set when the filter
 * changes, cleared once the screen has reacted).
 */
data class AuthorizationCallback(
    val loading: Boolean,
    val items: List<SelectableContractItem>,
    val allSelected: Boolean,
    var menu: AccountMenuSubscription?,
)
