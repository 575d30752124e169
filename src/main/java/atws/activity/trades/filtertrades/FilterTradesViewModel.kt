/*
 * Holds the state of a trade-filtering screen as LiveData: per-trade filter lists, group titles,
 * the user's chosen filters, and the button and switch items shown with them. updateTrades turns
 * each aggregated trade into one TradeFilter per category via buildFilters and resets the
 * selection. After that, setSelectedFilters, removeFilter and clearFilters each publish a new set
 * rather than changing the published one. Grouping switches are seeded by setSwitches and saved by
 * applySwitches, and both methods share the switchStates map. TradeFilterType.matches then checks
 * a chosen set against one trade.
 */
package atws.activity.trades.filtertrades

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import atws.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType.*
import atws.activity.trades.unlimited.UnlimitedTradesSubscription.UnlimitedTradesGroupingType
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import orders.OrderTypeToken
import resources.StringResources
import trades.FilteringField
import ws.services.AggTradeDataService.AggTrade

class FilterTradesViewModel : ViewModel() {
    /**
     * One inner list per trade, in trade order, holding the filters buildFilters derived for that
     * trade; it is null until updateTrades runs, or after it is given null trades.
     */
    private val filterLists = MutableLiveData<List<List<TradeFilter>>?>()
    private val groupTitles = MutableLiveData<List<TradeFilter>?>()
    /**
     * Null means nothing has been selected since the last updateTrades; removeFilter and
     * clearFilters act only when this holds a non-null set.
     */
    private val selectedFilters = MutableLiveData<Set<TradeFilter>?>()
    private var buttons = MutableLiveData<List<TradeFiltersAdapter.ButtonItem>?>()
    private var switches = MutableLiveData<List<TradeFiltersAdapter.SwitchItem>?>()
    // Last known checked state per switch id
    private var switchStates = HashMap<Int, Boolean>()

    companion object

    fun getFilterLists(): MutableLiveData<List<List<TradeFilter>>?> = filterLists

    fun getGroupTitles(): MutableLiveData<List<TradeFilter>?> = groupTitles

    fun getSelectedFilters(): MutableLiveData<Set<TradeFilter>?> = selectedFilters

    fun getButtons(): MutableLiveData<List<TradeFiltersAdapter.ButtonItem>?> = buttons

    fun getSwitches(): MutableLiveData<List<TradeFiltersAdapter.SwitchItem>?> = switches

    /**
     * Does nothing when no set is published; otherwise it publishes an empty set. Observers see an
     * explicit empty selection, though matches treats empty and null alike as no constraint.
     */
    fun clearFilters() {
        selectedFilters.value?.let {
            val newFilters = it.toMutableSet()
            newFilters.clear()
            selectedFilters.value = newFilters
        }
    }

    // Persists only the grouping switches whose state changed and republishes the list if any did
    fun applySwitches(switches: ArrayList<TradeFiltersAdapter.SwitchItem>) {
        var changed = false
        for (switchItem in switches) {
            when (switchItem.id) {
                UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.id -> {
                    // A switch id seen for the first time has no map entry, so null never equals
                    // checked and the switch is always persisted. Example: the map holds
                    // GROUP_BY_ID=true and the item arrives unchecked, so false is stored and
                    // changed becomes true.
                    if (switchStates[UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.id] == switchItem.checked) continue

                    // The storage write is skipped when instance() returns null, but the map below
                    // still records the new state.
                    UserPersistentStorage.instance()?.setGroupTradesByAccount(switchItem.checked)
                    switchStates.put(UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.id, switchItem.checked)
                    changed = true
                }
                UnlimitedTradesGroupingType.GROUP_BY_ID.id -> {
                    if (switchStates[UnlimitedTradesGroupingType.GROUP_BY_ID.id] == switchItem.checked) continue

                    UserPersistentStorage.instance()?.setGroupTradesById(switchItem.checked)
                    switchStates.put(UnlimitedTradesGroupingType.GROUP_BY_ID.id, switchItem.checked)
                    changed = true
                }
            }
        }
        // Publishes a copy of the caller's whole list, including items whose ids matched neither
        // branch and were ignored.
        if (changed) this.switches.value = switches.toList()
    }

