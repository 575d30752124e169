/*
 * Base adapter for lists of DescribedItem rows, each with a title, description, icon and checkbox.
 * Items live in one private list that the items property replaces wholesale, and binding fills a
 * holder's views. The holder keeps its checkbox matched to the selected state without feedback. A
 * user toggle becomes a click on the row, so selection is handled in one place.
 */
package atws.shared.activity.orders.oe2

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import atws.shared.ui.SelectableAdapter
import control.AppType
import localization.LocalizedStrings
import app.orders.ui.DescribedItem
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import utils.inflateView

abstract class SelectableItemAdapter<T : DescribedItem, VH : SelectableItemAdapter.SelectableItemViewHolder<T>> : SelectableAdapter<T, VH>() {
    /**
     * items returns this same instance, typed as read-only.
     */
    private val itemList: MutableList<T> = mutableListOf()

    /**
     * Setting replaces the contents of the same list instance, then redraws every row.
     */
    var items: List<T>
        get() = itemList
        set(list) {
            // Assigning items its own current value leaves it empty, since the getter returns this
            // list and clear() runs before addAll.
            itemList.clear()
            itemList.addAll(list)
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): T {
        return itemList[position]
    }

    /**
     * For item classes without equals this matches by reference, so the same instances must be
     * looked up.
     */
    override fun indexOfItem(item: T): Int {
        return itemList.indexOf(item)
    }

    open fun onBindItemViewHolder(holder: VH, position: Int) {
        // The base preparation runs before the text and icon are set.
        super.prepareViewHolder(holder, position)
        holder.bindItem(getItem(position))
    }

    open class SelectableItemViewHolder<T : DescribedItem>(parent: ViewGroup, adapter: SelectableItemAdapter<T, *>, layout: Int = LayoutIds.selectableItem) : SelectableAdapter.ItemViewHolder(parent.inflateView(layout), adapter) {
        val titleView: TextView = itemView.findViewById(ViewIds.title)
        val descriptionView: TextView = itemView.findViewById(ViewIds.description)
        val checkBox: CheckBox = itemView.findViewById(ViewIds.checkBox)
        val iconView: ImageView = itemView.findViewById(ViewIds.icon)
        /**
         * Kept in a field so setSelectedState can detach and reattach the same listener.
         */
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { button, boolean ->
            handleCheckedChange(this, button, boolean)
        }

        init {
            // For one app type the icon is left untinted by clearing the tint the layout applies.
            if (AppType.hsbc()) {
                iconView.imageTintList = null
            }
        }

        override fun setSelectedState(value: Boolean) {
            super.setSelectedState(value)
            // Without detaching first, setting isChecked here would call handleCheckedChange and
            // click the row again.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = value
            checkBox.setOnCheckedChangeListener(checkedChangeListener)
            updateContentDescription()
        }

        fun bindItem(item: T) {
            titleView.text = item.title
            descriptionView.text = describeItem(item)
            iconView.setImageResource(item.getIconResource(iconView.context))
            // Binding attaches the listener too, so toggles work on a holder that has never passed
            // through setSelectedState.
            checkBox.setOnCheckedChangeListener(checkedChangeListener)
        }

        open fun describeItem(item: T): String {
            return LocalizedStrings.getString(item.descriptionResource)
        }

        fun updateContentDescription() {
            val title = titleView.text
            val description = descriptionView.text
            // The spoken state follows the checkbox's activated flag, not its checked flag.
            val state = LocalizedStrings.getString(if (checkBox.isActivated) StringIds.activatedState else StringIds.notActivatedState)
            itemView.contentDescription = "$title $description $state"
        }

        companion object {
            fun handleCheckedChange(holder: SelectableItemViewHolder<*>, buttonView: CompoundButton, isChecked: Boolean) {
                // A row that is already activated ignores toggles; otherwise the toggle is
                // forwarded as a click on the whole row.
                if (holder.itemView.isActivated)
                    return

                holder.itemView.performClick()
            }
        }
    }
}
