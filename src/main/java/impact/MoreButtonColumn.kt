/*
 * Defines a table column whose cells show a "more" icon for each portfolio row. The header title
 * and layouts come from string and layout resources. Each cell's icon visibility depends on the
 * login state and the row's position, and its background is chosen by `proMode`.
 */
package impact

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import control.Control
import app.model.ColumnItem
import portfolio.PortfolioRow
import resources.StringResources

class MoreButtonColumn(headerText: String?, columnWidth: Int, val proMode: Boolean) : TableColumn(
    headerText,
    columnWidth,
    17,
    R.id.COLUMN_1,
    *arrayOf<String>(StringResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH))
) {
    init {
        setState(R.layout.impact_column_more_cell)
        setSortMode(R.layout.impact_table_header_cell)
    }

    override fun applyToView(textView: TextView?) {
        if (null != textView) {
            textView.text = displayText
            textView.gravity = gravity
        }
    }

    override fun getTitle(): String {
        return StringResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return MoreButtonHolder(view, proMode)
    }

    class MoreButtonHolder(view: View?, val proBackground: Boolean) : ColumnRenderer(view) {
        val moreIcon: ImageView? = if (null != view) view.findViewById(R.id.MORE) as ImageView? else null

        /**
         * The icon is visible only when the user is authenticated and `hasFlagT()` returns false.
         * A row without a position yields null, which is not equal to false, so the icon is
         * hidden.
         */
        override fun bindData(row: ColumnItem?) {
            val pRow: PortfolioRow = row as PortfolioRow
            moreIcon?.visibility =
                if (Control.getInstance().authStore().isAuthenticated() && pRow.position?.hasFlagT() == false) View.VISIBLE else View.GONE
            moreIcon?.setBackgroundResource(if (proBackground) R.drawable.impact_quotes_more_bg_for_pp else R.drawable.impact_quotes_more_bg)
        }
    }
}
