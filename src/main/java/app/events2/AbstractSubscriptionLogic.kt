/*
 * Waits for market data on the legs and the spread record of an event contract, then asks the
 * registered view to redraw. onMarketData handles each holder key once until clearCache, and hands
 * every record whose watched field is still empty to subscribeRecord. That attaches a
 * LegRecordListener, which unsubscribes and calls refreshView once its predicate holds, and posts
 * a main-thread timer that drops the subscription after five seconds. The listener and the timer
 * share a Ref.BooleanRef, so the timer leaves a subscription that already got its data alone. A
 * view must be registered for refreshView to reach anyone.
 */
package app.events2

import android.os.Handler
import android.os.Looper
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import atws.shared.options.OptionTraderScreenEntryPoint
import control.Control
import control.ContractProvider
import control.EventContract
import control.Record
import kotlin.jvm.internal.Ref

abstract class AbstractSubscriptionLogic : SubscriptionLogic {

  private var view: EventCallback? = null
  /**
   * Keys of holders already handled; a key stays here until clearCache, so repeat updates for the
   * same holder do no work.
   */
  protected val subscribedKeys = LinkedHashMap<String, Boolean>()
  private val handler = Handler(Looper.getMainLooper())

  companion object {
    fun isLegEmpty(record: Record): Boolean {
      return StringUtils.isEmpty(record.tag18Value())
    }

    fun isLegSpreadEmpty(record: Record): Boolean {
      return StringUtils.isEmpty(record.tag50Value())
              && StringUtils.isEmpty(record.tag14Value())
    }

    private fun cancelIfPending(ref: Ref.BooleanRef, record: Record, listener: LegRecordListener) {
      // The timer unsubscribes only if the listener has not yet seen data.
      if (!ref.element) {
        if (record.unsubscribe(listener, true)) {
          Control.instance().sendRecordsUpdate(record)
        }
      }
    }
  }

  override fun unregister() {
    view = null
  }

  override fun register(viewLogic: EventCallback) {
    view = viewLogic
    // The view is redrawn at once on registering, before any market data arrives.
    viewLogic.invoke()
  }

  fun onMarketData(marketDataHolder: EventContract) {
    val key = marketDataHolder.sourceType.conIdExchange()
    if (subscribedKeys.containsKey(key)) return
    // The key is stored before the symbol check below, so a holder with no symbols is also skipped
    // on later calls until clearCache.
    subscribedKeys[key] = true

    if (OptionTraderScreenEntryPoint.hasNoSymbolOrLegSymbols(marketDataHolder)) return

    for (legRecord in marketDataHolder.legsList) {
      subscribeRecord(legRecord, { !isLegEmpty(it) }, FlagSet(MarketDataField.tag18))
    }

    marketDataHolder.record?.let { record ->
      subscribeRecord(record, { !isLegSpreadEmpty(it) }, FlagSet(MarketDataField.tag50, MarketDataField.tag14))
    }
  }

  private class LegRecordListener(
    private val flagSet: FlagSet,
    private val function: (Record) -> Boolean,
    private val ref: Ref.BooleanRef,
    private val owner: AbstractSubscriptionLogic
  ) : ContractProvider {
    override fun getContractInfo(): FlagSet = flagSet

    /**
     * Called on each record change; nothing happens until the predicate reports the field filled.
     */
    override fun onRecordChanged(record: Record) {
      if (function(record)) {
        if (record.unsubscribe(this, true)) {
          Control.instance().sendRecordsUpdate(record)
        }
        // Marks the wait as done so the pending five-second timer does not unsubscribe a second
        // time.
        ref.element = true
        owner.refreshView()
      }
    }
  }

  fun subscribeRecord(record: Record, function: (Record) -> Boolean, flagSet: FlagSet) {
    // The predicate is true when the field already has data, so no subscription is needed.
    if (function(record)) return
    val ref = Ref.BooleanRef()
    val listener = LegRecordListener(flagSet, function, ref, this)
    // The records update is sent only when subscribe reports true.
    if (record.subscribe(listener, true)) {
      Control.instance().sendRecordsUpdate(record)
    }
    // Stop waiting for the data after five seconds
    handler.postDelayed({ cancelIfPending(ref, record, listener) }, 5000L)
  }

  /** Holders seen before are checked again on their next market data. */
  fun clearCache() {
    subscribedKeys.clear()
  }

  fun refreshView() {
    view?.invoke()
  }
}
