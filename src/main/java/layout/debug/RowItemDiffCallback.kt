package layout.debug

import androidx.recyclerview.widget.DiffUtil
import atws.activity.layoutmanager.debug.ILayoutManagerDebugItem

/**
 * Diff of the layout manager debug table's rows: same id means the same item; equal items need no
 * rebind.
 */
object RowItemDiffCallback : DiffUtil.ItemCallback<ILayoutManagerDebugItem>() {
    override fun areItemsTheSame(oldItem: ILayoutManagerDebugItem, newItem: ILayoutManagerDebugItem): Boolean =
        oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

    override fun areContentsTheSame(oldItem: ILayoutManagerDebugItem, newItem: ILayoutManagerDebugItem): Boolean =
        oldItem == newItem
}
