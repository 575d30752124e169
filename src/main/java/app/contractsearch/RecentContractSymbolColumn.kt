package app.contractsearch

import atws.app.R

/**
 * Symbol column of the recent contracts list: symbol and exchange with the company logo and the
 * external position holder.
 */
class RecentContractSymbolColumn(key: String?, width: Int) : AbstractSymbolColumn(key, width) {

    override fun setupColumns() {
        setCellLayout(R.layout.contract_and_addinfo_with_icon)
        setHeaderLayout(R.layout.table_header_cell)
    }
}
