/*
 * Shows sort types in a RecyclerView with single selection, each row inflated from one layout and
 * highlighted through its activated state. Selection state lives in two places: each wrapper's
 * mutable isSelected flag and the adapter's remembered selectedPosition. A row click clears the
 * old row, marks the new one, redraws both and only then reports the chosen SortType to the
 * callback.
 */
package atws.activity.trades.sortselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment.SortType
import atws.app.R

class SortTypeAdapter(
  private val onClickCallback: (SortType) -> Unit
) : ListAdapter<SortTypeAdapter.SortTypeWrapper, SortTypeAdapter.SortTypeViewHolder>(SortTypeWrapper.SortTypeDiffCallback) {

  /**
   * Created from the first parent's context and reused for every later row.
   */
  private var layoutInflater: LayoutInflater? = null
  /**
   * Adapter position of the highlighted row; null until a selected row has been bound or clicked.
   */
  private var selectedPosition: Int? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortTypeViewHolder {
    val layoutInflater = layoutInflater ?: LayoutInflater.from(parent.context).also { this.layoutInflater = it }
    val itemV = layoutInflater.inflate(R.layout.selectable_item2, parent, false)
    return SortTypeViewHolder(itemV)
  }

  override fun onBindViewHolder(holder: SortTypeViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  inner class SortTypeViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val contentView: TextView = itemView.findViewById(R.id.contentTextView)

    fun bind(item: SortTypeWrapper) {
      contentView.setText(item.sortType.title)
      if (item.isSelected) {
        // Recording the position while binding lets the first click clear a row that was
        // preselected rather than clicked.
        selectedPosition = bindingAdapterPosition
        contentView.isActivated = true
      } else {
        contentView.isActivated = false
      }
      // The listener is set again on every bind so a recycled holder always captures the item it
      // currently shows.
      itemView.setOnClickListener { view -> onItemClicked(item, this@SortTypeAdapter, this, view) }
    }

    private fun onItemClicked(
      item: SortTypeWrapper,
      adapter: SortTypeAdapter,
      holder: SortTypeViewHolder,
      view: View
    ) {
      val sortType = item.sortType
      // With row 2 selected and row 4 tapped, row 2's flag is cleared and it is redrawn, then row
      // 4 is flagged, remembered and redrawn before the callback gets its SortType.
      adapter.selectedPosition.let {
        // Deselect the previously selected item, if any
        if (it != null && it != RecyclerView.NO_POSITION) {
          adapter.getItem(it)?.isSelected = false
          adapter.notifyItemChanged(it)
        }
      }
      item.isSelected = true
      adapter.selectedPosition = holder.bindingAdapterPosition
      adapter.notifyItemChanged(holder.bindingAdapterPosition)
      adapter.onClickCallback(sortType)
    }
  }

  data class SortTypeWrapper(val sortType: SortType, var isSelected: Boolean) {

    object SortTypeDiffCallback : DiffUtil.ItemCallback<SortTypeWrapper>() {

      override fun areItemsTheSame(oldItem: SortTypeWrapper, newItem: SortTypeWrapper): Boolean {
        return oldItem == newItem
      }

      override fun areContentsTheSame(oldItem: SortTypeWrapper, newItem: SortTypeWrapper): Boolean {
        // Contents differ when only the selection flag flips, so DiffUtil redraws that row.
        return oldItem.sortType == newItem.sortType && oldItem.isSelected == newItem.isSelected
      }
    }
  }
}
