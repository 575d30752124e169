/*
 * Shows TextPairRow items as title and subtitle rows in a RecyclerView, diffed through
 * TextPairDiffCallback.
 */
package atws.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import listeners.TextPairRow

class TextPairAdapter : ListAdapter<TextPairRow, TextPairAdapter.TextPairViewHolder>(TextPairDiffCallback) {
    class TextPairViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root = view
        /**
         * Views are looked up once per holder and reused across rebinds.
         */
        val title = view.findViewById<TextView>(ViewIds.textPairTitle)
        val subtitle = view.findViewById<TextView>(ViewIds.textPairSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextPairViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the item view itself.
        return TextPairViewHolder(inflater.inflate(LayoutIds.textPairItem, parent, false))
    }

    override fun onBindViewHolder(holder: TextPairViewHolder, position: Int) {
        val item = getItem(position)
        holder.title.text = item.title
        // Both texts are always set, so a recycled holder never keeps the previous row's subtitle.
        holder.subtitle.text = item.subtitle
    }
}
