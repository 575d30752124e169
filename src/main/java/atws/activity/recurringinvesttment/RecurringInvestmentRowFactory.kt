package atws.activity.recurringinvesttment

import android.view.View
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn

/**
 * Builds each table cell as a RecurringInvestmentViewHolder for its view, all sharing the single
 * listener given to the factory.
 */
class RecurringInvestmentRowFactory(private val listener: RecurringInvestmentViewHolder.ViewHolderListener) :
    TableColumn() {
    override fun createCell(view: View): ColumnRenderer {
        return RecurringInvestmentViewHolder(view, listener)
    }
}
