package app.table

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SingleItemAdapter(
    val createViewHolder: (ViewGroup) -> RecyclerView.ViewHolder,
    val bindViewHolder: (RecyclerView.ViewHolder, Any) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set by updateFullScreenItem before the first bind, or the lateinit read throws.
     */
    lateinit var fullScreenItem: Any
    fun updateFullScreenItem(item: Any) {
        fullScreenItem = item
        notifyItemChanged(0)
    }

    /**
     * There is always exactly one row, so binding ignores position and only row 0 is refreshed.
     */
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createViewHolder(parent)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindViewHolder(holder, fullScreenItem)
}
