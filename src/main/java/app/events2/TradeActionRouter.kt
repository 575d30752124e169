/*
 * Turns popup action ids into trade screens for an event contract and supplies the checks that
 * decide which actions apply. handleAction picks a path by id: native orders on the yes, no or
 * source contract, an order ticket, non-native event trading, options screens, or a swap sheet.
 * Ticket and native-order paths wrap the activity in ActivityHostAdapter to give
 * ContractDetailsActUtils a ContractDetailsHost. The eligibility functions combine the forecast
 * flag, halt state, position values and needsLegDialog.
 */
package app.events2

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.attrs.Client
import app.contract.selection.ContractSelectedParcelable
import app.contracts.ComboContract
import app.quote.QuotePersistentItem
import atws.activity.base.BaseActivity
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsHost
import atws.shared.activity.base.BaseSubscription
import atws.activity.contractdetails.TradingPermissionUtils
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.OrderUtils
import atws.shared.options.OptionTraderScreenEntryPoint
import atws.shared.options.OptionsUtils
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import control.AppType
import control.Control
import control.EventContract
import portfolio.PositionUtils

object TradeActionRouter {

  /**
   * Returns true when the id matched one of the actions, even if that action then does nothing;
   * false for a null activity or an unknown id.
   */
  fun handleAction(id: String, marketDataHolder: EventContract, activity: BaseActivity?, orderOrigin: String): Boolean {
    if (activity == null) return false
    when (id) {

      "NATIVE_EVENT_TRADER_BUY_YES" -> {
        placeNativeOrder(activity, marketDataHolder.yesContract, marketDataHolder, orderOrigin, false)
        return true
      }

      "NATIVE_EVENT_TRADER_BUY_NO" -> {
        placeNativeOrder(activity, marketDataHolder.noContract, marketDataHolder, orderOrigin, false)
        return true
      }

      "CLOSE_POSITION" -> {
        // With forecast enabled the position is closed by a native order on the source contract;
        // otherwise a buy ticket opens with closePosition set.
        if (OrderUtils.isForecastEnabled(marketDataHolder)) {
          placeNativeOrder(activity, marketDataHolder.sourceType, marketDataHolder, orderOrigin, true)
        } else {
          openOrderTicket(activity, 'B', marketDataHolder, true, orderOrigin)
        }
        return true
      }

      "BUY" -> {
        openOrderTicket(activity, 'B', marketDataHolder, false, orderOrigin)
        return true
      }

      "SELL" -> {
        openOrderTicket(activity, 'S', marketDataHolder, false, orderOrigin)
        return true
      }

      "PROTECTIVE_COLLAR" -> {
        OptionsUtils.openProtectiveCollar(marketDataHolder, activity, activity.logger)
        return true
      }

      "NON_NATIVE_EVENT_TRADER_BUY" -> {
        openNonNativeTrade(activity, false, marketDataHolder)
        return true
      }

      "NON_NATIVE_EVENT_TRADER_CLOSE" -> {
        openNonNativeTrade(activity, true, marketDataHolder)
        return true
      }

      "MF_EXCHANGE" -> {
        // The swap sheet is shown from the callback, which receives the context.
        RoRwSwitchLogic.startActivityOrAuth(activity, null, { showSwapSheet(marketDataHolder, it) }, null, null)
        return true
      }

      "IMPACT_OPTIONS" -> {
        OptionsUtils.openImpactOptions(activity, marketDataHolder, activity.logger)
        return true
      }
    }
    return false
  }

  private fun showSwapSheet(marketDataHolder: EventContract, context: Context) {
    // The sheet needs a FragmentActivity's fragment manager; any other context shows nothing.
    if (context is FragmentActivity) {
      (context as FragmentActivity?)?.let {
        SwapBottomSheetDialogFragment.showForMarketData(marketDataHolder, context.supportFragmentManager)
      }
    }
  }

  fun placeNativeOrder(activity: BaseActivity, contract: ComboContract?, marketDataHolder: EventContract, orderOriginator: String, closePosition: Boolean) {
    // A missing yes or no contract does nothing, yet handleAction still reports the id as handled.
    if (contract == null) return
    val record = Control.instance().getRecord(contract)
    val selected = ContractSelectedParcelable.fromRecord(record)
    // The originator is set on the quote item before the order screen opens.
    selected.quoteItem.setOriginator(orderOriginator)
    ContractDetailsActUtils.openBuyOrder(createActivityHost(activity), marketDataHolder, selected, closePosition)
  }

  fun openOrderTicket(activity: BaseActivity, side: Char, marketDataHolder: EventContract, closePosition: Boolean, orderOriginator: String) {
    // The quote item is built from sourceType, uses sourceAccount as its security type and is
    // flagged for event trading; side is 'B' or 'S'.
    ContractDetailsActUtils.startOrderActivity(
      createActivityHost(activity),
      marketDataHolder, null, ContractSelectedParcelable(
        QuotePersistentItem.Builder(marketDataHolder.sourceType)
          .setSecType(marketDataHolder.sourceAccount)
          .setEventTrading(true)
          .setOriginator(orderOriginator)
          .build()
      ), side, closePosition
    )
  }

