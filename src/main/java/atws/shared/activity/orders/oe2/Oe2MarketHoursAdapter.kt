/*
 * Lists market hours choices as checkbox rows, routing RecyclerView's bind call through
 * onBindItemViewHolder.
 */
package atws.shared.activity.orders.oe2

import android.view.ViewGroup

class Oe2MarketHoursAdapter : SelectableItemAdapter<Oe2MarketHoursType, SelectableItemAdapter.SelectableItemViewHolder<Oe2MarketHoursType>>() {
    override fun onBindItemViewHolder(holder: SelectableItemAdapter.SelectableItemViewHolder<Oe2MarketHoursType>, position: Int) {
        super.onBindItemViewHolder(holder, position)
        val item = getItem(position)
        holder.bindItem(item)
        // Rebuilt after binding so the spoken description uses this row's freshly set title and
        // description.
        holder.updateContentDescription()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableItemAdapter.SelectableItemViewHolder<Oe2MarketHoursType> {
        return SelectableItemAdapter.SelectableItemViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: SelectableItemAdapter.SelectableItemViewHolder<Oe2MarketHoursType>, position: Int) {
        onBindItemViewHolder(holder, position)
    }
}
