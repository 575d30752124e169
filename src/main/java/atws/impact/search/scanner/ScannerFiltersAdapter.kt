package atws.impact.search.scanner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * The filter groups of a scanner, one row each: the group name and a chip per option. In a group
 * one option is chosen at a time, several in a multiple-choice group; choosing again unchooses.
 */
class ScannerFiltersAdapter : RecyclerView.Adapter<ScannerFiltersAdapter.GroupHolder>() {

    private var groups: Array<ScannerFiltersSubscription.FilterGroup> = emptyArray()

    /**
     * The chosen options, in the order they were chosen.
     */
    val optionList: MutableList<ScannerFiltersSubscription.ScannerFilterOption> = ArrayList()

    fun getSelectedOptions(): List<ScannerFiltersSubscription.ScannerFilterOption> = ArrayList(optionList)

    /**
     * Shows the groups. Of the options chosen before, those that the groups still offer stay
     * chosen.
     */
    fun setFilters(groups: Array<ScannerFiltersSubscription.FilterGroup>, selectedOptions: List<ScannerFiltersSubscription.ScannerFilterOption>?) {
        this.groups = groups
        optionList.clear()
        if (selectedOptions != null) {
            for (group in groups) {
                group.options.filterTo(optionList) { selectedOptions.contains(it) }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder =
        GroupHolder(LayoutInflater.from(parent.context).inflate(R.layout.scanner_filters_group, parent, false))

    override fun onBindViewHolder(holder: GroupHolder, position: Int) {
        holder.bind(groups[position])
    }

    private fun onOptionClicked(group: ScannerFiltersSubscription.FilterGroup, option: ScannerFiltersSubscription.ScannerFilterOption) {
        if (optionList.contains(option)) {
            optionList.remove(option)
        } else {
            if (!group.multiple) {
                optionList.removeAll(group.options)
            }
            optionList.add(option)
        }
        notifyItemChanged(groups.indexOf(group))
    }

    inner class GroupHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.filter_group_title)
        private val chips: ChipGroup = view.findViewById(R.id.filter_group_options)

        fun bind(group: ScannerFiltersSubscription.FilterGroup) {
            title.text = group.name
            chips.removeAllViews()
            val inflater = LayoutInflater.from(chips.context)
            for (option in group.options) {
                val chip = inflater.inflate(R.layout.scanner_instruments_option, chips, false) as Chip
                chip.text = option.displayValue ?: option.value ?: option.code
                chip.isCheckable = true
                chip.isChecked = optionList.contains(option)
                chip.setOnClickListener { onOptionClicked(group, option) }
                chips.addView(chip)
            }
        }
    }
}
