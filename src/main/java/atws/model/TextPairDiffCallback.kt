package atws.model

import androidx.recyclerview.widget.DiffUtil
import listeners.TextPairRow

/**
 * Rows are the same row when their titles match; their contents when title and subtitle match.
 */
object TextPairDiffCallback : DiffUtil.ItemCallback<TextPairRow>() {
    override fun areItemsTheSame(oldItem: TextPairRow, newItem: TextPairRow): Boolean = oldItem.title == newItem.title

    override fun areContentsTheSame(oldItem: TextPairRow, newItem: TextPairRow): Boolean = oldItem == newItem
}
