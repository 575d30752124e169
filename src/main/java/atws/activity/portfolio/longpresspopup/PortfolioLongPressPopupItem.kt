/*
 * Defines the actions the portfolio long-press popup can offer for a position, each pairing an id
 * with its popup row parameters. Every entry overrides allowed with its own eligibility test from
 * TradeActionRouter or PositionUtils, combined with a check that the current partition is not
 * read-only. The two native event trader entries also require that FeaturesHelper does not hide
 * such actions. The companion lists the market data fields for these checks, and declaration order
 * sets the order in which the provider emits rows.
 */
package atws.activity.portfolio.longpresspopup

import mktdata.MktDataField

import app.events2.TradeActionRouter
import atws.shared.options.OptionTraderScreenEntryPoint

import control.Control

import portfolio.Position
import portfolio.PositionUtils

import utils.FeaturesHelper
import utils.popup.GeneralPopupListItem

enum class PortfolioLongPressPopupItem(val id: String, val generalPopupListItemParams: GeneralPopupListItem.Params) {
    BUY("BUY", GeneralPopupListItem.Params.FACTORY.createPresetB()) {
        override fun allowed(position: Position) = TradeActionRouter.isReplaceEligible(position) && isCurrentPartitionTradeable
    },
    SELL("SELL", GeneralPopupListItem.Params.FACTORY.createPresetP()) {
        override fun allowed(position: Position) = TradeActionRouter.isAdjustEligible(position) && isCurrentPartitionTradeable
    },
    NON_NATIVE_EVENT_TRADER_BUY("NON_NATIVE_EVENT_TRADER_BUY", GeneralPopupListItem.Params.FACTORY.createPresetK()) {
        override fun allowed(position: Position): Boolean {
            return TradeActionRouter.isPlaceEligible(position) && isCurrentPartitionTradeable
        }
    },
    NON_NATIVE_EVENT_TRADER_CLOSE("NON_NATIVE_EVENT_TRADER_CLOSE", GeneralPopupListItem.Params.FACTORY.createPresetL()) {
        override fun allowed(position: Position): Boolean {
            return TradeActionRouter.isRollEligible(position) && isCurrentPartitionTradeable
        }
    },
    NATIVE_EVENT_TRADER_BUY_YES("NATIVE_EVENT_TRADER_BUY_YES", GeneralPopupListItem.Params.FACTORY.createPresetJ()) {
        override fun allowed(position: Position): Boolean {
            // YES and NO run the same test, so they always appear or disappear together.
            return !FeaturesHelper.instance().hideNativeEventTraderActions() && TradeActionRouter.isClosePositionEligible(position) && isCurrentPartitionTradeable
        }
    },
    NATIVE_EVENT_TRADER_BUY_NO("NATIVE_EVENT_TRADER_BUY_NO", GeneralPopupListItem.Params.FACTORY.createPresetI()) {
        override fun allowed(position: Position): Boolean {
            return !FeaturesHelper.instance().hideNativeEventTraderActions() && TradeActionRouter.isClosePositionEligible(position) && isCurrentPartitionTradeable
        }
    },
    IMPACT_OPTIONS("IMPACT_OPTIONS", GeneralPopupListItem.Params.FACTORY.createPresetG()) {
        override fun allowed(position: Position): Boolean {
            return TradeActionRouter.isEntryPointShown(position, OptionTraderScreenEntryPoint.GENERAL) && isCurrentPartitionTradeable
        }
    },
    PROTECTIVE_COLLAR("PROTECTIVE_COLLAR", GeneralPopupListItem.Params.FACTORY.createPresetN()) {
        override fun allowed(position: Position): Boolean {
            return TradeActionRouter.isEntryPointShown(position, OptionTraderScreenEntryPoint.PROTECTIVE_COLLAR) && isCurrentPartitionTradeable
        }
    },
    CLOSE_POSITION("CLOSE_POSITION", GeneralPopupListItem.Params.FACTORY.createPresetD()) {
        override fun allowed(position: Position): Boolean {
            return TradeActionRouter.isOptionEligible(position) && isCurrentPartitionTradeable
        }
    },
    MF_EXCHANGE("MF_EXCHANGE", GeneralPopupListItem.Params.FACTORY.createPresetH()) {
        override fun allowed(position: Position): Boolean {
            return PositionUtils.isChartEligible(position) && isCurrentPartitionTradeable
        }
    };

    /**
     * Default for an entry without its own override; every entry declared here overrides it.
     */
    open fun allowed(position: Position) = true

    companion object {
        @JvmStatic
        val requiredMktDataFlagsForItemAllowedCheck: List<Int> = mutableListOf(
                MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.POSITION, MktDataField.CONTRACT_DESCRIPTION,
                MktDataField.EXCHANGE, MktDataField.UNDERLYING_SEC_TYPE, MktDataField.EVENT_CONTRACT, MktDataField.EVENT_YES_SIDE,
                MktDataField.EVENT_NO_SIDE, MktDataField.EVENT_TRADING, MktDataField.CLOSE_ALLOWED, MktDataField.OPTIONS_ALLOWED,
                MktDataField.FUND_EXCHANGE, MktDataField.ASSET_CLASS, MktDataField.TRADING_PERMISSIONS,
                MktDataField.DIRECTED_EXCHANGE, MktDataField.CURRENCY, MktDataField.CONTRACT_FLAGS, MktDataField.MARKET_VALUE,
                MktDataField.PROTECTIVE_COLLAR_ALLOWED)
    }

    /**
     * Read from the auth store on every call, so once the partition is read-only, every entry's
     * allowed returns false at the next build.
     */
    val isCurrentPartitionTradeable: Boolean get() = !Control.getInstance().authStore.isPartitionReadOnly()
}
