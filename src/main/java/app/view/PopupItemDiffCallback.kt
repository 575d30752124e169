package app.view

import androidx.recyclerview.widget.DiffUtil
import utils.popup.IPopupListItem

/**
 * Popup rows are the same row when their ids match, and unchanged when the items are equal.
 */
object PopupItemDiffCallback : DiffUtil.ItemCallback<IPopupListItem>() {
    override fun areItemsTheSame(oldItem: IPopupListItem, newItem: IPopupListItem): Boolean =
        oldItem.id == newItem.id && oldItem.getItemType() == newItem.getItemType()

    override fun areContentsTheSame(oldItem: IPopupListItem, newItem: IPopupListItem): Boolean =
        oldItem == newItem
}
