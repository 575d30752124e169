package atws.activity.trades.symbolsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import atws.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType
import atws.activity.trades.symbolsearch.SymbolSearchViewModel.SymbolItem

/**
 * The symbol rows of the symbol search, each with a check mark. A tap toggles the row and tells
 * the listener which symbol filter changed and whether it is now selected.
 */
class SymbolSearchAdapter(private val onSymbolToggled: (TradeFilter, Boolean) -> Unit) : RecyclerView.Adapter<SymbolSearchAdapter.SymbolViewHolder>() {

    private val items = mutableListOf<SymbolItem>()

    fun setItems(list: List<SymbolItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun selectAll() {
        items.forEach { it.isSelected = true }
        notifyDataSetChanged()
    }

    /**
     * Clears every selected row and gives back the rows that were selected.
     */
    fun clearSelection(): List<SymbolItem> {
        val cleared = items.filter { it.isSelected }
        cleared.forEach { it.isSelected = false }
        if (cleared.isNotEmpty()) {
            notifyDataSetChanged()
        }
        return cleared
    }

    /**
     * Draws the row of the symbol again after its selection changed elsewhere.
     */
    fun refresh(symbol: String) {
        items.forEachIndexed { index, item ->
            if (item.symbol == symbol) notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder =
        SymbolViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false))

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) = holder.bind(items[position])

    inner class SymbolViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: CheckedTextView = view.findViewById(android.R.id.text1)

        fun bind(item: SymbolItem) {
            text.text = item.symbol
            text.isChecked = item.isSelected
            itemView.setOnClickListener {
                item.isSelected = !item.isSelected
                text.isChecked = item.isSelected
                onSymbolToggled(TradeFilter(item.symbol, TradeFilterType.SYMBOL), item.isSelected)
            }
        }
    }
}
