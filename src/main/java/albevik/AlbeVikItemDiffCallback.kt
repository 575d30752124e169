/*
 * Tells DiffUtil how to match list items by id and how to compare their contents using data
 * equality.
 */
package albevik

import androidx.recyclerview.widget.DiffUtil
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem

object AlbeVikItemDiffCallback : DiffUtil.ItemCallback<IAlbeVikItem>() {
    override fun areItemsTheSame(oldItem: IAlbeVikItem, newItem: IAlbeVikItem): Boolean {
        // Special id comparing for Industry_Selector and Theme_Selector
        return when {
            // Either selector id paired with the other counts as the same row, so DiffUtil updates
            // that row in place instead of removing and inserting it.
            oldItem.id == "THEME_SELECTOR_ID" && newItem.id == "INDUSTRY_SELECTOR_ID" -> true
            oldItem.id == "INDUSTRY_SELECTOR_ID" && newItem.id == "THEME_SELECTOR_ID" -> true
            else -> oldItem.id == newItem.id
        }
    }

    override fun areContentsTheSame(oldItem: IAlbeVikItem, newItem: IAlbeVikItem): Boolean =
        oldItem == newItem
}
