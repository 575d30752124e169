package selector

import atws.activity.contractselector.SelectableContractItem

/**
 * Mutable holder of one selector row, shared by the full and the filtered maps so that one write
 * updates both.
 */
class TradePageCounterItem(var item: SelectableContractItem)
