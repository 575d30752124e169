package atws.model

import androidx.recyclerview.widget.DiffUtil
import listeners.OptionalTextRow

/**
 * Rows are the same row when their labels match; their contents when label and value match.
 */
object OptionalTextDiffCallback : DiffUtil.ItemCallback<OptionalTextRow>() {
    override fun areItemsTheSame(oldItem: OptionalTextRow, newItem: OptionalTextRow): Boolean = oldItem.label == newItem.label

    override fun areContentsTheSame(oldItem: OptionalTextRow, newItem: OptionalTextRow): Boolean = oldItem == newItem
}
