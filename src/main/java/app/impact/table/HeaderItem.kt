package app.impact.table

import app.quoteinfo.tree.SearchResultItem

/**
 * The header row on top of the type-ahead results; it offers the watchlist button when the
 * results are expanded.
 */
class HeaderItem(val expandable: Boolean) : SearchResultItem {

    override fun getChildren(): List<Any?>? = null

    override fun getChildCount(): Int = 0

    // type 5 is the header row of the search lists
    override fun getType(): Int = 5
}
