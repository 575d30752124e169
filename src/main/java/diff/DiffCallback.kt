package diff

import androidx.recyclerview.widget.DiffUtil
import atws.activity.screenersv2.predefinedtab.IScreenerCriteriaPillItem

/**
 * Criteria pills are the same pill when they have the same id and kind.
 */
object DiffCallback : DiffUtil.ItemCallback<IScreenerCriteriaPillItem>() {
    override fun areItemsTheSame(oldItem: IScreenerCriteriaPillItem, newItem: IScreenerCriteriaPillItem): Boolean =
        oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

    override fun areContentsTheSame(oldItem: IScreenerCriteriaPillItem, newItem: IScreenerCriteriaPillItem): Boolean = oldItem == newItem
}
