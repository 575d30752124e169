package cymerex

import android.view.View
import app.model.ColumnItem
import atws.shared.ui.table.ColumnRenderer

/**
 * The holder of a partitioned portfolio row that is made of views for its positions: getView
 * gives the view of one position. A holder shows its views only while it is bound to a row.
 */
abstract class PartitionedViewHolder(rowView: View) : ColumnRenderer(rowView) {

    abstract fun getView(rowView: View?, position: Int): View

    override fun bindPosition(position: Int, data: ColumnItem?) {
        getView(null, position).visibility = if (data != null) View.VISIBLE else View.GONE
    }

    override fun bindData(data: ColumnItem?) {
        getView(null, 0).visibility = if (data != null) View.VISIBLE else View.GONE
    }
}
