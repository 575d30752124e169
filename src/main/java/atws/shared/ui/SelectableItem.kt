/*
 * Holds a row that can be selected in a list, plus a DiffUtil callback. The callback treats two
 * rows as the same item when their localId values match, and as unchanged only when all four
 * constructor properties are equal, checkedState included.
 */
package atws.shared.ui

import androidx.recyclerview.widget.DiffUtil

data class SelectableItem(
    val localId: String,
    val title: String,
    val isSelectable: Boolean,
    var checkedState: Int
) {

    object SelectableItemDiffCallback : DiffUtil.ItemCallback<SelectableItem>() {
        override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem) =
            oldItem.localId == newItem.localId

        override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem) =
            oldItem == newItem

        /** The one instance, under the name the adapters read it by. */
        val instance: SelectableItemDiffCallback get() = this
    }
}
