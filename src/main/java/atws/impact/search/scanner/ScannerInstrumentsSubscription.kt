/*
 * Holds the results of a scanner request for one set of symbols and hands them to a
 * ScannerInstrumentsFragment. startRequests sends an instruments request when no instruments are
 * cached, and a filters request when markFiltersPending was called. It keeps each request id so
 * stopRequests can cancel it. The callbacks parse the JSON arrays, dropping entries that fail, and
 * pass the results through postToUi into setInstrumentsResult or updateFilters, which refresh the
 * attached fragment. setSymbols clears cached results when the symbols change, so the next
 * startRequests fetches again.
 */
package atws.impact.search.scanner

import android.app.Activity
import atws.activity.base.BaseFragmentHost
import atws.impact.search.scanner.ScannerFiltersSubscription.FilterGroup
import atws.shared.activity.base.BaseSubscription
import control.Control
import requests.FiltersRequest
import requests.InstrumentsRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.attrs.SubscriptionMgr

class ScannerInstrumentsSubscription(
        key: BaseSubscription.SubscriptionKey,
        private val m_scannerType: ScannerType
) : BaseSubscription(key) {

    /**
     * Null instruments with a non-null failure means the last request failed; both null means
     * there is no result yet.
     */
    private var instruments: Array<ScannerInstrument>? = null
    private var failure: ScannerFailure? = null
    private var symbols: Array<String>? = null
    /**
     * Ids of requests in flight, kept so stopRequests can cancel them; setInstrumentsResult clears
     * the instruments id once a result arrives.
     */
    private var instrumentsRequestId: String? = null
    private var filtersRequestId: String? = null
    /**
     * Set by markFiltersPending and cleared when either filters callback fires, so later
     * startRequests calls stop asking for filters until it is marked again.
     */
    private var filtersPending = false

    override fun getSubscriptionName() = "ScannerInstrumentsSubscription"

    override fun bindActivity(activity: Activity?) {
        onBindActivity(activity as ScannerInstrumentsActivity?)
    }

    override fun unbindActivity(activity: Activity?) {
        onSymbolsChanged(activity as ScannerInstrumentsActivity?)
    }

    override fun attachFragment(fragmentProxy: BaseFragmentHost) {
        super.attachFragment(fragmentProxy)
    }

    override fun bindFragment(fragmentProxy: BaseFragmentHost) {
        super.bindFragment(fragmentProxy)
        // Pushes any cached result or failure into the newly bound fragment, so it does not wait
        // for a new request.
        updateFragment(fragmentProxy)
    }

    init {
        // Passes itself to SubscriptionMgr on construction; the fields above are already
        // initialized by then because they are declared before this block.
        SubscriptionMgr.setSubscription(this)
    }

    private fun updateFragment(fragmentProxy: BaseFragmentHost) {
        // The host's fragment4 must be a ScannerInstrumentsFragment, since the cast throws
        // otherwise.
        val fragment = fragmentProxy.fragment4 as ScannerInstrumentsFragment
        fragment.updateResults(instruments, failure)
    }

    open fun onBindActivity(activity: ScannerInstrumentsActivity?) {
    }

    fun markFiltersPending() {
        filtersPending = true
    }

    /**
     * POJO class to save instruments request result data.
     * Usually see [instruments] and [failure] fields.
     */
    class ScannerFailure(val reason: String?)

    private fun updateFilters(filters: Array<FilterGroup>) {
        /**
         * Does nothing when no fragment host is attached; the filters are not stored on the
         * subscription.
         */
        fragmentHost?.let { (it.fragment4 as ScannerInstrumentsFragment).onFiltersChanged(filters) }
    }

    fun setInstrumentsResult(instruments: Array<ScannerInstrument>?, failure: ScannerFailure?) {
        // Clearing the id means a later stopRequests will not try to cancel a request that has
        // already answered.
        instrumentsRequestId = null
        this.instruments = instruments
        this.failure = failure
        fragmentHost?.let { updateFragment(it) }
    }

    fun setInstruments(instruments: Array<ScannerInstrument>?) = setInstrumentsResult(instruments, null)

    fun setSymbols(symbols: Array<String>?) {
        // A null argument always counts as a change. Example: current [A, B] and new [A, B] are
        // equal by content, so nothing happens; new [A, C] clears instruments and failure, shows
        // the empty state, and resets data if subscribed.
        if (symbols == null || !symbols.contentEquals(this.symbols)) {
            this.symbols = symbols
            this.instruments = null
            this.failure = null
            fragmentHost?.let { updateFragment(it) }
            if (isSubscribed) {
                resetData()
            }
        }
    }

    open fun onSymbolsChanged(activity: ScannerInstrumentsActivity?) {
    }

    override fun startRequests() {
        // Only fetches when no result is cached, so rebinding after a successful load reuses the
        // instruments; a failed load leaves instruments null, so they are requested again.
        if (instruments == null) {
            instrumentsRequestId = Control.instance().requestScannerInstruments(
                    m_scannerType.m_instrumentsFixId,
                    symbols,
                    InstrumentsCallback()
            )
        }
        if (filtersPending) {
            filtersRequestId = Control.instance().requestScannerFilters(
                    m_scannerType.m_filtersFixId,
                    FiltersCallback()
            )
        }
    }

    override fun stopRequests() {
        instrumentsRequestId?.let {
            Control.instance().cancelRequest(it)
            instrumentsRequestId = null
        }
        filtersRequestId?.let {
            Control.instance().cancelRequest(it)
            filtersRequestId = null
        }
    }

    override fun resetData() {
        // Cleared so the next startRequests asks for instruments again.
        instruments = null
        super.resetData()
    }

    /**
     * POJO class for a Stub/DTO of an instrument result to be processed
     */
    class ScannerInstrument(jsonData: JSONObject) {
        /**
         * getInt throws JSONException when conid is missing or not numeric, and the parse loop
         * catches it to drop that entry.
         */
        val conid = jsonData.getInt("conid")
    }

    inner class FiltersCallback : FiltersRequest.Callback {

        private fun applyFiltersOnUi(subscription: ScannerInstrumentsSubscription,
                                     filters: Array<FilterGroup>) {
            subscription.updateFilters(filters)
        }

        // Entries that fail to parse are logged and dropped.
        @Suppress("UNCHECKED_CAST")
        private fun parseFilters2(filterJsonArray: JSONArray): Array<FilterGroup> {
            val filters = arrayOfNulls<FilterGroup>(filterJsonArray.length())
            var dropped = false
            for (i in filters.indices) {
                filters[i] = try {
                    FilterGroup(filterJsonArray.getJSONObject(i))
                } catch (e: JSONException) {
                    log.err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                    dropped = true
                    null
                }
            }
            // If every entry parsed, all slots are filled and the unchecked cast holds; otherwise
            // nulls are removed. Example: three entries with the second failing yield an array of
            // two.
            return if (dropped) filters.filterNotNull().toTypedArray() else filters as Array<FilterGroup>
        }

        override fun onSuccess(filterJsonArray: JSONArray) {
            // Cleared before parsing, so even a result with zero groups ends the pending state.
            filtersPending = false
            val filters = parseFilters2(filterJsonArray)
            postToUi {
                applyFiltersOnUi(this@ScannerInstrumentsSubscription, filters)
            }
        }

        override fun onFail(reason: String?) {
            // A failure is only logged; because the flag is cleared, filters are not requested
            // again until markFiltersPending is called.
            filtersPending = false
            log.info("FiltersProcessor.onFail: $reason")
        }
    }

    inner class InstrumentsCallback : InstrumentsRequest.Callback {

        private fun applyInstrumentsOnUi(subscription: ScannerInstrumentsSubscription,
                                         instruments: Array<ScannerInstrument>) {
            subscription.setInstruments(instruments)
        }

        private fun reportFailureOnUi(subscription: ScannerInstrumentsSubscription,
                                      reason: String?) {
            subscription.reportInstrumentsFailure(reason)
        }

        override fun onSuccess(instrumentJsonArray: JSONArray) {
            // Parsing happens before postToUi, so only the finished array is handed over.
            val instruments = parseInstruments2(instrumentJsonArray)
            postToUi {
                applyInstrumentsOnUi(this@ScannerInstrumentsSubscription, instruments)
            }
        }

        override fun onFail(reason: String?) {
            // The failure reaches setInstrumentsResult as a ScannerFailure with null instruments.
            postToUi {
                reportFailureOnUi(this@ScannerInstrumentsSubscription, reason)
            }
        }

        // Entries that fail to parse are logged and dropped.
        @Suppress("UNCHECKED_CAST")
        fun parseInstruments2(instrumentJsonArray: JSONArray): Array<ScannerInstrument> {
            val instruments = arrayOfNulls<ScannerInstrument>(instrumentJsonArray.length())
            var dropped = false
            for (i in instruments.indices) {
                instruments[i] = try {
                    ScannerInstrument(instrumentJsonArray.getJSONObject(i))
                } catch (e: JSONException) {
                    log.err("parseInstruments(...) - Parsing a Instrument instance is failed and dropped.", e)
                    dropped = true
                    null
                }
            }
            // Same compaction as the filters parser: dropped entries shorten the array, and an
            // empty JSON array gives an empty array rather than a failure.
            return if (dropped) instruments.filterNotNull().toTypedArray() else instruments as Array<ScannerInstrument>
        }
    }

    private fun reportInstrumentsFailure(reason: String?) {
        log.info("onInstrumentsReceivedFailure(reason = $reason)")
        setInstrumentsResult(null, ScannerFailure(reason))
    }
}
