/*
 * Renders FilterLogic.sections as one flat RecyclerView list: a header at each section's first
 * position, followed by its rows. Empty sections take no positions. Position lookups walk the
 * sections and add up Section.count, which includes the header. Clicking a row or "show all"
 * changes FilterLogic, which rebuilds its sections, and then every position is redrawn.
 */
package app.contractsearch

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.inflateView

internal class FilterAdapter(
    val logic: FilterLogic
) : RecyclerView.Adapter<FilterAdapter.BaseHolder>() {

    companion object {}

    abstract inner class BaseHolder(
        parent: ViewGroup,
        layoutRes: Int
    ) : RecyclerView.ViewHolder(parent.inflateView(layoutRes))

    inner class HeaderHolder(parent: ViewGroup) : BaseHolder(parent, R.layout.filter_header) {

        fun bind(selectedSection: Boolean) = itemView.run {
            findViewById<TextView>(R.id.title).setText(if (selectedSection) R.string.AVAILABLE else R.string.ADDED)
            findViewById<TextView>(R.id.show_all).run {
                // The disabled section's header shows "show all" only when nothing is enabled. The
                // enabled section's header shows it whenever anything is disabled.
                visibility = if ((!selectedSection && logic.hasDisabled) || (selectedSection && !logic.hasEnabled)) View.VISIBLE else View.GONE
                setOnClickListener {
                    logic.enableAll()
                    // enableAll rebuilds the sections and moves rows between them, so all
                    // positions change and a full refresh is needed.
                    notifyDataSetChanged()
                }
            }
        }
    }

    inner class RowHolder(parent: ViewGroup) : BaseHolder(parent, R.layout.filter_row) {

        fun bind(filterSecType: FilterLogic.FilterRow) = itemView.run {
            setOnClickListener {
                logic.toggle(filterSecType.secType)
                notifyDataSetChanged()
            }
            findViewById<TextView>(R.id.title).setText(filterSecType.title)
            val img = findViewById<ImageView>(R.id.ic_state)
            // FilterRow.selected holds the disabled flag set in FilterLogic.rebuild. True draws
            // the accent plus icon, and false draws the red minus icon.
            if (filterSecType.selected) {
                img.setImageResource(R.drawable.circle_outlined_plus)
                img.imageTintList =
                    BaseUIUtil.getThemeColorStateList(img.context, R.attr.colorAccent)
            } else {
                img.setImageResource(R.drawable.circle_outlined_minus)
                img.imageTintList =
                    BaseUIUtil.getThemeColorStateList(img.context, R.attr.fg_red_100)
            }
        }
    }

    override fun getItemCount(): Int {
        var count = 0
        for (section in logic.sections) {
            count += section.count
        }
        return count
    }

    /**
     * Example with 2 enabled and 1 disabled types: the counts are 3 and 2, so positions 0 and 3
     * are headers (type 0). Positions 1, 2 and 4 are rows (type 1).
     */
    override fun getItemViewType(position: Int): Int {
        var type = 1
        var i = 0
        for (section in logic.sections) {
            if (i == position) {
                type = 0; break
            }
            i += section.count
        }
        return type
    }

    fun getRowAt(position: Int): FilterLogic.FilterRow {
        var i = 0
        for (section in logic.sections) {
            if (position < section.count + i) {
                // Using the same example, position 4 fails 4 < 3 in the first section. Then i
                // becomes 3, 4 < 5 holds, and the result is rows[4 - 4], the first disabled row.
                return section.rows[position - (i + 1)]
            }
            i += section.count
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    fun isSectionAvailable(position: Int): Boolean {
        var i = 0
        for (section in logic.sections) {
            // An empty first section has count 0, so the next section starts at the same position.
            // This check skips the empty section so its header is not reported.
            if (i == position && section.count != 0) {
                return section.isDisabledSection
            }
            i += section.count
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder =
        when (viewType) {
            0 -> HeaderHolder(parent)
            1 -> RowHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        when(holder) {
            is HeaderHolder -> holder.bind(isSectionAvailable(position))
            is RowHolder -> holder.bind(getRowAt(position))
        }
    }
}
