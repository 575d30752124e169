package layout.debug

import androidx.recyclerview.widget.DiffUtil
import atws.activity.layoutmanager.debug.ILayoutManagerDebugHeaderCell

/**
 * Diff of the layout manager debug table's header cells: same id means the same item; equal items need no
 * rebind.
 */
object HeaderCellDiffCallback : DiffUtil.ItemCallback<ILayoutManagerDebugHeaderCell>() {
    override fun areItemsTheSame(oldItem: ILayoutManagerDebugHeaderCell, newItem: ILayoutManagerDebugHeaderCell): Boolean =
        oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

    override fun areContentsTheSame(oldItem: ILayoutManagerDebugHeaderCell, newItem: ILayoutManagerDebugHeaderCell): Boolean =
        oldItem == newItem
}
