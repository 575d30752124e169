/*
 * Binds OptionalTextRow items to label and value rows in a RecyclerView, with list diffing done by
 * OptionalTextDiffCallback. Each bound row shows its label and either its value or a missing-value
 * placeholder when the value is null. It also shows a separator unless it is the last row.
 */
package atws.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import listeners.OptionalTextRow
import resources.StringResources

class OptionalTextAdapter : ListAdapter<OptionalTextRow, OptionalTextAdapter.OptionalTextViewHolder>(
    OptionalTextDiffCallback
) {
    class OptionalTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label = view.findViewById<TextView>(ViewIds.optionalTextLabel)
        val value = view.findViewById<TextView>(ViewIds.optionalTextValue)
        val separator = view.findViewById<View>(ViewIds.optionalTextSeparator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionalTextViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return OptionalTextViewHolder(inflater.inflate(LayoutIds.optionalTextItem, parent, false))
    }

    override fun onBindViewHolder(holder: OptionalTextViewHolder, position: Int) {
        val item = getItem(position)

        // No separator below the last row
        holder.separator.isVisible = (itemCount - 1 == position).not()

        holder.label.text = item.label
        // Both branches set the text, so a recycled view never keeps the previous row's value.
        if (item.value != null) {
            holder.value.text = item.value
        } else {
            holder.value.text = StringResources.resolveString(StringIds.missingValue)
        }
    }
}
