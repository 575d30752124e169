package app.portfolio.pageitems

import app.model.ListItem
import app.table2.KeyedRow
import atws.activity.portfolio.PortfolioPages

open class PortfolioPageItem(private val page: PortfolioPages, private var collapsed: Boolean) : ListItem(), KeyedRow {

    override val key: String
        get() = page.symbol()

    val title: String
        get() = page.title()

    val isPositionChangeable: Boolean
        get() = page.positionCanBeChanged()

    open val isVisibilityChangeable: Boolean
        get() = page.visibilityCanBeChanged()

    /**
     * Selected means shown. A page whose visibility cannot change always reads as unselected,
     * whatever collapsed holds.
     */
    override var isSelected: Boolean
        get() = isVisibilityChangeable && !collapsed
        set(selected) {
            collapsed = !selected
        }
}
