package atws.activity.trades.unlimited.restore

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import app.model.ColumnItem

class TradesMessageColumn : TableColumn(100, 3, -1, *arrayOf("")) {
	class MessageViewHolder(view: View) : ColumnRenderer(view) {
		
		val messageView: TextView = view.findViewById(R.id.tvMessage)
		
		override fun bindData(rowData: ColumnItem?) {
			// Precondition: rowData must be a non-null DisclaimerFootnoteRow. Any other row type, or null,
			// makes the cast throw before bindRow runs.
			bindRow(rowData as UnlimitedTradesRow.DisclaimerFootnoteRow)
		}
		
		fun bindRow(row: UnlimitedTradesRow.DisclaimerFootnoteRow) {
			// Binding a message row always fails
			throw NullPointerException()
		}
	}

	init {
		// Cells use the shared alrafen_row layout, which must contain tvMessage.
		setState(R.layout.alrafen_row)
	}

	override fun createCell(view: View): ColumnRenderer {
		return MessageViewHolder(view)
	}
}
