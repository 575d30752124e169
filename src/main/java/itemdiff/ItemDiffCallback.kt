package itemdiff

import androidx.recyclerview.widget.DiffUtil
import atws.activity.screenersv2.criteria.IScreenerCriteriaItem

/**
 * Criteria rows are the same row when they have the same id and kind.
 */
object ItemDiffCallback : DiffUtil.ItemCallback<IScreenerCriteriaItem>() {
    override fun areItemsTheSame(oldItem: IScreenerCriteriaItem, newItem: IScreenerCriteriaItem): Boolean =
        oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

    override fun areContentsTheSame(oldItem: IScreenerCriteriaItem, newItem: IScreenerCriteriaItem): Boolean = oldItem == newItem
}
