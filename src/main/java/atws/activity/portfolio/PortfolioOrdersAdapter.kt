/*
 * Drives the portfolio orders table: it filters rows by search text, sorts them by a
 * PortfolioOrdersSortType and keeps OCA groups together. The sort type is read from ConfigStorage
 * at construction and changed through setSortType, which refreshes the table. The nested
 * OrdersAdapter helper turns the sort type into extra required field tags and a RowSorter
 * comparator. All comparators apply order-specific rules only when both rows are LiveOrderRow
 * without values, and fall back to RowSorter otherwise or on ties. refreshFilteredRows installs
 * the search predicate before the base refresh, and updateRowList sorts the rows through
 * OrderDisplayUtils using that helper.
 */
package atws.activity.portfolio

import android.content.Context
import atws.activity.base.BaseFragmentHost
import atws.app.R
import atws.shared.orders.OrderStatus
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.table.LayoutManager
import app.logging.StringUtils
import control.TradeAction
import java.util.function.Predicate
import jaltavio.LiveOrderRow
import jaltavio.JaltaVioAdapter
import jaltavio.OrdersTableRow
import app.activity.base.OrderDisplayUtils
import app.sorting.RowSorter
import sort.TableHelper
import app.xml.tags.AlertFieldIds
import utils.LongSeries

