package layout.debug

import androidx.recyclerview.widget.DiffUtil
import atws.activity.layoutmanager.debug.ILayoutManagerDebugCell

/**
 * Diff of the layout manager debug table's cells: same id means the same item; equal items need no
 * rebind.
 */
object CellDiffCallback : DiffUtil.ItemCallback<ILayoutManagerDebugCell>() {
    override fun areItemsTheSame(oldItem: ILayoutManagerDebugCell, newItem: ILayoutManagerDebugCell): Boolean =
        oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

    override fun areContentsTheSame(oldItem: ILayoutManagerDebugCell, newItem: ILayoutManagerDebugCell): Boolean =
        oldItem == newItem
}
