/*
 * Wraps a tab descriptor as a list row keyed by the descriptor's code character; selection is
 * never stored, so isSelected always returns false.
 */
package atws.activity.contractdetails4

import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import app.model.ListItem
import app.table2.KeyedRow

class ContractDetailsTabItem(private val m_item: ContractDetails4TabDescriptor) : ListItem(), KeyedRow {
    override fun setSelected(sel: Boolean) {}

    override fun getKey(): String = m_item.code().toString()

    override fun isSelected(): Boolean {
        return false
    }

    fun getTitle(): String = m_item.title(null)

    fun getCode(): Char = m_item.code()
}
