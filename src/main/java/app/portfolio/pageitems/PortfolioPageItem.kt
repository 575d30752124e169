/*
 * Wraps a portfolio page as a keyed list row, keyed by the page symbol. The title and the move and
 * visibility flags are read from the page on each access, and selection maps to whether the page
 * is collapsed.
 */
package app.portfolio.pageitems

import app.model.ListItem
import app.table2.KeyedRow
import atws.activity.portfolio.PortfolioPages

open class PortfolioPageItem(private val page: PortfolioPages, private var collapsed: Boolean) : ListItem(), KeyedRow {

    override fun getKey(): String = page.symbol()

    val title: String
        get() = page.title()

    val isPositionChangeable: Boolean
        get() = page.positionCanBeChanged()

    open val isVisibilityChangeable: Boolean
        get() = page.visibilityCanBeChanged()

    /**
     * Selected means shown. A page whose visibility cannot change is never selected, whatever
     * collapsed holds.
     */
    override fun isSelected(): Boolean = isVisibilityChangeable && !collapsed

    override fun setSelected(selected: Boolean) {
        // Stores the inverse, so deselecting marks the page as collapsed.
        collapsed = !selected
    }
}
