/*
 * Keeps an in-memory list of trade filters and shows each one as a chip with a close icon. The
 * owner replaces the list with setFilters or submitFilters, or edits it with addFilter and
 * removeFilter. A tap on a close icon only reports the filter to the listener and leaves the chip
 * in place. The chip goes away only when the owner calls back into this adapter.
 */
package atws.activity.trades.unlimited

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import atws.activity.trades.filtertrades.FilterTradesViewModel
import atws.app.R
import com.google.android.material.chip.Chip

/**
 * The strip of active trade filters: one closable chip per filter. Closing a chip hands its filter
 * to the listener (onFilterApplied), clearing all of them calls onFiltersCleared.
 */
class FilterPillsAdapter(private val listener: UnlimitedTradesListener) : RecyclerView.Adapter<FilterPillsAdapter.PillViewHolder>() {

    private val filters = ArrayList<FilterTradesViewModel.TradeFilter>()

    class PillViewHolder(val chip: Chip) : RecyclerView.ViewHolder(chip)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PillViewHolder {
        val chip = LayoutInflater.from(parent.context).inflate(R.layout.filter_chip_item, parent, false) as Chip
        chip.isCloseIconVisible = true
        return PillViewHolder(chip)
    }

    override fun onBindViewHolder(holder: PillViewHolder, position: Int) {
        val filter = filters[position]
        holder.chip.text = filter.name
        holder.chip.setOnCloseIconClickListener {
            // The position is read when the icon is tapped, because the position seen in
            // onBindViewHolder can be stale after inserts or removals. NO_POSITION means the row
            // is already leaving, and the tap is ignored.
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) {
                val removed = filters[index]
                listener.onFilterApplied(removed)
            }
        }
    }

    override fun getItemCount(): Int = filters.size

    /**
     * Returns the backing list itself, so callers see the adapter's later changes.
     */
    fun getFilters(): List<FilterTradesViewModel.TradeFilter> = filters

    /**
     * Shows exactly the given filters.
     */
    fun submitFilters(newFilters: List<FilterTradesViewModel.TradeFilter>) {
        setFilters(newFilters)
    }

    fun setFilters(newFilters: List<FilterTradesViewModel.TradeFilter>?) {
        filters.clear()
        // A null list leaves no chips.
        newFilters?.let { filters.addAll(it) }
        notifyDataSetChanged()
    }

    fun addFilter(filter: FilterTradesViewModel.TradeFilter) {
        // Duplicates are found with equals, so adding the same filter twice still shows one chip.
        if (!filters.contains(filter)) {
            filters.add(filter)
            notifyItemInserted(filters.size - 1)
        }
    }

    fun removeFilter(filter: FilterTradesViewModel.TradeFilter) {
        val index = filters.indexOf(filter)
        if (index >= 0) {
            filters.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Drops the chips without telling the listener.
     */
    fun clear() {
        filters.clear()
        notifyDataSetChanged()
    }

    /**
     * The user cleared every filter.
     */
    fun clearAll() {
        clear()
        listener.onFiltersCleared()
    }
}
