/*
 * Feeds a RecyclerView with one cell per web app column of a row layout, each bound to the same
 * record, followed by a trailing add element cell that opens the columns chooser. updateColumns
 * stores the layout, rebuilds the cells and refreshes the whole list. Clicking a column cell runs
 * the caller's runnable.
 */
package app.sydalio

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import resources.StringResources
import atws.activity.sydalio.WebAppColumnsChooserActivity
import atws.app.R
import atws.shared.sydalio.WebAppColumn
import atws.shared.ui.table.RowLayout
import atws.shared.util.ScreenMetrics
import control.Record
import utils.inflateView

class SydaLioAdapter(
    private val activity: Activity,
    private val clickRunnable: Runnable
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var layout: RowLayout? = null
  private val items = mutableListOf<RecordColumnCell>()
  /**
   * A quarter of the screen width that remains after two nav gaps and the add element width, using
   * integer division; for example, 1080 - 2*16 - 120 = 928 gives 232.
   */
  private val itemWidth =
      (ScreenMetrics.getWidthPixels(activity) - StringResources.getDimensionPixelSize(R.dimen.nav_gap) * 2 -
          StringResources.getDimensionPixelSize(R.dimen.add_element_item_width)) / 4

  private fun openColumnsChooser() {
    layout?.let {
      WebAppColumnsChooserActivity.launchWithSecTypeAndTitle(
          activity,
          it,
          it.secType,
          StringResources.getString(R.string.CUSTOMIZE_METRICS))
    }
  }

  fun updateColumns(layout: RowLayout, record: Record) {
    this.layout = layout
    items.clear()
    items.addAll(layout.webAppColumns.map { RecordColumnCell(it as WebAppColumn<*>, record) })
    notifyDataSetChanged()
  }

  /**
   * One extra slot holds the add element cell, so the count is 1 even with no columns.
   */
  override fun getItemCount() = items.size + 1

  /**
   * The last slot gets Int.MAX_VALUE, and every other position is its own view type. With 3
   * columns, position 3 maps to Int.MAX_VALUE.
   */
  override fun getItemViewType(position: Int) = if (position == itemCount - 1) Int.MAX_VALUE else position

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (getItemViewType(position)) {
      Int.MAX_VALUE -> {}
      else -> {
        (holder as MarketDataViewHolder).bind(items[position], itemWidth)
        // Each holder is built for one column, so it is kept out of the recycled pool.
        holder.setIsRecyclable(false)
      }
    }
  }

  /**
   * The second parameter receives the view type, which for column cells equals the item index used
   * below.
   */
  override fun onCreateViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
    return when (position) {
      Int.MAX_VALUE -> {
        AddElementViewHolder(parent)
      }
      else -> {
        MarketDataViewHolder(parent, items[position].column, clickRunnable)
      }
    }
  }

  inner class AddElementViewHolder(parentView: ViewGroup) :
      RecyclerView.ViewHolder(inflateView(parentView, R.layout.add_element_item)) {

    init {
      itemView.setOnClickListener { openColumnsChooser() }
    }
  }

  class MarketDataViewHolder(
      parentView: ViewGroup,
      private val webAppColumn: WebAppColumn<*>,
      private val clickRunnable: Runnable
  ) : RecyclerView.ViewHolder(inflateView(parentView, R.layout.market_data_item)) {

    private val label = itemView.requireViewById<TextView>(R.id.market_data_label)
    private val valueHolder = MarketDataValueViewHolder(webAppColumn, itemView)

    init {
      itemView.setOnClickListener { clickRunnable.run() }
    }

    fun bind(expanderRow: RecordColumnCell, width: Int) {
      label.apply {
        layoutParams = layoutParams.apply {
          // The label takes the cell width minus the item's end padding, while the whole item gets
          // the full width below.
          this.width = width - itemView.paddingEnd
        }
      }
      webAppColumn.applyToView(label)
      valueHolder.bind(bindingAdapterPosition, expanderRow)
      label.apply {
        gravity = Gravity.START
      }
      itemView.layoutParams = itemView.layoutParams.apply { this.width = width }
    }
  }

  companion object
}
