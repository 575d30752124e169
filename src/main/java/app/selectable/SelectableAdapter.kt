/*
 * Shows a list of SelectableItem rows, each with a check box and a title, through a diffing
 * ListAdapter. Toggling a box writes checkedState 1 or 0 back into the item and reapplies its lock
 * state. Clicking a row toggles the box, or shows a watchlist-full snackbar when the row is
 * locked. The listener logic lives in the Handlers companion, which receives the holder and
 * adapter, so each event looks up the item by the holder's current position.
 */
package app.selectable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil
import resources.StringResources

class SelectableAdapter : ListAdapter<SelectableItem, RecyclerView.ViewHolder>(SelectableItem.SelectableItemDiffCallback.instance) {
    private var inflater: LayoutInflater? = null

    fun bindItem(holder: SelectableViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        // The inflater is created from the first parent's context and reused for every later
        // holder.
        val inflater = inflater ?: LayoutInflater.from(parent.context).also { inflater = it }
        val view = inflater.inflate(R.layout.selectable_item, parent, false)
        return SelectableViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as SelectableViewHolder, position)
    }


    inner class SelectableViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        val titleView: TextView = itemView.findViewById(R.id.title)
        private val defaultBackground = itemView.background

        init {
            // The listeners are attached once per holder. They resolve the item at event time, so
            // they stay correct after the holder is rebound to another position.
            checkBox.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onCheckedChanged(this, this@SelectableAdapter, buttonView, isChecked)
            }

            itemView.setOnClickListener { v: View -> onItemClick(this, v) }
        }

        fun bind(item: SelectableItem) {
            // Only checkedState 1 counts as checked. Setting isChecked here fires the listener
            // when the box state changes, and the listener writes the same state back.
            checkBox.isChecked = item.checkedState == 1
            titleView.text = item.title
            applyState(item)
        }

        fun applyState(o: SelectableItem) {
            // A non-selectable item is locked only while unchecked, so a checked one can still be
            // unchecked. Any other item has the lock removed.
            if (!o.isSelectable && o.checkedState != 1) {
                selected = true
                checkBox.isClickable = false
                // A locked row is tinted with the theme's disabled colour. The else branch
                // restores the background captured when the holder was created.
                itemView.setBackgroundColor(BaseUIUtil.getThemeColorForView(itemView, R.attr.colorOnSurfaceDisabled))
            } else {
                selected = false
                checkBox.isClickable = true
                itemView.background = defaultBackground
            }
        }

        // Set once the item can no longer be checked; clicks then show the "watchlist full" message
        var selected: Boolean = false
    }

    companion object Handlers {
        fun onCheckedChanged(holder: SelectableViewHolder, adapter: SelectableAdapter, buttonView: CompoundButton?, isChecked: Boolean) {
            // NO_POSITION means the holder is not bound to an adapter item, so the event is
            // ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val o: SelectableItem? = getItemAt(adapter, position)
                o!!.checkedState = if (isChecked) 1 else 0
                holder.applyState(o)
            }
        }

        fun getItemAt(adapter: SelectableAdapter, position: Int): SelectableItem { return adapter.getItem(position) }

        fun onItemClick(holder: SelectableViewHolder, v: View?) {
            if (holder.selected) {
                BaseUIUtil.showMessageSnackbar(holder.itemView.context, holder.itemView, StringResources.getString(R.string.WATCHLIST_FULL), false)
            } else {
                // Toggling the box fires the checked-change listener, so a row click updates the
                // item through the same path as a tap on the box.
                holder.checkBox.isChecked = !holder.checkBox.isChecked
            }

        }
    }
}
