/*
 * Drives an option-chain screen as a quotes subscription: once its fragment attaches, it looks up
 * the underlying's record and loads the chain's expirations for an exchange. It then loads the
 * strike rows of one expiration and turns each strike that has a contract on the chosen call or
 * put side into a row on the quotes page. Picked legs are kept in insertion order with a buy/sell
 * mode and quantity, at most six, and can be sent to resolve a combo identifier. A fragment bound
 * before the subscription is subscribed is handled later, in onResume, through a pending callback.
 * Two quote subscriptions watch the underlying record and one option record; they are subscribed
 * on resume and unsubscribed on pause.
 */
package atws.impact.options

import android.app.Activity
import android.os.Bundle
import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.options.OptionsUtils
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ObjectCallback
import atws.shared.util.RecordUiUtils
import app.contracts.ComboContract
import app.contracts.OptionType
import app.contracts.SecurityType
import control.Control
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.optionchain.ChainInfo as AlertEvent
import app.optionchain.ExpirationChain
import app.optionchain.ExpirationData
import app.optionchain.IdCountPair
import app.optionchain.LoadCallback
import app.optionchain.ObjectLoadCallback
import app.optionchain.OptionChain
import app.optionchain.PerfRequest
import app.optionchain.StrikeRow
import app.quotes2.QuotesPageTracker
import app.quote.QuotePersistentItem
import app.quotes.QuotesSubscription
import records.OrderDraft
import control.RecordListener
import app.logging.StringUtils
import utils.CommonUtils2
import java.util.concurrent.atomic.AtomicReference

