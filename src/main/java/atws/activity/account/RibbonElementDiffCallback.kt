/*
 * Tells RecyclerView's DiffUtil whether two ribbon entries are the same item and whether their
 * contents changed, branching on the concrete element class.
 */
package atws.activity.account

import androidx.recyclerview.widget.DiffUtil

object RibbonElementDiffCallback : DiffUtil.ItemCallback<IRibbonElement>() {

    override fun areItemsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return isSameItem(oldItem, newItem)
    }

    override fun areContentsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return hasSameContents(oldItem, newItem)
    }

    private fun isSameItem(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        // Entries of different types never match, so a REGULAR entry is never diffed into a
        // FUNDS_ON_HOLD one.
        if (oldItem.getRibbonElementType() != newItem.getRibbonElementType()) return false

        return when (oldItem) {
            is RibbonElement -> {
                // Matches on the ribbon data id plus the placeholder flag, so a placeholder and a
                // real entry with the same id count as different items and get replaced rather
                // than rebound.
                newItem is RibbonElement && oldItem.portfolioRibbonData.id == newItem.portfolioRibbonData.id
                        && oldItem.isPlaceHolder == newItem.isPlaceHolder
            }

            is RibbonFundsOnHoldElement -> newItem is RibbonFundsOnHoldElement
            is RibbonNlvAndPnlMetricsElement -> newItem is RibbonNlvAndPnlMetricsElement
            else -> false
        }
    }

    /**
     * Uses data-class equality, so any changed field, such as the value or annotation, triggers a
     * rebind; element types not listed here always count as changed.
     */
    private fun hasSameContents(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return when (oldItem) {
            is RibbonElement -> newItem is RibbonElement && oldItem == newItem
            is RibbonFundsOnHoldElement -> newItem is RibbonFundsOnHoldElement && oldItem == newItem
            is RibbonNlvAndPnlMetricsElement -> newItem is RibbonNlvAndPnlMetricsElement && oldItem == newItem
            else -> false
        }
    }
}
