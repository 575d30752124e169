package impact

import android.view.View
import cymerex.PartitionedViewHolder

/**
 * Wraps exactly one view, and every position maps back to it.
 */
class SingleViewHolder(val rowView: View): PartitionedViewHolder(rowView) {
    // Always hands back the row view this holder was created with
    public override fun getView(rowView: View?, position: Int) = this.rowView
}