class ImpactOptionChainSubscription(
    key: BaseSubscription.SubscriptionKey,
    name: String?,
    val startParams: OptionsUtils.ChainParams
) : QuotesSubscription(key, name) {

    /**
     * Null until the first expirations load; requestExpirations builds a new chain for any
     * non-blank exchange, and a blank exchange reuses the loaded one. Several readers use !! and
     * assume a load has started.
     */
    private var optionChain: OptionChain? = null
    private var underlyingSymbol: String? = null
    private var exchange: String? = null
    private var selectedExpiration: ExpirationData? = null
    /**
     * The chain now loading or loaded for selectedExpiration. The error callback compares it by
     * reference, so a failure from an older request does not clear a newer one.
     */
    private var selectedContracts: ExpirationChain? = null
    var currency: String? = null
        private set

    /**
     * Only rebuildStrikeRows sets this, from the start side and only when the start params carry a
     * pair. Once set, it overrides m_selectedSide on every rebuild.
     */
    var userSelectedSide: OptionType? = null
        private set
    var expirationSide: OptionType? = null
    /**
     * The row whose conId matches the first contract of the start pair. It is set during rebuilds
     * but never cleared, unlike secondaryLeg.
     */
    var primaryLeg: OptionContractKey? = null
        private set
    var secondaryLeg: OptionContractKey? = null
        private set
    private var stockRecord: Record? = null
    private var optionRecord: Record? = null

    var isReady = false

    /**
     * Seeded from the start params. While it is non-null, savedExchange yields null, and a blank
     * exchange on it is filled in after the expirations load.
     */
    var conidEx: ComboContract? = startParams.comboContract
    private var expirations: List<ExpirationData> = ArrayList()
    private var strikeRows: List<StrikeRow> = ArrayList()
    /**
     * Ordered map of picked legs; toggleSelectedConid caps it at six entries.
     */
    var selectedConids: HashMap<ComboContract, ContractQuantity> = LinkedHashMap()
        private set
    private var m_selectedSide = OptionType.CALL
    /**
     * Only applied to legs added afterwards; existing entries keep the mode they were added with.
     */
    var mode = Mode.BUY

    /**
     * Underlying-record changes reach the fragment through notifyRecord, which moves the call to
     * the UI thread.
     */
    private val recordListener = object : RecordListener {
        override fun onRecordChanged(record: Record) = notifyRecord(this@ImpactOptionChainSubscription, record)
    }
    /**
     * Requests a fixed set of market data fields for the underlying's record; the record is
     * attached in onFragmentAttached.
     */
    private val stockQuoteSubscription = OrderDraft(null, FlagSet(MarketDataField.tag14, MarketDataField.tag19, MarketDataField.tag0, MarketDataField.tag2, MarketDataField.tag31, MarketDataField.tag43, MarketDataField.tagR, MarketDataField.tag7, MarketDataField.tag30, MarketDataField.tag34, MarketDataField.tag36, MarketDataField.tag79, MarketDataField.tag88, MarketDataField.tag80, MarketDataField.tag102, MarketDataField.tag10, MarketDataField.tag478, MarketDataField.tag578))

    /**
     * Unlike recordListener, this one calls the fragment on the thread that delivers the change.
     */
    private val optionRecordListener = object : RecordListener {
        override fun onRecordChanged(record: Record) = notifyOptionRecord(this@ImpactOptionChainSubscription, record)
    }
    private val optionQuoteSubscription = OrderDraft(null, FlagSet().addAll(RecordUiUtils.tertiaryColumnIds))
    /**
     * Started before a chain load and cleared in both branches of ExpirationsCallback.
     */
    private val expirationsLoader = this.ProgressDialogState(true)
    private val fragmentCallback = ObjectCallback<Any?> { `object` ->
        onFragmentAttached(
            this,
            `object` as BaseFragmentHost?
        )
    }
    /**
     * Holds fragmentCallback when the bind happens before the subscription is subscribed. onResume
     * takes it with getAndSet(null), so the deferred attach runs at most once.
     */
    private val pendingCallback = AtomicReference<ObjectCallback<Any?>?>()

    /**
     * The per-underlying "exch" value that onExchangeChanged writes. It is null when a specific
     * contract was given, when no settings exist or before underlyingSymbol is known.
     */
    private val savedExchange: String?
        get() {
            if (conidEx != null) return null
            val settings = UserPersistentStorage.getSettings()
            if (settings != null && underlyingSymbol != null) {
                val setting = settings.getChainSettingsByUnderlying(underlyingSymbol!!)
                return setting["exch"] as String?
            }
            return null
        }


    /**
     * The tracker loads no pages and reports itself disabled; rebuildStrikeRows fills its current
     * page directly.
     */
    public override fun createQuotesModel(name: String?): QuotesPageTracker =
        ImpactOptionChainPageTracker(name)

    private class ImpactOptionChainPageTracker(name: String?) : QuotesPageTracker(name) {
        override fun loadPages() {
        }

        override fun isEnabled(): Boolean = false
    }

    override fun allowInvisibleRows(): Boolean {
        return false
    }

    /**
     * True when any loaded expiration is not regular; false for an empty list.
     */
    val hasUnloadedExpirations: Boolean
        get() {
            for (data in expirations) if (!data.isRegular) return true
            return false
        }

    /**
     * Looks up the chain contract at the same index as the expiration with a matching id, so it
     * relies on contracts and expirations lining up. A null selection only clears the stored
     * choice. Re-picking the chain already held skips the load and just refreshes the tab.
     */
    fun requestContracts(selected: ExpirationData?) {
        selectedExpiration = selected
        if (selected != null) {
            val chain = optionChain!!
            val contracts = chain.contracts
            val expiration = contracts[expirations.indexOfFirst { s -> s.id == selected.id }] as ExpirationChain
            if (expiration != selectedContracts) {
                (getFragment() as ImpactOptionChainFragment?)?.showLoading()
                selectedContracts = expiration
                expiration.load(object : LoadCallback {
                    override fun onError(text: String) {
                        CommonUtils2.logError("fail: $text")
                        runOnUiThread {
                            if (selectedContracts === expiration) selectedContracts = null
                            (getFragment() as ImpactOptionChainFragment?)?.postTabUpdate(false)
                        }
                    }

                    // Keeps only StrikeRow entries, takes the currency from the expiration's
                    // underlying field, rebuilds the rows with removeSelection true and then
                    // re-targets the option quote record.
                    override fun onSuccess() {
                        runOnUiThread {
                            strikeRows = expiration.contracts.filterIsInstance<StrikeRow>()
                            currency = expiration.underlying
                            rebuildStrikeRows(true)
                            updateOptionRecord()
                        }
                    }
                })
            } else {
                (getFragment() as ImpactOptionChainFragment?)?.postTabUpdate(false)
            }
        }

    }

    /**
     * Does nothing unless subscribed. With a blank exchange and a loaded chain, it reposts the
     * cached expirations without a new load. Otherwise the symbol comes from the start pair's
     * first spec, falling back to underlyingSymbol. conidEx is passed only when its exchange
     * equals the target, compared null-safe. The first load argument is true exactly when a pair
     * is present.
     */
    private fun requestExpirations(targetExchange: String?) {
        if (!isSubscribed) {
            logger.info(".requestExpirations failed due subscription is not subscribed")
            return
        }

        if (StringUtils.isBlank(targetExchange) && optionChain != null) {
            expirations = optionChain!!.expirations.filterIsInstance<ExpirationData>()
            if (expirations.isNotEmpty())
                requestContracts(currentExpiration)
            (getFragment() as ImpactOptionChainFragment?)?.postExpiries(expirations, selectedExpiration, optionChain)
            return
        }

        expirationsLoader.start2()

        val pair = startParams.pair
        val targetSym = pair?.first?.spec ?: underlyingSymbol
        optionChain = OptionChain(targetSym, if (StringUtils.equalsNullSafe(conidEx?.exchange, targetExchange)) conidEx?.toString() else null, SecurityType.OPTION.code, targetExchange)
        optionChain!!.load(pair != null, ExpirationsCallback())
    }

    /**
     * Walks strikeRows in order and stops at the first strike above the value, counting rows that
     * have a contract on the current side. Example: strikes 10, 15 and 20 with call contracts only
     * on 10 and 20, side CALL, value 17: 10 counts, 15 is skipped as blank, 20 stops the loop,
     * giving 1.
     */
    fun countStrikesBelow(strikeValue: Double): Int {
        var count = 0
        for (strikeRow in strikeRows) {
            if (!(strikeRow.strikeValue <= strikeValue)) break
            val conid = if (m_selectedSide == OptionType.CALL) strikeRow.callContract else strikeRow.putContract
            if (StringUtils.isNotBlank(conid)) count++
        }

        return count
    }

    /**
     * Side resolution: the start side may set userSelectedSide (when a pair exists) and
     * expirationSide (when conidEx exists and removeSelection is true). userSelectedSide then
     * overrides the current side, and expirationSide overrides again only when removeSelection is
     * true. Example: with no start side, setSelectedSide(PUT) leaves both overrides null, so the
     * rows use put contracts.
     */
    private fun rebuildStrikeRows(removeSelection: Boolean) {
        val quotesPageTracker: QuotesPageTracker = quotesModel
        val page = quotesPageTracker.currentPage
        page.clearRows()
        secondaryLeg = null
        val startChainSide: OptionType? = startParams.side
        if (startChainSide != null) {
            if (startParams.pair != null) userSelectedSide = startChainSide
            if (conidEx != null && removeSelection) expirationSide = startChainSide
        }
        m_selectedSide = userSelectedSide ?: m_selectedSide
        if (removeSelection) m_selectedSide = expirationSide ?: m_selectedSide

        for (strikeRow in strikeRows) {
            val legSelected = isLegSelected(strikeRow, startParams.pair?.first, m_selectedSide)
            val expirationSelected = isLegSelected(strikeRow, conidEx, m_selectedSide)
            val contract = if (m_selectedSide == OptionType.CALL) strikeRow.callContract else strikeRow.putContract

            // Strikes with no contract on this side produce no row, so the page can hold fewer
            // rows than strikeRows.
            if (!StringUtils.isNotBlank(contract)) continue
            val conidEx = ComboContract(contract)
            val newRow = OptionContractKey(strikeRow.strike(), StringUtils.notNull(currency), conidEx)
            if (legSelected) primaryLeg = newRow
            if (expirationSelected) secondaryLeg = newRow
            // The selected flag comes from selectedConids, so picks survive a side switch or
            // reload as long as the map is not cleared.
            newRow.isSelected = selectedConids.containsKey(conidEx)
            page.addRow(newRow)
        }
        (getFragment() as ImpactOptionChainFragment?)?.postTabUpdate(removeSelection)
    }

    /**
     * Stores the chain's expirations and requests contracts for currentExpiration when there are
     * any. It records the exchange the chain resolved to, gives conidEx that exchange if it had
     * none, and then posts the expiries to the fragment.
     */
    private inner class ExpirationsCallback : LoadCallback {
        override fun onSuccess() {
            if (expirationsLoader.clearCurrent()) postCheckStates()
            postCheckStates()
            expirations = optionChain!!.expirations.filterIsInstance<ExpirationData>()
            if (expirations.isNotEmpty())
                requestContracts(currentExpiration)
            exchange = optionChain!!.currentExchange
            if (conidEx != null && StringUtils.isBlank(conidEx!!.exchange)) {
                conidEx = ComboContract(conidEx!!.conId, exchange)
            }
            (getFragment() as ImpactOptionChainFragment?)?.postExpiries(expirations, selectedExpiration, optionChain)
        }

        /**
         * The failure dialog is shown only if a fragment with an activity is still attached; the
         * text is logged either way.
         */
        override fun onError(text: String) {
            if (expirationsLoader.clearCurrent()) postCheckStates()
            logger.info(".ExpirationsCallback.fail: $text")
            val activity = getFragment()?.activity
            activity?.runOnUiThread { showFailDialog(activity, text) }
        }


    }

    /**
     * Each leg is sent with its legCount, so a leg selected in SELL mode with quantity 2 goes as
     * -2, and an unselected leg as 1. On success the fragment gets the combo identifier with a
     * multiplier taken from the start pair's second value, or 1 without it. Errors are only
     * logged.
     */
    fun requestComboIdentifier(comboLegs: List<OptionContractKey>, displayMode: ComboDisplayMode) {
        val perfReq = PerfRequest.forIdCounts(comboLegs.map { IdCountPair(it.conIdEx.toString(), legCount(it.conIdEx)) })
        Control.getInstance().requestComboIdentifier(perfReq, object : ObjectLoadCallback {
            override fun onError(error: String?) {
                logger.info(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail Option chain combo identifier request failed. Reason: $error")

            }

            override fun onLoaded(comboIdentifier: AlertEvent) {
                runOnUiThread {
                    val fragment = getFragment() as ImpactOptionChainFragment?
                    if (fragment != null) {
                        val second = startParams.pair?.second
                        val quantity = if (startParams.pair != null && second != null) second.toInt() else 1
                        fragment.handleComboDisplayMode(comboIdentifier, comboLegs, displayMode, quantity)
                    } else {
                        logger.info(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.onComboIdentifier ImpactOptionChainFragment is null at onComboIdentifier call.")
                    }
                }
            }
        })
    }

    /**
     * When skipping exchange selection, returns the first regular expiration; otherwise, or when
     * none is regular, returns the first entry. Callers here reach it only when expirations is not
     * empty.
     */
    private val defaultExpiration: ExpirationData
        get() {
            if (shouldSkipExchangeSelection()) {
                for (data in expirations) {
                    if (data.isRegular) return data
                }
            }
            return expirations[0]
        }

    /**
     * Prefers the user's pick, then the chain's current expiration found by equality, then
     * defaultExpiration. A non-regular result is swapped for the default when exchange selection
     * is skipped.
     */
    private val currentExpiration: ExpirationData?
        get() {
            var res = selectedExpiration
            if (res == null) {
                val chain = optionChain!!
                if (chain.currentExpiration != null) {
                    res = expirations[expirations.indexOfFirst { it == optionChain!!.currentExpiration }]
                } else {
                    res = defaultExpiration
                }
            }
            if (!res.isRegular && shouldSkipExchangeSelection()) {
                res = defaultExpiration
            }
            return res
        }

    /**
     * Never skips when a start pair is present; otherwise the config flag decides.
     */
    private fun shouldSkipExchangeSelection(): Boolean {
        return if (startParams.pair != null) false else ConfigStorage.instance.isSkipExchangeSelectionEnabled
    }

    /**
     * Compares by conId only, building a ComboContract from the row's call or put contract string
     * for the given side.
     */
    private fun isLegSelected(row: StrikeRow, contract: ComboContract?, side: OptionType): Boolean {
        return contract != null && if (side == OptionType.CALL) ComboContract(row.callContract).conId == contract.conId else ComboContract(row.putContract).conId == contract.conId
    }

    fun getSelectedConidState(conidEx: ComboContract): ContractQuantity? {
        return selectedConids[conidEx]
    }

    /**
     * Adding uses the current mode and quantity 1. A seventh distinct leg is ignored without
     * notice, and a second toggle of the same contract removes it.
     */
    fun toggleSelectedConid(conidEx: ComboContract) {
        if (!selectedConids.containsKey(conidEx)) {
            if (selectedConids.keys.size < 6) {
                selectedConids[conidEx] = ContractQuantity(mode, 1)
            }
        } else {
            selectedConids.remove(conidEx)
        }
    }

    /**
     * Re-picking the current exchange is a no-op. Otherwise it clears the expiration and leg picks
     * and reloads. The choice is saved under "exch" for the underlying so that savedExchange
     * restores it on the next attach, even if the reload returns early because the subscription is
     * not subscribed.
     */
    fun onExchangeChanged(exch: String) {
        if (exch != exchange) {
            selectedExpiration = null
            clearSelectedConids()
            (getFragment() as ImpactOptionChainFragment?)?.updateLegFab()
            requestExpirations(exch)
            val settings = UserPersistentStorage.getSettings()
            if (settings != null && underlyingSymbol != null) {
                val setting = settings.getChainSettingsByUnderlying(underlyingSymbol!!)
                setting["exch"] = exch
                settings.saveChainSettings(underlyingSymbol!!, setting)
            }
        }
    }

    fun clearSelectedConids() {
        selectedConids.clear()
    }

    /**
     * Requesting with a null exchange reuses the loaded chain when one exists, so it resets picks
     * without a network reload.
     */
    fun resetSelection() {
        selectedExpiration = null
        clearSelectedConids()
        (getFragment() as ImpactOptionChainFragment?)?.updateLegFab()
        requestExpirations(null)
    }

    fun getSelectedSide(): OptionType = m_selectedSide

    /**
     * Rebuilds with removeSelection false, so expirationSide is not reapplied and the tab update
     * is posted with false.
     */
    fun setSelectedSide(side: OptionType) {
        m_selectedSide = side
        rebuildStrikeRows(false)
    }

    enum class Mode {
        BUY, SELL
    }

    /**
     * Targets the last strike row, taking its call contract or, if that is blank, its put
     * contract. The subscription moves only when the record differs. An empty strikeRows makes
     * last() throw NoSuchElementException, which is caught and logged, leaving the old record in
     * place.
     */
    private fun updateOptionRecord() {
        try {
            val strike = strikeRows.last()
            val token = if (StringUtils.isBlank(strike.callContract)) strike.putContract else strike.callContract
            if (StringUtils.isNotBlank(token)) {
                val secondaryRecord: Record = Control.getInstance().getRecord(ComboContract(token))
                if (secondaryRecord != optionRecord) {
                    if (optionRecord != null) optionRecord!!.unsubscribe(optionQuoteSubscription, false)
                    optionRecord = secondaryRecord
                    optionRecord?.subscribe(optionQuoteSubscription, false)
                }
            }
        } catch (exception: NoSuchElementException) {
            logger.info(".setOptionRecord: No elements in contract, cannot subscribe to market opening time")
        }
    }

    /**
     * The quantity of a selected leg, negative when it is sold; a leg that is not selected counts
     * one.
     */
    private fun legCount(conidEx: ComboContract): Int =
        selectedConids[conidEx]?.let { if (it.mode == Mode.SELL) -it.quantity else it.quantity } ?: 1

    /**
     * Quantities for contracts that are not selected are ignored.
     */
    fun setSelectedQuantity(conidEx: ComboContract, quantity: Int) {
        if (selectedConids.containsKey(conidEx)) {
            val data = selectedConids[conidEx]!!
            data.quantity = quantity
        }
    }

    /**
     * The mode is fixed when the leg is picked; only the quantity changes later.
     */
    class ContractQuantity(val mode: Mode, var quantity: Int)
    class OptionContractKey(
        val m_strike: String,
        val m_currency: String,
        conidEx: ComboContract
    ) : ImpactOptionChainPersistentItem(m_strike, m_currency, conidEx) {
    }

    /**
     * A row of the chain: the option contract with its strike and the currency of its prices.
     */
    open class ImpactOptionChainPersistentItem(
        val strike: String,
        private val chainCurrency: String,
        conidEx: ComboContract
    ) : QuotePersistentItem(conidEx) {
        override fun getCurrency(): String = chainCurrency
    }

    /**
     * Passed through unchanged to the fragment's handleComboDisplayMode.
     */
    enum class ComboDisplayMode {
        RE_INITIALIZE_CURRENT, NEW_MULTI_LEG, ROLL_OVER
    }

    /**
     * Returns the chain's current exchange, or null before any chain exists.
     */
    fun getChainSymbol(): String? {
        return optionChain?.currentExchange
    }

    override fun getSubscriptionName(): String {
        return "ImpactOptionChainSubscription"
    }

    /**
     * Hands null to addListener on both quote subscriptions; onFragmentAttached sets the real
     * listeners again on the next attach.
     */
    override fun onFragmentUnbind(fragment: BaseFragmentHost) {
        super.onFragmentUnbind(fragment)
        stockQuoteSubscription.addListener(null)
        optionQuoteSubscription.addListener(null)
    }

    /**
     * If already subscribed, the attach runs now and any stale deferred one is dropped; otherwise
     * onResume runs it.
     */
    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        if (isSubscribed) {
            fragmentCallback.onResult(fragment)
            pendingCallback.set(null)
        } else {
            pendingCallback.set(fragmentCallback)
        }
    }

    /**
     * The deferred attach runs with whatever fragment is current at resume, before both records
     * are subscribed again.
     */
    override fun onResume() {
        reloadSubscriptions()
        val callback = pendingCallback.getAndSet(null)
        callback?.onResult(getFragment())
        stockRecord?.subscribe(stockQuoteSubscription, false)
        optionRecord?.subscribe(optionQuoteSubscription, false)
    }

    override fun onPause() {
        super.onPause()
        stockRecord?.unsubscribe(stockQuoteSubscription, false)
        optionRecord?.unsubscribe(optionQuoteSubscription, false)
    }

    companion object {

        /**
         * Moves the fragment update onto the UI thread through BaseTwsPlatform.
         */
        private fun notifyRecord(
            subscription: ImpactOptionChainSubscription,
            record: Record
        ) {
            BaseTwsPlatform.runOnUiThread {
                updateFragmentRecord(
                    subscription,
                    record
                )
            }
        }

        private fun updateFragmentRecord(
            subscription: ImpactOptionChainSubscription,
            record: Record
        ) {
            val fragment = subscription.getFragment() as ImpactOptionChainFragment?
            fragment?.onRecordUpdate(record)
        }

        private fun notifyOptionRecord(
            subscription: ImpactOptionChainSubscription,
            record: Record
        ) {
            val fragment = subscription.getFragment() as ImpactOptionChainFragment?
            fragment?.startMarketTimer(record)
        }

        /**
         * Ignores fragments of other types. underlyingSymbol must be set first, because
         * savedExchange and the stock record lookup both read it. The option record is attached
         * only if a contracts load has already set one. The expirations request then starts the
         * chain load for the saved exchange.
         */
        private fun onFragmentAttached(
            subscription: ImpactOptionChainSubscription,
            `object`: BaseFragmentHost?
        ) {
            if (`object` !is ImpactOptionChainFragment) return
            subscription.underlyingSymbol = subscription.startParams.underlying
            subscription.stockRecord =
                Control.getInstance().getRecordByConid(subscription.underlyingSymbol)

            subscription.stockQuoteSubscription.addListener(subscription.recordListener)
            subscription.stockQuoteSubscription.setRecord(subscription.stockRecord!!)

            subscription.optionQuoteSubscription.addListener(subscription.optionRecordListener)
            if (subscription.optionRecord != null) {
                subscription.optionQuoteSubscription.setRecord(subscription.optionRecord)
            }

            subscription.exchange = subscription.savedExchange
            subscription.requestExpirations(subscription.exchange)
            `object`.updateLegFab()
        }

        /**
         * Passes the error text in the bundle under "fail_dialog_text_key" to the activity's
         * showDialog.
         */
        private fun showFailDialog(
            activity: Activity,
            error: String
        ) {
            val params = Bundle()
            params.putString("fail_dialog_text_key", error)
            activity.showDialog(193, params)
        }
    }
}
