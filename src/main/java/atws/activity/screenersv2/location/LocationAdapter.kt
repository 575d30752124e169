/*
 * Shows screener locations as an indented checkbox list and reports taps to a
 * LocationSelectionListener by location code. The list is diffed by ScreenerLocationItemDiff, and
 * each holder binds one ScreenerLocationItem. On a click, the holder looks its item up again in
 * currentList, so the listener gets the code of the row as it stands at that moment.
 */
package atws.activity.screenersv2.location

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import locationselector.ScreenerLocationItemDiff
import resources.StringResources
import utils.getItemForHolder
import utils.inflateView

class LocationAdapter(
    private val listener: LocationSelectionListener,
) : ListAdapter<ScreenerLocationItem, LocationAdapter.LocationViewHolder>(ScreenerLocationItemDiff.callback) {
    /**
     * Pixel inset per indent level, read once when the adapter is built.
     */
    private val inset = StringResources.getDimensionPixelSize(R.dimen.screener_location_selector_item_inset)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = LocationViewHolder(parent)

    fun bindItem(holder: LocationViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    override fun onBindViewHolder(
        holder: LocationViewHolder,
        position: Int
    ) {
        bindItem(holder, position)
    }

    inner class LocationViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.screener_location_selector_item_view_holder)) {
        private val guideline: Guideline = itemView.requireViewById(R.id.guideLineStart)
        private val checkboxContainer: ViewGroup = itemView.requireViewById(R.id.cbSelectedContainer)
        private val checkBox: CheckBox = itemView.requireViewById(R.id.cbSelected)
        private val label: TextView = itemView.requireViewById(R.id.tvLabel)

        init {
            // The whole row and the checkbox container both send the same selection.
            itemView.setOnClickListener {
                notifySelection()
            }
            checkboxContainer.setOnClickListener {
                notifySelection()
            }
        }

        private fun notifySelection() {
            // Resolves this holder's item from currentList; when no item is found, no callback
            // fires.
            getItemForHolder(this@LocationViewHolder, currentList, ScreenerLocationItem::class.java)?.let {
                listener.onLocationSelected(it.code)
            }
        }

        internal fun bind(item: ScreenerLocationItem) {
            // Indent grows linearly: an indentAmount of 2 with a 16 px inset puts the guideline at
            // 32 px.
            guideline.setGuidelineBegin(item.indentAmount * inset)
            checkBox.isChecked = item.isSelected
            label.text = item.displayName
        }
    }

    /** Notifies consumers about particular location item selection. */
    fun interface LocationSelectionListener {
        fun onLocationSelected(locationCode: String)
    }
}
