/*
 * Shows a grouped selector in a RecyclerView with three kinds of rows: group headers (a radio
 * button and an arrow), containers holding a row of chips, and dividers. Lists are submitted
 * whole. DiffCallback matches items by id, compares them by equality, and sends a payload only
 * when a header's opened flag flips, so the arrow animates just then. Clicks look up the row's
 * current item and report plain group or item ids to the Listener.
 */
package atws.fragment.groupedselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import atws.app.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import resources.ResourceUtils
import utils.getItemForHolder
import utils.inflateView

class GroupedSelectorAdapter(recyclerView: RecyclerView, private val listener: Listener) :
    ListAdapter<IGroupedSelectorItem, GroupedSelectorAdapter.BaseViewHolder>(DiffCallback) {

    /**
     * Turning off change animations rebinds changed rows in place instead of crossfading them, so
     * the arrow rotation stays visible. The cast needs the RecyclerView's animator to be a
     * SimpleItemAnimator, or it throws.
     */
    init {
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private val layoutInflater = LayoutInflater.from(recyclerView.context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Any unknown view type falls back to a header holder.
        return if (viewType == IGroupedSelectorItem.ItemType.GROUP_HEADER.id) GroupHeaderViewHolder(parent)
        else {
            if (viewType == IGroupedSelectorItem.ItemType.ITEM_LIST_CONTAINER.id) ItemListContainerViewHolder(parent)
            else {
                if (viewType == IGroupedSelectorItem.ItemType.DIVIDER.id) DividerViewHolder(parent) else GroupHeaderViewHolder(parent)
            }
        }
    }

    /**
     * The view type is the item's ItemType id, the same ids compared in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].itemType.id

    /**
     * All binding happens in the overload with payloads, which RecyclerView calls for every bind,
     * so this one is left empty.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {}

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = currentList[position]
        when (item.itemType) {
            // Only the last payload counts, and a full bind has no payloads, so the arrow animates
            // only when the newest change was an opened toggle.
            IGroupedSelectorItem.ItemType.GROUP_HEADER ->
                (holder as GroupHeaderViewHolder).bind((item as GroupHeaderItem), payloads.lastOrNull() == PayloadType.TOGGLE_OPENED_STATE)
            IGroupedSelectorItem.ItemType.ITEM_LIST_CONTAINER ->
                (holder as ItemListContainerViewHolder).bind(item as ItemListContainer)
            else -> {}
        }
    }

    object DiffCallback : DiffUtil.ItemCallback<IGroupedSelectorItem>() {

        /**
         * Identity is the id alone, while areContentsTheSame uses data-class equality, so a change
         * in any field of an item (a header's label or selected flag, for example) triggers a
         * rebind.
         */
        override fun areItemsTheSame(oldItem: IGroupedSelectorItem, newItem: IGroupedSelectorItem) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: IGroupedSelectorItem, newItem: IGroupedSelectorItem) = oldItem == newItem

        /**
         * This assumes an id keeps its item type across lists, because newItem is cast to
         * GroupHeaderItem whenever oldItem is one.
         */
        override fun getChangePayload(oldItem: IGroupedSelectorItem, newItem: IGroupedSelectorItem): Any? {
            // Only a change of the opened state is animated on rebind
            if (oldItem.itemType == IGroupedSelectorItem.ItemType.GROUP_HEADER && (oldItem as GroupHeaderItem).opened != (newItem as GroupHeaderItem).opened) {
                // If the opened flag and the label change together, this payload is still sent,
                // and bind updates the text while it animates the arrow.
                return PayloadType.TOGGLE_OPENED_STATE
            } else return super.getChangePayload(oldItem, newItem)
        }
    }

    abstract inner class BaseViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) : RecyclerView.ViewHolder(parent.inflateView(layoutRes))

    inner class GroupHeaderViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.grouped_selector_group_header_item) {

        /**
         * This click listener is separate from the row's, so tapping the radio reports
         * onGroupRadioClick and tapping elsewhere on the row reports onGroupClick.
         */
        private val radioButton: RadioButton = itemView.requireViewById<RadioButton>(R.id.rbSector).apply {
            setOnClickListener { view -> onRadioClicked(view) }
        }
        private val arrow: ImageView = itemView.findViewById(R.id.ivArrow)
        /**
         * One animator is reused for the holder's lifetime. It is cancelled on a non-animated bind
         * so that a running rotation cannot overwrite the value set directly.
         */
        private val arrowAnimator = arrow.animate()

        fun bind(groupHeaderItem: GroupHeaderItem, animate: Boolean) {
            if (!animate) arrowAnimator.cancel()
            radioButton.text = groupHeaderItem.label
            radioButton.isChecked = groupHeaderItem.selected
            // Opened turns the arrow to -180 degrees and closed back to 0, so opening animates 0
            // to -180.
            val rotation = if (groupHeaderItem.opened) -180f else 0f
            if (animate) {
                arrowAnimator.rotation(rotation)
            } else {
                arrow.rotation = rotation
            }
        }

        init {
            itemView.setOnClickListener { view -> onItemClicked(view) }
        }

        private fun onRadioClicked(view: View) {
            // The item is fetched when the click happens rather than kept from bind; if the lookup
            // gives null, no callback is made.
            val groupHeaderItem = getItemForHolder(this, currentList, GroupHeaderItem::class.java)
            groupHeaderItem?.run {
                listener.onGroupRadioClick(groupId)
            }
        }

        private fun onItemClicked(view: View) {
            val groupHeaderItem = getItemForHolder(this, currentList, GroupHeaderItem::class.java)
            groupHeaderItem?.run {
                listener.onGroupClick(groupId)
            }
        }
    }

    inner class ItemListContainerViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.grouped_selector_item_list_container) {

        private val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)

        fun bind(itemListContainer: ItemListContainer) {
            // Every bind sets a new click listener that captures the current item and container.
            fun Chip.bind(item: ItemListContainer.Item) {
                setOnClickListener { view -> onChipClicked(this, item, itemListContainer, view) }
                text = item.label
                closeIcon = null
                isChecked = item.isSelected
            }

            // Chip views are reused. With 5 chips and 3 items, 2 are removed starting at index 3.
            // With 2 chips and 4 items, 2 more are inflated and appended.
            val adapterSize = itemListContainer.itemList.size
            var diff = chipGroup.childCount - adapterSize
            if (diff > 0) chipGroup.removeViews(adapterSize, diff)
            else if (diff < 0) {
                while (diff < 0) {
                    // attachToRoot set to true adds each inflated view straight to the chip group.
                    layoutInflater.inflate(R.layout.scanner_filters_option, chipGroup, true)
                    diff++
                }
            }
            // After the resize there is a child at every index in the list. Each child is cast to
            // Chip, so the inflated layout's root must be a Chip.
            itemListContainer.itemList.forEachIndexed { chipIndex, item ->
                val chip = chipGroup.getChildAt(chipIndex) as Chip
                chip.bind(item)
            }
        }

        init {
            itemView.setOnClickListener { view -> onContainerClicked(view) }
        }

        private fun onContainerClicked(v: View) {
            val itemListContainer = getItemForHolder(this, currentList, ItemListContainer::class.java)
            itemListContainer?.run {
                listener.onGroupClick(groupId)
            }
        }

        private fun onChipClicked(chip: Chip, item: ItemListContainer.Item, itemListContainer: ItemListContainer, v: View) {
            // The chip is checked at once; the next bind sets it again from item.isSelected.
            chip.isChecked = true
            listener.onItemClick(item.id, itemListContainer.groupId)
        }
    }

    inner class DividerViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.separator_1dp) {
        init {
            val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // The divider is indented at its start by the nav_m dimension. Assigning layoutParams
            // back makes the view apply the change.
            params.marginStart = ResourceUtils.dimensionPixels(R.dimen.nav_m)
            itemView.layoutParams = params
        }
    }

    /**
     * Apart from checking a tapped chip, the adapter changes nothing on these callbacks. Opening,
     * closing and selection show only once a new list is submitted.
     */
    interface Listener {
        fun onGroupClick(groupId: String)

        fun onGroupRadioClick(groupId: String)

        fun onItemClick(itemId: String, groupId: String)
    }

    /**
     * This is the only payload: DiffCallback sends it and onBindViewHolder reads it.
     */
    enum class PayloadType {
        TOGGLE_OPENED_STATE
    }
}
