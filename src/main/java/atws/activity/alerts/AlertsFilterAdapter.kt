/*
 * Shows one row per filter category, each with a title and a chip for every filter in it. Which
 * filters are selected is kept in one set owned by the adapter. The set starts from the
 * constructor list, chip clicks add or remove filters, and getSelectedFilters hands back a copy.
 */
package atws.activity.alerts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class AlertsFilterAdapter(list: List<AlertsFilterType?>?):  RecyclerView.Adapter<AlertsFilterAdapter.FilterCategoryViewHolder>() {

    /**
     * Being a set, a filter given twice in the starting list is held once.
     */
    private val selectedFilters = mutableSetOf<AlertsFilterType?>()

    init {
        // A null list leaves the selection empty, so every chip starts unchecked.
        list?.let { it -> selectedFilters.addAll(it) }
    }

    /**
     * Returns a new list, so later chip clicks do not change a list already handed out.
     */
    fun getSelectedFilters() = selectedFilters.toList()

    inner class FilterCategoryViewHolder(private val parent:  ViewGroup, private val inflater:  LayoutInflater) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.filter_trades_item, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.title_textview)
        private val chipGroup = itemView.findViewById<ChipGroup>(R.id.filter_items_chipgroup)
        private fun getSelectedSet(adapter: AlertsFilterAdapter) = adapter.selectedFilters

        // Toggles the filter's membership in the selected set
        private fun onChipClicked(adapter: AlertsFilterAdapter, type: AlertsFilterType, view: View) {
            if(getSelectedSet(adapter).contains(type)) {
                getSelectedSet(adapter).remove(type)
            } else {
                getSelectedSet(adapter).add(type)
            }
        }
        fun bind(category: AlertsFilterCategory) {
            titleView.text = category.title()
            // Holders are reused, so old chips are dropped before this category's chips are added.
            chipGroup.removeAllViews()
            val adapter = this@AlertsFilterAdapter

            category.filters.forEach { item ->
                val chip = inflater.inflate(R.layout.filter_chip_item, parent, false) as Chip
                chip.text = item.title()
                // The checked state is read from the shared set, so a chip stays correct after
                // rebinding.
                chip.isChecked = getSelectedSet(adapter).contains(item)
                chip.setOnClickListener {
                    onChipClicked(adapter, item, it)
                }
                chipGroup.addView(chip)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterCategoryViewHolder {
        return FilterCategoryViewHolder(parent, LayoutInflater.from(parent.context))
    }

    /**
     * Row count and order follow AlertsFilterCategory.entries, which bindCategory indexes by
     * position.
     */
    override fun getItemCount() = AlertsFilterCategory.entries.size
    private fun bindCategory(holder: FilterCategoryViewHolder, position: Int) = holder.bind(AlertsFilterCategory.entries[position])
    override fun onBindViewHolder(holder: FilterCategoryViewHolder, position: Int) {
        bindCategory(holder, position)
    }


}