  fun openNonNativeTrade(activity: BaseActivity, close: Boolean, marketDataHolder: EventContract) {
    // Only the source contract's conid and the close flag are passed on.
    ContractDetailsActUtils.openEventTraderOrder(activity, marketDataHolder.sourceType.conid(), close)
  }

  fun createActivityHost(activity: BaseActivity): ContractDetailsHost {
    return ActivityHostAdapter(activity)
  }

  /**
   * Requests for a result and loading changes are ignored, and no subscription key is given.
   */
  private class ActivityHostAdapter(private val activity: BaseActivity) : ContractDetailsHost {
    override fun startActivity(intent: Intent) {
      activity.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {}

    override fun getContext(): BaseActivity {
      return activity
    }

    override fun getTable(): RoRwSwitchLogic {
      return activity.getSwitchLogic()
    }

    override fun getModel2(): ActivityStateMask {
      return activity.getModel2()
    }

    override fun setLoading2(loading: Boolean) {}

    override fun getSubscriptionCallbacks(): BaseSubscription.SubscriptionKey? {
      return null
    }
  }

  fun isAdjustEligible(marketDataHolder: EventContract): Boolean {
    // Adjust needs a holder that is not halted and passes needsLegDialog with bothSidesBlocked.
    return !marketDataHolder.isHalted && needsLegDialog(marketDataHolder, true)
  }

  fun isOptionEligible(marketDataHolder: EventContract): Boolean {
    if (OrderUtils.isForecastDisabled(marketDataHolder)) {
      return false
    }
    // Options require forecast not disabled, cash-quantity eligibility and no impact restriction.
    return (OrderUtils.isCashQuantityEligible(marketDataHolder) && !isImpactRestricted(marketDataHolder))
  }

  fun isRollEligible(marketDataHolder: EventContract): Boolean {
    // Roll needs forecast disabled, a nonzero position value and needsLegDialog with both flags
    // off.
    return (OrderUtils.isForecastDisabled(marketDataHolder)
            && PositionUtils.hasNonZeroValue(marketDataHolder)
            && needsLegDialog(marketDataHolder))
  }

  fun isPlaceEligible(marketDataHolder: EventContract): Boolean {
    return (OrderUtils.isForecastDisabled(marketDataHolder) && needsLegDialog(marketDataHolder))
  }

  fun isClosePositionEligible(marketDataHolder: EventContract): Boolean {
    return (OrderUtils.isForecastEnabled(marketDataHolder) && needsLegDialog(marketDataHolder))
  }

  fun isReplaceEligible(marketDataHolder: EventContract): Boolean {
    // Same as adjust but with onePositiveBlocked, so a position with only nonzero values
    // qualifies.
    return !marketDataHolder.isHalted && needsLegDialog(marketDataHolder, onePositiveBlocked = true)
  }

  fun isImpactRestricted(marketDataHolder: EventContract): Boolean {
    // isActive of null counts as inactive, so impact builds restrict it as well.
    return AppType.impact() && marketDataHolder.isActive != true
  }

  fun isEntryPointShown(marketDataHolder: EventContract, optionTraderScreenEntryPoint: OptionTraderScreenEntryPoint): Boolean {
    return (
            OptionTraderScreenEntryPoint.hasNoSymbolOrLegSymbols(marketDataHolder)
                    && optionTraderScreenEntryPoint.shouldShow(marketDataHolder))
  }

  fun needsLegDialog(
    holder: EventContract,
    bothSidesBlocked: Boolean = false,
    onePositiveBlocked: Boolean = false
  ): Boolean {
    // Any of these restrictions rules out every action that depends on this check.
    val impactRestricted = isImpactRestricted(holder)
    if (impactRestricted || Client.getInstance2().isRestricted()
      || !holder.market.isApplicable(holder)
      || !TradingPermissionUtils.isEnabled(holder)
    ) {
      return false
    }
    val hasNonZero = PositionUtils.hasNonZeroValue(holder)
    val hasNegative = PositionUtils.hasNegativeId(holder)
    // Position shape: hasBoth needs a nonzero value and a negative id; hasPositiveOnly has a
    // nonzero value and no negative id.
    val hasBoth = hasNonZero && hasNegative
    val hasPositiveOnly = hasNonZero && !hasNegative
    // && binds tighter than ||. Example: legIds set, nonzero value, no negative id; with
    // onePositiveBlocked the result is true, and with only bothSidesBlocked it is false.
    return (holder.legIds == null
            || bothSidesBlocked && hasBoth
            || onePositiveBlocked && hasPositiveOnly)
  }


}
