/*
 * Shows a list of pre-created date ranges and moves a single selection marker between its rows,
 * reporting each clicked range through onClickCallback. Each row wraps a range with a mutable
 * isSelected flag. bind reads that flag to set the text's activated state and records the selected
 * row's position in the adapter-wide selectedPosition. A click clears the flag on the row at that
 * recorded position, sets it on the clicked row, redraws both rows and then calls the callback.
 * When multiAccount is true, rows whose range is not allowedForMultiAccount are disabled.
 */
package atws.activity.trades.dateselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R

class SelectableDateRangeAdapter(
        private val onClickCallback: (DateSelectBottomSheetDialogFragment.PreCreatedDateRange) -> Unit,
        private val multiAccount: Boolean) : ListAdapter<SelectableDateRangeAdapter.SelectablePreCreatedDateRangeWrapper, SelectableDateRangeAdapter.SelectableDateRangeViewHolder>(SelectablePreCreatedDateRangeWrapper.SelectableItemDiffCallback) {

    private var layoutInflater: LayoutInflater? = null
    /**
     * Adapter position of the row last bound or clicked as selected, or null before that happens;
     * every view holder shares it, so a click on any row can clear the one selected before.
     */
    private var selectedPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableDateRangeViewHolder {
        // The inflater is created once, from the first parent's context, and reused for every
        // later row.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.context)
        }

        val view = layoutInflater!!.inflate(R.layout.selectable_item2, parent, false)
        return SelectableDateRangeViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectableDateRangeViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }

    inner class SelectableDateRangeViewHolder(val view: View) :
            RecyclerView.ViewHolder(view) {

        private val contentText: TextView = itemView.findViewById(R.id.contentTextView)

        fun bind(currentItem: SelectablePreCreatedDateRangeWrapper) {
            contentText.text = currentItem.rangeItem.desc

            if (currentItem.isSelected) {
                // Recorded during binding so a later click knows which row to clear, even when the
                // selection came from the submitted list rather than from a click.
                selectedPosition = bindingAdapterPosition
                contentText.isActivated = true
            } else {
                contentText.isActivated = false
            }

            itemView.setOnClickListener {
                currentItem.rangeItem.let { item ->
                    selectedPosition?.let { lastSelectedPosition ->
                        if (lastSelectedPosition != -1) {
                            // Skipped when the stored position is -1, which is what
                            // bindingAdapterPosition reports for a holder that is no longer bound;
                            // otherwise the old row's flag is cleared and the row is redrawn as
                            // not activated.
                            getItem(lastSelectedPosition)?.isSelected = false
                            notifyItemChanged(lastSelectedPosition)
                        }
                    }

                    // The wrapper is changed in place and redrawn with notifyItemChanged, so the
                    // diff callback plays no part in selection changes.
                    currentItem.isSelected = true
                    selectedPosition = bindingAdapterPosition
                    notifyItemChanged(bindingAdapterPosition)

                    onClickCallback(item)
                }
            }

            // For example, with multiAccount true a range whose allowedForMultiAccount is false
            // gives a disabled row whose click listener does not fire; with multiAccount false
            // every row is enabled.
            itemView.isEnabled = if (multiAccount) {
                currentItem.rangeItem.allowedForMultiAccount
            } else {
                true
            }
        }
    }

    data class SelectablePreCreatedDateRangeWrapper(val rangeItem: DateSelectBottomSheetDialogFragment.PreCreatedDateRange,
                                                    var isSelected: Boolean) {
        object SelectableItemDiffCallback :
                DiffUtil.ItemCallback<SelectablePreCreatedDateRangeWrapper>() {
            override fun areItemsTheSame(oldItem: SelectablePreCreatedDateRangeWrapper, newItem: SelectablePreCreatedDateRangeWrapper): Boolean {
                // Rows count as the same item under full data-class equality, which compares both
                // the range and the isSelected flag.
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: SelectablePreCreatedDateRangeWrapper, newItem: SelectablePreCreatedDateRangeWrapper): Boolean {
                // Contents match only when both wrappers hold the very same range instance,
                // checked by reference, and have the same selection flag.
                return oldItem.rangeItem === newItem.rangeItem && oldItem.isSelected == newItem.isSelected
            }
        }
    }
}
