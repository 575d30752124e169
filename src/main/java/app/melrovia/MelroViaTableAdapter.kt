/*
 * Builds the related-positions table with a model that reports a fixed tag and turns a packed
 * symbol string into the list of symbols to highlight. The adapter only supplies this model; all
 * other table behaviour comes from MelroViaTable.
 */
package app.melrovia

import app.logging.StringUtils
import atws.activity.contractdetails2.MelroViaSection
import atws.activity.contractdetails2.MelroViaTable
import atws.activity.contractdetails2.MelroViaTableModel
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter
import atws.shared.ui.table.BaseTableModel
import atws.shared.ui.table.RowLayout
import atws.shared.ui.table.ViewHost
import com.connection.fix.FixUtils
import utils.StringUtil

class MelroViaTableAdapter(
    tableAdapterContext: ViewHost,
    section: MelroViaSection?,
    tableModel: BaseTableModel?,
    cellCount: Int,
    extraCellCount: Int,
    layout: RowLayout
) : MelroViaTable(tableAdapterContext, section, tableModel, cellCount, extraCellCount, layout) {

    override fun createModel(layoutContext: BaseFixedColumnTableModelAdapter?): BaseTableModel {
        return object : MelroViaTableModel(this) {
            /**
             * Fixed tag string that this model returns for identification.
             */
            override fun getTag(): String {
                return "CD4RelatedPositionsTableModel"
            }

            // Keeps the part of each entry that comes before the group separator
            override fun parseSymbols(symbols: String?): MutableList<String> {
                // A null or empty input returns this empty list. Otherwise the input is split on
                // the item separator and each entry adds exactly one symbol, so duplicates are
                // kept and the order follows the input.
                val symbolsToHighlight = mutableListOf<String>()
                if (StringUtils.isNotEmpty(symbols)) {
                    StringUtil.split(symbols!!, FixUtils.ITEM_SEP)
                        .forEach {
                            if (it.contains(FixUtils.GRP_SEP)) {
                                // substringBefore cuts at the first group separator, so an entry
                                // shaped A<sep>B<sep>C yields A.
                                symbolsToHighlight.add(it.substringBefore(FixUtils.GRP_SEP))
                            } else {
                                symbolsToHighlight.add(it)
                            }
                        }
                }
                return symbolsToHighlight
            }
        }
    }
}
