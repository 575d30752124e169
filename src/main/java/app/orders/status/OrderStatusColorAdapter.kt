/*
 * Fills a RecyclerView with one row per entry of OrderStatusColors.definitions, in that list's
 * order. Each row is the single text view of the platform's one-line list item, and
 * ImpactOrderParamImpact.setImpactText receives the entry's colour and explaining string together
 * with that view.
 */
package app.orders.status

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.orders.editors.ImpactOrderParamImpact

/**
 * The legend of the order status colours: one row a colour, its dot followed by its meaning.
 */
class OrderStatusColorAdapter : RecyclerView.Adapter<OrderStatusColorAdapter.DefinitionHolder>() {

    class DefinitionHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefinitionHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return DefinitionHolder(view.findViewById(android.R.id.text1))
    }

    override fun onBindViewHolder(holder: DefinitionHolder, position: Int) {
        // The position indexes the same list that getItemCount sizes, so it always stays in range.
        val (color, resId) = OrderStatusColors.definitions[position]
        ImpactOrderParamImpact.setImpactText(color, resId, holder.text)
    }

    override fun getItemCount(): Int = OrderStatusColors.definitions.size
}
