/*
 * Lists criteria pills as Material chips in a RecyclerView and diffs list updates through
 * DiffCallback. Each item's itemType id picks its view type. Criteria chips send taps and
 * close-icon taps to the listener with the item id, and the add chip sends taps to
 * onAddCriteriaRequested. On construction the adapter also adds a spacing decoration to the
 * RecyclerView it is given.
 */
package atws.activity.screenersv2.predefinedtab

import android.content.res.ColorStateList
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.screenersv2.predefinedtab.IScreenerCriteriaPillItem.ItemType
import atws.app.R
import atws.shared.util.BaseUIUtil
import com.google.android.material.chip.Chip
import app.decor.AdapterHolder
import app.decor.SpacingDecoration
import diff.DiffCallback
import resources.StringResources
import utils.inflateView

class CriteriaPillAdapter(recyclerView: RecyclerView, private val listener: CriteriaPillListener) : ListAdapter<IScreenerCriteriaPillItem, CriteriaPillAdapter.PillViewHolder>(DiffCallback) {

    init {
        object : SpacingDecoration.OffsetProvider {
            private val navSpacing = StringResources.getDimen(R.dimen.nav_s)
            /**
             * Adds nav_s spacing after every pill except the last; with three pills, positions 0
             * and 1 get the gap and position 2 gets 0.
             */
            override fun getEndOffset(position: Int) = if (position != currentList.size - 1) navSpacing else 0
        }.run {
            recyclerView.addItemDecoration(SpacingDecoration(this, AdapterHolder(this@CriteriaPillAdapter, recyclerView)))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PillViewHolder {
         // View type ids that match neither type fall back to the add-criteria holder.
         return when(viewType) {
             ItemType.ADD_CRITERIA.id -> AddCriteriaViewHolder(parent)
             ItemType.CRITERIA.id -> CriteriaViewHolder(parent)
             else -> AddCriteriaViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
         return currentList[position].itemType.id
    }

    override fun onBindViewHolder(holder: PillViewHolder, position: Int) {
        val currentItem = currentList[position]
        when (currentItem.itemType) {
            // The add holder is fully set up in its init block, so nothing is bound per position.
            ItemType.ADD_CRITERIA -> { }
            // Both casts rely on the CRITERIA type id having created a CriteriaViewHolder; an item
            // whose itemType is CRITERIA but whose class is not CriteriaPillItem throws
            // ClassCastException.
            ItemType.CRITERIA -> (holder as CriteriaViewHolder).bindCriteria(currentItem as CriteriaPillItem)
        }
    }

    /**
     * Inflates the given layout into parent as the item view; both subclasses cast that view to
     * Chip.
     */
    abstract inner class PillViewHolder(parent: ViewGroup, @LayoutRes layoutId:Int) : RecyclerView.ViewHolder(parent.inflateView(layoutId))

    inner class CriteriaViewHolder(parent: ViewGroup) : PillViewHolder(parent, R.layout.screener_criteria_chip) {
        fun bindCriteria(item: CriteriaPillItem) {
            (itemView as Chip).let {
                it.text = item.title
                // Listeners are set again on every bind, so a recycled chip reports the id of the
                // item it now shows.
                it.setOnClickListener { listener.onCriteriaAction(item.id, isCloseAction = false) }
                it.setOnCloseIconClickListener { listener.onCriteriaAction(item.id, isCloseAction = true) }
            }
        }
    }

    /**
     * Uses the same chip layout as criteria pills and only configures it differently: a plus icon
     * tinted with the accent colour and no close icon.
     */
    inner class AddCriteriaViewHolder(parent: ViewGroup) : PillViewHolder(parent, R.layout.screener_criteria_chip) {
        init {
            (itemView as Chip).let {
                it.setOnClickListener { listener.onAddCriteriaRequested() }
                it.text = StringResources.getString(R.string.ADD_CRITERIA)
                it.isCloseIconVisible = false
                it.chipIcon = AppCompatResources.getDrawable(it.context, R.drawable.circle_plus)
                it.chipIconTint = ColorStateList.valueOf(BaseUIUtil.getThemeColor(it.context, R.attr.colorAccent))
            }
        }
    }

    interface CriteriaPillListener {
        fun onCriteriaAction(criteriaId: String, isCloseAction: Boolean)
        fun onAddCriteriaRequested()
    }
}
