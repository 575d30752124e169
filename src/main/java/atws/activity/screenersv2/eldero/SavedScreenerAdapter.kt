package atws.activity.screenersv2.eldero

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * The saved screeners by name; a click opens the screener through the view model.
 */
class SavedScreenerAdapter(private val viewModel: EldeRoViewModel) :
    ListAdapter<ISavedScreenerItem, SavedScreenerAdapter.SavedScreenerViewHolder>(DIFF) {

    class SavedScreenerViewHolder(val nameView: TextView) : RecyclerView.ViewHolder(nameView)

    override fun getItemViewType(position: Int): Int = getItem(position).itemType.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedScreenerViewHolder =
        SavedScreenerViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        )

    override fun onBindViewHolder(holder: SavedScreenerViewHolder, position: Int) {
        val item = getItem(position) as SavedScreenerItem
        holder.nameView.text = item.name
        holder.nameView.setOnClickListener { viewModel.onSavedScreenerClicked(item) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ISavedScreenerItem>() {
            override fun areItemsTheSame(oldItem: ISavedScreenerItem, newItem: ISavedScreenerItem) = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ISavedScreenerItem, newItem: ISavedScreenerItem) = oldItem == newItem
        }
    }
}
