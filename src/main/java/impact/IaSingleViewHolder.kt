package impact

import android.view.View
import cymerex.PartitionedViewHolder

/**
 * The hidden section row of the impact partitioned portfolio: one view for every position.
 */
class IaSingleViewHolder(private val rowView: View) : PartitionedViewHolder(rowView) {
    override fun getView(rowView: View?, position: Int): View = this.rowView
}