class PortfolioOrdersAdapter(
    context: BaseFragmentHost,
    model: OrdersTableRow,
    orderFilterListener: OrdersFilterListener
) : JaltaVioAdapter(context, model, R.layout.portfolio_order_row, LayoutManager.getPortfolioOrderLayout()) {
    /**
     * Changed only through setSortType; OrdersAdapter reads it on each call to pick tags and the
     * comparator.
     */
    private var sortType: PortfolioOrdersSortType

    private val listener: OrdersFilterListener

    class AlphabeticalSymbolComparator(private val ascending: Boolean) : BaseOrderComparator() {
        override fun compare(l1: LongSeries, l2: LongSeries): Int {
            if (bothAreOrders(l1, l2)) {
                // For descending order the operands swap, so the second row's name is compared
                // against the first. Example: for AAPL and MSFT, ascending compares "AAPL" to
                // "MSFT" and gets a negative result, so AAPL comes first; descending compares
                // "MSFT" to "AAPL" and gets a positive result, so MSFT comes first.
                val right = if (ascending) asOrder(l2) else asOrder(l1)
                var cmpResult =
                    (if (ascending) asOrder(l1) else asOrder(l2)).let { OrderDisplayUtils.getRowDisplayName(it) }
                        .compareTo(OrderDisplayUtils.getRowDisplayName(right))

                // Ties fall back with the original argument order, so equal names break the same
                // way in both directions.
                if (cmpResult == 0) cmpResult = super.compare(l1, l2)

                return cmpResult
            }

            return super.compare(l1, l2)
        }

        /**
         * Equality and hashCode depend only on the direction, so two instances with the same
         * direction are interchangeable.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != AlphabeticalSymbolComparator::class.java) return false

            val that = other as AlphabeticalSymbolComparator

            return ascending == that.ascending
        }

        override fun hashCode(): Int {
            return ascending.hashCode()
        }
    }

    class BuysFirstComparator : BaseSideComparator() {
        override fun compareSides(side1: TradeAction, side2: TradeAction): Int {
            // This is reached only when the two actions differ and both are buy or sell, so a buy
            // first argument gives -1 (BUY before SELL) and anything else gives 1.
            return if (side1.isBuy) -1 else 1
        }
    }

    /**
     * Supplies the current search text and whether filtering is switched on; refreshFilteredRows
     * and matchesSearch read both on every refresh.
     */
    interface OrdersFilterListener {
        fun getSearchText(): String

        val isFilterActive: Boolean
    }

    open class BaseOrderComparator : RowSorter() {
        fun asOrder(row: LongSeries): LiveOrderRow {
            return row as LiveOrderRow
        }

        fun bothAreOrders(v1: LongSeries, v2: LongSeries): Boolean {
            // Only LiveOrderRow pairs where neither has values get order-specific comparison.
            // Everything else uses RowSorter's ordering.
            return !v1.hasValues() && !v2.hasValues() && v1 is LiveOrderRow && v2 is LiveOrderRow
        }
    }

    /**
     * Sorts by status rank in ascending order. For example, Submitted (rank 0) against Filled
     * (rank 1) returns -1, so working orders come before filled, inactive and other statuses.
     */
    class StatusComparator : BaseOrderComparator() {
        override fun compare(l1: LongSeries, l2: LongSeries): Int {
            if (!bothAreOrders(l1, l2)) return super.compare(l1, l2)

            val status1 = statusRank(asOrder(l1).getStatus())
            val status2 = statusRank(asOrder(l2).getStatus())

            // Equal ranks use the base ordering; otherwise the lower rank sorts first.
            return if (StringUtils.areEqual(status1, status2)) super.compare(l1, l2) else if (status1 > status2) 1 else -1
        }

        /**
         * Pending submit, pre-submitted and submitted share rank 0, filled is 1, inactive is 2,
         * and any other status, null included, is 3.
         */
        fun statusRank(status: String?): Int {
            return if ((OrderStatus.PENDING_SUBMIT.id == status) ||
                (OrderStatus.PRE_SUBMITTED.id == status) ||
                (OrderStatus.SUBMITTED.id == status)
            ) {
                0
            } else if (OrderStatus.FILLED.id == status) {
                1
            } else if (OrderStatus.INACTIVE.id == status) 2 else 3
        }
    }

    class OrdersAdapter(context: Context?, val adapter: PortfolioOrdersAdapter) :
        JaltaVioAdapter.OrderSortAdapter(context, adapter) {
        /**
         * Starts from the base tag set and adds the fields each sort type needs. Alphabetical
         * sorting requests symbol and contract fields, status sorting requests the order status,
         * and side sorting requests the side.
         */
        override fun requiredTags(): MutableSet<Int?> {
            val requiredTags: MutableSet<Int?> = super.requiredTags().toMutableSet()
            when (adapter.sortType) {
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL, PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> {
                    requiredTags.add(AlertFieldIds.SYMBOL.id())
                    requiredTags.add(AlertFieldIds.SEC_TYPE.id())
                    requiredTags.add(AlertFieldIds.CONTRACT_DESCRIPTION.id())
                    requiredTags.add(AlertFieldIds.EXPIRY.id())
                    requiredTags.add(AlertFieldIds.STRIKE.id())
                    requiredTags.add(AlertFieldIds.RIGHT.id())
                }

                PortfolioOrdersSortType.ORDER_STATUS -> requiredTags.add(AlertFieldIds.ORDER_STATUS.id())
                PortfolioOrdersSortType.BUYS_SELLS, PortfolioOrdersSortType.SELLS_BUYS -> requiredTags.add(
                    AlertFieldIds.SIDE.id()
                )

                // Most-recent sorting needs no extra fields beyond the base set.
                PortfolioOrdersSortType.MOST_RECENT -> {}
                else ->{}
            }
            return requiredTags
        }

        override fun createRowComparator(): RowSorter? {
            return when (adapter.sortType) {
                // BaseOrderComparator does not override compare, so most-recent sorting is plain
                // RowSorter ordering.
                PortfolioOrdersSortType.MOST_RECENT -> BaseOrderComparator()
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL -> AlphabeticalSymbolComparator(true)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> AlphabeticalSymbolComparator(
                    false
                )

                PortfolioOrdersSortType.ORDER_STATUS -> StatusComparator()
                PortfolioOrdersSortType.BUYS_SELLS -> BuysFirstComparator()
                PortfolioOrdersSortType.SELLS_BUYS -> SellsFirstComparator()
            }
        }
    }

    class SellsFirstComparator : BaseSideComparator() {
        override fun compareSides(side1: TradeAction, side2: TradeAction): Int {
            return if (side1.isSell) -1 else 1
        }
    }

    /**
     * When both action codes are present and differ, a buy-or-sell action sorts ahead of any other
     * action whichever subclass is used. Example: BUY against a non-buy/sell action returns -1.
     * When both are buy or sell, compareSides decides. Null codes, equal actions, or two
     * non-buy/sell actions fall back to the base ordering.
     */
    abstract class BaseSideComparator : BaseOrderComparator() {
        override fun compare(l1: LongSeries, l2: LongSeries): Int {
            if (!bothAreOrders(l1, l2)) return super.compare(l1, l2)

            val side1 = asOrder(l1).getActionCode()
            val side2 = asOrder(l2).getActionCode()

            if ((side1 != null) && (side2 != null)) {
                val a1: TradeAction = TradeAction.get(side1)
                val a2: TradeAction = TradeAction.get(side2)

                if (a1 != a2 && (isBuyOrSell(a1) || isBuyOrSell(a2))) {
                    return if (isBuyOrSell(a1) && isBuyOrSell(a2)) compareSides(a1, a2)
                    else if (isBuyOrSell(a1)) -1
                    else 1
                }
            }

            return super.compare(l1, l2)
        }

        abstract fun compareSides(side1: TradeAction, side2: TradeAction): Int

        fun isBuyOrSell(side: TradeAction): Boolean {
            return side.isBuy || side.isSell
        }
    }

    /**
     * listener and sortType are assigned before onDataReset runs, because the filter and the sort
     * helper read them.
     */
    init {
        this.listener = orderFilterListener
        this.sortType = ConfigStorage.instance.getPortfolioOrdersSortType()

        this.onDataReset()
    }

    override fun refreshFilteredRows(): Boolean {
        // Clearing the filter first means an inactive filter leaves every row visible instead of
        // keeping a stale predicate.
        setRowFilter(null)
        if (listener.isFilterActive) {
            setRowFilter(Predicate<LiveOrderRow> { r -> matchesSearch(r) })
        }
        val result = super.refreshFilteredRows()

        // OCA groups are recomputed from the rows left after filtering.
        getVisibleRows()?.let { OrderDisplayUtils.updateOcaGroups(it as List<LiveOrderRow>) }

        return result
    }

    /**
     * An empty search matches everything, and plain headers that are not groups are always kept.
     * Groups match on any of their symbols, other rows on their display name. The text is split on
     * single spaces, and empty terms from repeated spaces are skipped. A row matches when any term
     * is a case-insensitive prefix of any candidate. Example: "ms ap" matches AAPL through "ap",
     * but "pl" does not.
     */
    private fun matchesSearch(r: LiveOrderRow?): Boolean {
        val searchText = listener.getSearchText()
        if (searchText.isEmpty()) return true

        if (r!!.isHeader() && !r.isGroup()) return true

        // LinkedHashSet removes duplicate group symbols while keeping their order.
        val searchTexts: MutableSet<String> = LinkedHashSet()

        if (r.isGroup())
            searchTexts.addAll(r.getGroupSymbols()!!)
        else
            searchTexts.add(OrderDisplayUtils.getRowDisplayName(r))

        val searchTerms = searchText.split(" ")

        for (term in searchTerms) {
            if (term.isNotEmpty()) {
                if (!searchTexts.isEmpty()) {
                    for (searchString in searchTexts) {
                        if (searchString.startsWith(term, true)) return true
                    }
                }
            }
        }

        return false
    }

    override fun isPacedUpdateEnabled(): Boolean {
        return false
    }

    override fun createHelper(context: Context?): TableHelper? {
        // The helper holds this adapter, so its tags and comparator follow later sortType changes.
        return OrdersAdapter(context, this)
    }

    override fun updateRowList() {
        val rows = getRows() as List<LiveOrderRow>
        // tableHelper is the OrdersAdapter built by createHelper, which is why the cast to
        // OrderSortAdapter holds.
        cachedRows = OrderDisplayUtils.sortRowsWithOcaGroups(rows, tableHelper as JaltaVioAdapter.OrderSortAdapter)
    }

    /**
     * Returns true and refreshes only when the type differs; setting the same type does nothing.
     */
    fun setSortType(sortType: PortfolioOrdersSortType): Boolean {
        var changed = false

        if (sortType != this.sortType) {
            this.sortType = sortType
            refreshAll()
            changed = true
        }
        return changed
    }
}
