package app.table

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter for a list that always shows exactly one row: the holder is made by createViewHolder
 * and filled with the current item by bindFullScreenViewHolder.
 */
class SingleItemAdapter<VH : RecyclerView.ViewHolder, T : Any>(
    val createViewHolder: (ViewGroup) -> VH,
    val bindFullScreenViewHolder: (VH, T) -> Unit
) : RecyclerView.Adapter<VH>() {

    /**
     * Must be set by updateFullScreenItem before the first bind, or the lateinit read throws.
     */
    lateinit var fullScreenItem: T
    fun updateFullScreenItem(item: T) {
        fullScreenItem = item
        notifyItemChanged(0)
    }

    /**
     * There is always exactly one row, so binding ignores position and only row 0 is refreshed.
     */
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createViewHolder(parent)
    override fun onBindViewHolder(holder: VH, position: Int) = bindFullScreenViewHolder(holder, fullScreenItem)
}