    /**
     * Builds filters in a fixed order: asset class, order type, side, currency, an optional
     * put/call entry, then realized P&L. The list therefore has five entries, or six when the
     * put/call value is "P" or "C". For the other categories, a null or blank value falls into
     * that type's Other filter.
     */
    fun buildFilters(trade: AggTrade): List<TradeFilter> {
        val result = ArrayList<TradeFilter>()
        val secType = trade.getSecType().getDisplayName()
        if (secType != null) {
            if (secType.isNotBlank()) result.add(TradeFilter(secType, ASSET_CLASS)) else result.add(ASSET_CLASS.otherFilter)
        } else result.add(ASSET_CLASS.otherFilter)

        val os = trade.getOrderType()
        if (os != null) {
            if (os.isNotBlank()) {
                // The raw code is mapped to its token label, so a non-blank code whose label is
                // blank still lands in Other.
                val orderType = OrderTypeToken.fromCode(os).label
                if (orderType.isNotBlank()) result.add(TradeFilter(orderType, ORDER_TYPE))
                else result.add(ORDER_TYPE.otherFilter)
            } else result.add(ORDER_TYPE.otherFilter)
        } else result.add(ORDER_TYPE.otherFilter)

        val side = trade.getSide().getName()
        if (side.isNotBlank()) result.add(TradeFilter(side, ORDER_SIDE)) else result.add(ORDER_SIDE.otherFilter)

        val currency = trade.getCurrency()
        if (currency != null) {
            if (currency.isNotBlank()) result.add(TradeFilter(currency, CURRENCY))
            else result.add(CURRENCY.otherFilter)
        } else result.add(CURRENCY.otherFilter)

        // Only "P" and "C" produce an entry; null or any other value adds nothing, and unlike the
        // other categories there is no Other fallback.
        val optionSide = trade.getPutOrCall()
        if (optionSide != null) {
                when (optionSide) {
                    "P" -> result.add(TradeFilter(StringResources.getString(R.string.PUTS), OPTION_SIDE))
                    "C" -> result.add(TradeFilter(StringResources.getString(R.string.CALLS), OPTION_SIDE))
                }
        }

        // Zero counts as a gain: a realized P&L of 0 gives GAINERS, while -0.01 gives LOSERS.
        val realizedPnl = if (trade.getRealizedPnl() < 0) StringResources.getString(R.string.LOSERS) else StringResources.getString(R.string.GAINERS)
        result.add(TradeFilter(realizedPnl, REALIZED_PNL))
        return result
    }

    /**
     * The selection is cleared after the new lists and titles are published, so selectedFilters
     * observers see null only once the new data is in place.
     */
    fun updateTrades(trades: List<AggTrade>?, groupTitles: List<TradeFilter>?) {
        this.filterLists.value = trades?.map { buildFilters(it) }
        this.groupTitles.value = groupTitles
        selectedFilters.value = null
    }

    /**
     * Removing a filter that is not in the set still republishes an equal copy.
     */
    fun removeFilter(filter: TradeFilter) {
        selectedFilters.value?.let {
            val newFilters = it.toMutableSet()
            newFilters.remove(filter)
            selectedFilters.value = newFilters
        }
    }

    fun setSelectedFilters(filters: Set<TradeFilter>) {
        this.selectedFilters.value = filters
    }

    fun setButtons(buttons: List<TradeFiltersAdapter.ButtonItem>) {
        this.buttons.value = buttons
    }

    /**
     * Seeds switchStates before publishing, so a later applySwitches with the same states changes
     * nothing. A null list leaves the map untouched but still publishes null.
     */
    fun setSwitches(list: List<TradeFiltersAdapter.SwitchItem>?) {
        list?.let {
            for (switchItem in list) {
                switchStates.put(switchItem.id, switchItem.checked)
            }
        }
        switches.value = list
    }

