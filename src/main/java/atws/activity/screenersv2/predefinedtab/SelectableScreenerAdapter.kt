/*
 * Displays a horizontal run of screener chips and static new-label rows from the list the tab
 * submits. DiffCallback lets ListAdapter rebind only rows whose identity or contents changed. A
 * chip tap hands the screener's id to the listener, which owns the selection.
 */
package atws.activity.screenersv2.predefinedtab

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import com.google.android.material.chip.Chip
import utils.inflateView

/**
 * Chips of the predefined screeners of a tab; the selected one is checked, and a tap selects a
 * screener through the listener.
 */
class SelectableScreenerAdapter(private val listener: ScreenerSelectionListener) :
    ListAdapter<ISelectableScreenerItem, SelectableScreenerAdapter.ItemViewHolder>(DiffCallback) {

    interface ScreenerSelectionListener {
        fun onScreenerSelected(id: String)
    }

    /**
     * The item type's fixed id is the view type: 0 for a screener chip, 1 for the new label.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).itemType.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        if (viewType == ISelectableScreenerItem.ItemType.NEW_LABEL.id) {
            NewLabelViewHolder(parent.inflateView(R.layout.screener_modify_theme_new_label))
        } else {
            ScreenerViewHolder(parent.inflateView(R.layout.screener_selectable_item))
        }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: ISelectableScreenerItem)
    }

    inner class ScreenerViewHolder(view: View) : ItemViewHolder(view) {
        private val chip: Chip = view.requireViewById(R.id.screener_chip)

        override fun bind(item: ISelectableScreenerItem) {
            // Only REGULAR items reach this holder, and the cast needs them to be
            // SelectableScreenerItem; any other class throws here.
            val screener = item as SelectableScreenerItem
            chip.text = screener.name
            chip.isChecked = screener.isSelected
            chip.setOnClickListener { listener.onScreenerSelected(screener.id) }
        }
    }

    class NewLabelViewHolder(view: View) : ItemViewHolder(view) {
        override fun bind(item: ISelectableScreenerItem) {}
    }

    object DiffCallback : DiffUtil.ItemCallback<ISelectableScreenerItem>() {
        /**
         * An item with the same id but a different item type counts as a different row.
         */
        override fun areItemsTheSame(oldItem: ISelectableScreenerItem, newItem: ISelectableScreenerItem): Boolean =
            oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

        /**
         * Relies on equals, so for a SelectableScreenerItem a changed name or isSelected rebinds
         * the chip.
         */
        override fun areContentsTheSame(oldItem: ISelectableScreenerItem, newItem: ISelectableScreenerItem): Boolean = oldItem == newItem
    }
}
