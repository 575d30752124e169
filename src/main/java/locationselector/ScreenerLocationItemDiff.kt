package locationselector

import androidx.recyclerview.widget.DiffUtil
import atws.activity.screenersv2.location.ScreenerLocationItem

/**
 * Location rows are the same row when they have the same location code.
 */
object ScreenerLocationItemDiff {
    @JvmField
    val callback: DiffUtil.ItemCallback<ScreenerLocationItem> = object : DiffUtil.ItemCallback<ScreenerLocationItem>() {
        override fun areItemsTheSame(oldItem: ScreenerLocationItem, newItem: ScreenerLocationItem): Boolean = oldItem.code == newItem.code

        override fun areContentsTheSame(oldItem: ScreenerLocationItem, newItem: ScreenerLocationItem): Boolean = oldItem == newItem
    }
}
