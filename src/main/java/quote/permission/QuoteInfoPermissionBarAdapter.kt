/*
 * Lists permission icons in a RecyclerView, with one cell per QuoteInfoPermissionBarItem and item
 * changes compared by QuoteInfoPermissionBarDiffCallback. Each view holder resolves its drawable
 * from a local resource ID, or else from a server icon ID through ColumnIconRegistry.
 */
package quote.permission

import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.sydalio.ColumnIconRegistry
import utils.inflateView

internal class QuoteInfoPermissionBarAdapter :
    ListAdapter<QuoteInfoPermissionBarItem, QuoteInfoPermissionBarAdapter.PermissionBarViewHolder>(QuoteInfoPermissionBarDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionBarViewHolder {
        return PermissionBarViewHolder(parent)
    }

    override fun onBindViewHolder(holder: PermissionBarViewHolder, position: Int) {
        val item = currentList[position]
        holder.bind(item)
    }

    /**
     * Each holder inflates its own cell layout into the parent and looks up the ImageView once.
     */
    inner class PermissionBarViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflateView(R.layout.quote_info_permission_bar_cell)) {

        private val icon: ImageView = itemView.findViewById(R.id.ivIcon)

        fun bind(item: QuoteInfoPermissionBarItem) {
            val iconId = item.iconResId
            val serverIconId = item.serverIconId
            // The local resource wins when both IDs are set. With neither set, the drawable is
            // null, which clears any icon left over from a recycled cell.
            val drawable = when {
                iconId != null ->
                    AppCompatResources.getDrawable(itemView.context, iconId)

                serverIconId != null ->
                    ColumnIconRegistry.getDrawable(itemView.context, serverIconId)

                else -> null
            }
            icon.setImageDrawable(drawable)
        }
    }
}
