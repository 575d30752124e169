/*
 * Defines the fixed set of actions a watchlist row's long-press popup can offer. Each item pairs a
 * string id with preset display params and an allowed() test over the row's Record, the QuotePage
 * it sits on and the simplified screen type. Items without an override fall back to the base
 * allowed(), which always shows them. The companion finds an item from its id and exposes the
 * market data fields the checks read, so callers can subscribe to those fields before asking which
 * items to show.
 */
package atws.activity.quotes.longpresspopup

import app.events2.TradeActionRouter
import app.impact.icons.MarketDataField
import app.quotes2.QuotePage
import atws.activity.contractdetails.TradingPermissionUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.quotes.simplified.SimplifiedWatchlistScreenType
import atws.shared.chart.ChartUtils
import atws.shared.options.OptionTraderScreenEntryPoint
import atws.shared.util.RecordUiUtils
import atws.util.ConnectionsTabCheckType
import control.AllowedFeatures
import control.Record
import utils.FeaturesHelper
import utils.popup.GeneralPopupListItem

/**
 * Declaration order is the order items appear in, because the provider walks entries in sequence.
 * Each id string matches its constant's name, so getById finds at most one entry.
 */
enum class WatchlistLongPressPopupItem(val id: String, val generalPopupListItemParams: GeneralPopupListItem.Params) {
    BUY(
        "BUY", GeneralPopupListItem.Params.FACTORY.createPresetB()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            TradeActionRouter.isReplaceEligible(record)
    },
    SELL(
        "SELL", GeneralPopupListItem.Params.FACTORY.createPresetP()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            TradeActionRouter.isAdjustEligible(record)
    },
    NON_NATIVE_EVENT_TRADER_BUY(
        "NON_NATIVE_EVENT_TRADER_BUY", GeneralPopupListItem.Params.FACTORY.createPresetK()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            TradeActionRouter.isPlaceEligible(record)
    },
    NON_NATIVE_EVENT_TRADER_CLOSE(
        "NON_NATIVE_EVENT_TRADER_CLOSE", GeneralPopupListItem.Params.FACTORY.createPresetL()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            TradeActionRouter.isRollEligible(record)
    },
    NATIVE_EVENT_TRADER_BUY_YES(
        "NATIVE_EVENT_TRADER_BUY_YES", GeneralPopupListItem.Params.FACTORY.createPresetJ()
    ) {
        // Both native event trader items are hidden whenever the SolvaLix webapp feature is on,
        // whatever the record.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            !FeaturesHelper.features().isSolvaLixWebappAllowed() && TradeActionRouter.isClosePositionEligible(record)
    },
    NATIVE_EVENT_TRADER_BUY_NO(
        "NATIVE_EVENT_TRADER_BUY_NO", GeneralPopupListItem.Params.FACTORY.createPresetI()
    ) {
        // Uses the same test as NATIVE_EVENT_TRADER_BUY_YES, so the two items always appear or
        // hide together.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            !FeaturesHelper.features().isSolvaLixWebappAllowed() && TradeActionRouter.isClosePositionEligible(record)
    },
    CREATE_ALERT(
        "CREATE_ALERT", GeneralPopupListItem.Params.FACTORY.createPresetF()
    ) {
        // Needs both a tradable record and a screen type that permits the alert entry point; if
        // either is false the item is hidden.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            record.isTradable && simplifiedWatchlistScreenType.allowCreateAlertEntryPoint()
    },
    CHART(
        "CHART", GeneralPopupListItem.Params.FACTORY.createPresetC()
    ) {
        // Checks run in order. The screen-type gate comes first, then combos are hidden while the
        // EU cost report feature is on. A record whose chart period can change is then shown at
        // once, and only otherwise does the contract details chart-section rule decide. For
        // example, a combo on a screen that allows charts, with that feature off, goes on to the
        // period check and then the section check.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType): Boolean {
            if (!simplifiedWatchlistScreenType.allowFullScreenChartEntryPoint()) {
                return false
            }
            if (record.isCombo && FeaturesHelper.features().isEuCostReportAllowed()) {
                return false
            }
            if (ChartUtils.canChangePeriod(record)) {
                return true
            }
            return ContractDetails4SectionDescriptor.isChartSectionAllowed(record)
        }
    },
    SWAP(
        "SWAP", GeneralPopupListItem.Params.FACTORY.createPresetQ()
    ) {
        // All five conditions must hold, and they are evaluated left to right with
        // short-circuiting, so the record-level checks are skipped on screens that disallow swap.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            simplifiedWatchlistScreenType.allowSwapEntryPoint() && TradingPermissionUtils.isEnabled(record) && RecordUiUtils.isTradingAllowed(record) && RecordUiUtils.isInPortfolio(record) && !TradeActionRouter.isImpactRestricted(
                record
            )
    },
    PROTECTIVE_COLLAR(
        "PROTECTIVE_COLLAR", GeneralPopupListItem.Params.FACTORY.createPresetN()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            TradeActionRouter.isEntryPointShown(
                record,
                OptionTraderScreenEntryPoint.PROTECTIVE_COLLAR
            )
    },
    OPTION_CHAIN(
        "OPTION_CHAIN", GeneralPopupListItem.Params.FACTORY.createPresetM()
    ) {
        // Shares the GENERAL entry-point test with IMPACT_OPTIONS; only the screen-type gate
        // differs.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            simplifiedWatchlistScreenType.allowOptionChainEntryPoint() && TradeActionRouter.isEntryPointShown(
                record,
                OptionTraderScreenEntryPoint.GENERAL
            )
    },
    CONNECTIONS(
        "CONNECTIONS", GeneralPopupListItem.Params.FACTORY.createPresetE()
    ) {
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            ConnectionsTabCheckType.LONG_PRESS_MENU.allowed(record)
    },
    IMPACT_OPTIONS(
        "IMPACT_OPTIONS", GeneralPopupListItem.Params.FACTORY.createPresetG()
    ) {
        // Same record test as OPTION_CHAIN, gated instead by the impact options entry point of the
        // screen type.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            simplifiedWatchlistScreenType.allowImpactOptionsEntryPoint() && TradeActionRouter.isEntryPointShown(
                record,
                OptionTraderScreenEntryPoint.GENERAL
            )
    },
    /**
     * Has no override, so the base allowed() shows this item for every record, page and screen
     * type.
     */
    ADD_TO_MORE_WATCHLISTS(
        "ADD_TO_MORE_WATCHLISTS", GeneralPopupListItem.Params.FACTORY.createPresetA()
    ),
    REMOVE(
        "REMOVE", GeneralPopupListItem.Params.FACTORY.createPresetO()
    ) {
        // Depends only on the page, not on the record: the item is shown when the page is a
        // watchlist and isMutable is false.
        override fun allowed(record: Record, quotePage: QuotePage, simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType) =
            quotePage.isWatchlist && !quotePage.isMutable;
    };

    /**
     * Default for items that do not override it: returns true and ignores all three arguments.
     */
    public open fun allowed(
        record: Record,
        quotePage: QuotePage,
        simplifiedWatchlistScreenType: SimplifiedWatchlistScreenType
    ): Boolean {
        return true
    }

    companion object {
        // Market data fields the items' allowed() checks depend on
        private val requiredMktDataFlagsForItemAllowedCheck = mutableListOf(
            MarketDataField.tag18,
            MarketDataField.tag579,
            MarketDataField.tag6,
            MarketDataField.tag590,
            MarketDataField.tag50,
            MarketDataField.tag45,
            MarketDataField.tag10,
            MarketDataField.tag184,
            MarketDataField.tag671,
            MarketDataField.tag672,
            MarketDataField.tag670,
            MarketDataField.tag677,
            MarketDataField.tag183,
            MarketDataField.tag469,
            MarketDataField.tag565,
            MarketDataField.tag447,
            MarketDataField.tag135,
            MarketDataField.tag576,
            MarketDataField.tag14,
            MarketDataField.tag689,
            MarketDataField.tag694
        ).apply {
            // Runs once, when the companion is first initialized, so the list stays fixed
            // afterwards. tag453 is appended last, and only if extended market data is enabled at
            // that moment.
            if (AllowedFeatures.isExtendedMarketDataEnabled()) add(MarketDataField.tag453)
        }

        /**
         * Scans the entries linearly and returns null for an unknown id, where valueOf would
         * throw.
         */
        @JvmStatic
        fun getById(id: String): WatchlistLongPressPopupItem? =
            WatchlistLongPressPopupItem.entries.firstOrNull { it.id == id }

        /**
         * Returns the same list instance built at initialization on every call, typed as a
         * read-only List<Int>.
         */
        @JvmStatic
        fun getRequiredMktDataFlagsForItemAllowedCheck(): List<Int> = requiredMktDataFlagsForItemAllowedCheck
    }
}