    /**
     * Equality and hash use both name and type, so the same label under two types stays distinct.
     * Separately built otherFilter instances compare equal, which lets sets deduplicate them.
     */
    class TradeFilter(val name: String, val type: TradeFilterType) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TradeFilter) return false

            if (name != other.name) return false
            if (type != other.type) return false
            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String = "TradeFilter(name=$name, type=$type)"
    }

    /**
     * title is the heading for the category, and backendDataField pairs each type with a
     * FilteringField. The two flags default to true; SYMBOL sets showOnFiltersScreen to false, and
     * ORDER_ID sets both flags to false. Titles are resolved from string resources once, when the
     * enum is initialised.
     */
    enum class TradeFilterType(
        val title: String,
        val backendDataField: FilteringField,
        val showOnFiltersScreen: Boolean = true,
        val displayPill: Boolean = true
    ) {
        ASSET_CLASS(StringResources.getString(R.string.ASSET_CLASS), FilteringField.ASSET_CLASS),
        ORDER_TYPE(StringResources.getString(R.string.ORDER_TYPE_2), FilteringField.ORDER_TYPE),
        ORDER_SIDE(StringResources.getString(R.string.ORDER_SIDE), FilteringField.ORDER_SIDE),
        CURRENCY(StringResources.getString(R.string.CURRENCY), FilteringField.CURRENCY),
        OPTION_SIDE(StringResources.getString(R.string.OPTION_SIDE), FilteringField.OPTION_SIDE),
        REALIZED_PNL(StringResources.getString(R.string.REALIZED_PROFIT_N_LOSS), FilteringField.REALIZED_PNL),
        SYMBOL(StringResources.getString(R.string.SYMBOL), FilteringField.SYMBOL, false),
        ORDER_ID(StringResources.getString(R.string.ORDER_ID), FilteringField.ORDER_ID, false, false);

        /**
         * Each access builds a new TradeFilter carrying the Other label; instances are
         * interchangeable because equality is by value.
         */
        val otherFilter: TradeFilter
            get() = TradeFilter(StringResources.getString(R.string.OTHER), this)

        companion object {
            // Filters of the same type are alternatives; every type that has filters must match
            fun matches(trade: AggTrade, filters: Set<TradeFilter>?): Boolean {
                // A filter named with the Other label matches a trade whose value for that
                // category is null or empty.
                val otherTitle = StringResources.getString(R.string.OTHER)
                // Each flag stays null while no filter of its type is selected, becomes false at
                // the first such filter, and turns true once any of them matches. A null flag
                // counts as true in the final result.
                var assetClassFilter: Boolean? = null
                var orderTypeFilter: Boolean? = null
                var orderSideFilter: Boolean? = null
                var currencyFilter: Boolean? = null
                var optionalFilter: Boolean? = null
                var realizedPnlFilter: Boolean? = null
                var symbolFilter: Boolean? = null
                var orderIdFilter: Boolean? = null

                filters?.let {
                    for (filter in it) {
                        if (filter.type == ASSET_CLASS) {
                            val secType = trade.getSecType().getDisplayName()
                            if (assetClassFilter == null) assetClassFilter = false
                            // Example: ASSET_CLASS filters for STK and OPT on an OPT trade. The
                            // first filter sets the flag to false, the second sets it to true, and
                            // later filters of the type cannot reset it because false is assigned
                            // only from null.
                            if (secType == filter.name || (otherTitle == filter.name && secType.isNullOrEmpty())) assetClassFilter = true
                        }
                        if (filter.type == ORDER_TYPE) {
                            val orderType = OrderTypeToken.fromCode(trade.getOrderType()).label
                            if (orderTypeFilter == null) orderTypeFilter = false
                            if (orderType == filter.name || (otherTitle == filter.name && orderType.isNullOrEmpty())) orderTypeFilter = true
                        }
                        if (filter.type == ORDER_SIDE) {
                            val orderSide = trade.getSide().getName()
                            if (orderSideFilter == null) orderSideFilter = false
                            if (orderSide == filter.name || (otherTitle == filter.name && orderSide.isNullOrEmpty())) orderSideFilter = true
                        }
                        if (filter.type == CURRENCY) {
                            val currency = trade.getCurrency()
                            if (currencyFilter == null) currencyFilter = false
                            if (currency == filter.name || (otherTitle == filter.name && currency.isNullOrEmpty())) {
                                currencyFilter = true
                            }
                        }
                        if (filter.type == OPTION_SIDE) {
                            var optionalSide: String? = null
                            val optionalSideType = trade.getPutOrCall()
                            if (optionalSideType != null) {
                                when (optionalSideType) {
                                    "P" -> optionalSide = StringResources.getString(R.string.PUTS)
                                    "C" -> optionalSide = StringResources.getString(R.string.CALLS)
                                }
                            }
                            if (optionalFilter == null) optionalFilter = false
                            // There is no Other case here, so a trade without "P" or "C" never
                            // satisfies an option-side filter.
                            if (optionalSide == filter.name) optionalFilter = true
                        }
                        if (filter.type == REALIZED_PNL) {
                            val realizedPnl = if (trade.getRealizedPnl() < 0) StringResources.getString(R.string.LOSERS) else StringResources.getString(R.string.GAINERS)
                            if (realizedPnlFilter == null) realizedPnlFilter = false
                            if (realizedPnl == filter.name) realizedPnlFilter = true
                        }
                        if (filter.type == SYMBOL) {
                            val symbol = trade.getSymbol()
                            if (symbolFilter == null) symbolFilter = false
                            // The symbol must equal the filter name exactly; a null symbol never
                            // matches, and there is no Other case.
                            if (symbol != null && symbol == filter.name) {
                                symbolFilter = true
                            }
                        }
                        if (filter.type == ORDER_ID) {
                            val orderId = trade.getOrderId()
                            if (orderIdFilter == null) orderIdFilter = false
                            // The filter name is parsed with toLong, so a name that is not a whole
                            // number throws NumberFormatException.
                            if (orderId == filter.name.toLong()) {
                                orderIdFilter = true
                            }
                        }
                    }
                }

                // Example: filters for USD and EUR currency plus Losers, applied to a EUR trade
                // with P&L 5. The currency flag is true but the P&L flag is false, so the result
                // is false. A null or empty set returns true.
                return (assetClassFilter ?: true) && (orderTypeFilter ?: true) && (orderSideFilter ?: true) && (currencyFilter ?: true) &&
                        (optionalFilter ?: true) && (realizedPnlFilter ?: true) && (symbolFilter ?: true) && (orderIdFilter ?: true)
            }
        }
    }
}
