/*
 * Keeps one cross-marketing payload, keyed by symbol and exchange, and fills its anchor's format
 * template into an origin string on request. registerCrossMarketing accepts a payload whose
 * contract or anchor may lack fields; when records are found by conidEx, a
 * CrossMarketingContractListener copies their values into the payload, and the payload is stored
 * once it is complete. If updates do not complete it within the timeout, a task on the main-thread
 * handler saves what has arrived. getCrossMarketingOrigin answers only for the stored symbol and
 * exchange, and reset clears both the payload and any pending listener.
 */
package contract

import android.os.Handler
import android.os.Looper
import android.util.Pair
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import com.google.gson.annotations.SerializedName
import control.Control
import control.ContractProvider
import control.Record
import utils.CommonUtils2
import utils.PrefixedLogger2

enum class CrossMarketingController {

    INSTANCE;

    /**
     * Stored payload paired with its symbol@exchange key; only a complete payload is ever stored
     * here, and a newer one replaces it.
     */
    private var crossMarketingPayload: Pair<String, QdPayload>? = null
    /**
     * Listener still waiting for record updates; its own unsubscribe sets this back to null.
     */
    private var crossMarketingContractListener: CrossMarketingContractListener? = null

    class QdPayload : ContractInfo() {
        @SerializedName(ANCHOR_CONTRACT) var anchor: AnchorContract? = null
            private set
        /**
         * Complete only when the contract has a non-empty exchange, symbol and security type, and
         * the anchor is present and complete too.
         */
        override fun isComplete(): Boolean = !exchange.isNullOrEmpty() && super.isComplete() && anchor!!.isComplete()
        override fun toString(): String = super.toString() + ":anchor=" + anchor
    }
    open class ContractInfo {
        @SerializedName(CONIDEX) var conidEx: String? = null
            private set
        @SerializedName(SYMBOL) var symbol: String? = null
        @SerializedName(EXCHANGE) var exchange: String? = null
        @SerializedName(SEC_TYPE) var secType: String? = null

        /**
         * The anchor needs only symbol and security type; getCrossMarketingOrigin handles an
         * anchor without an exchange.
         */
        open fun isComplete() = StringUtils.isNotEmpty(symbol) && StringUtils.isNotEmpty(secType)

        /**
         * Joins the non-null fields with colons, e.g. symbol AAPL and secType STK with the rest
         * null give "AAPL:STK".
         */
        override fun toString(): String {
            return listOfNotNull(conidEx, symbol, exchange, secType).joinToString(":")
        }
    }
    class AnchorContract : ContractInfo() {
        @SerializedName(ATTR_FORMAT) var format: String? = null
            private set

        override fun toString(): String = super.toString() + ":format=" + format
    }

    /**
     * Stores only a complete payload but always unsubscribes the pending listener, so a timeout
     * with incomplete data ends the wait without storing anything.
     */
    private fun saveCrossMarketingData(payload: QdPayload?) {
        if (payload!!.isComplete()) {
            val key: String = buildKey(payload.symbol!!, payload.exchange!!)
            crossMarketingPayload = Pair(key, payload)
            logger.log("Keep as last reference  $payload")
        }
        crossMarketingContractListener?.unsubscribe()
    }

    /**
     * Runs on each record update; once the payload is complete it cancels the timeout before
     * saving, so timeoutTask cannot save a second time.
     */
    private fun saveCrossMarketingDataIfDataArrived(payload: QdPayload?) {
        if (payload!!.isComplete()) {
            crossMarketingContractListener?.removeCallbacks()
            saveCrossMarketingData(payload)
        }
    }

    /**
     * Returns null for blank input, when nothing is stored, or when symbol@exchange differs from
     * the stored key ignoring case.
     */
    fun getCrossMarketingOrigin(symbol: String?, exchange: String?): String? {
        if (symbol.isNullOrEmpty() || exchange.isNullOrEmpty()) return null
        val payload: Pair<String, QdPayload> = crossMarketingPayload ?: return null

        val key: String = buildKey(symbol, exchange)
        if (!CommonUtils2.equalsIgnoreCase(key, payload.first)) {
            return null
        }
        val anchor: AnchorContract? = payload.second.anchor
        // An anchor without a format yields no origin.
        var origin: String? = anchor!!.format ?: return null
        val anchorExchange: String? = anchor.exchange
        val anchorSymbol: String? = anchor.symbol
        // Example: format "via {SYMBOL@EXCHANGE}" with anchor IBM on NYSE gives "via IBM@NYSE",
        // and with an empty exchange "via IBM". Otherwise {SYMBOL} and {EXCHANGE} are replaced
        // separately, and {EXCHANGE} stays literal when the anchor has no exchange.
        if (origin!!.contains(FORMAT_SYMBOL_EXCHANGE)) {
            origin = if (!anchorExchange.isNullOrEmpty()) origin.replace(FORMAT_SYMBOL_EXCHANGE, "$anchorSymbol@$anchorExchange")
            else origin.replace(FORMAT_SYMBOL_EXCHANGE, anchorSymbol!!)
        } else {
            origin = origin.replace(FORMAT_SYMBOL, anchorSymbol!!)
            if (anchorExchange != null) origin = origin.replace(FORMAT_EXCHANGE, anchorExchange)
        }
        // The anchor's conidEx must be set here; {SECTYPE} is replaced only when the anchor has a
        // security type.
        origin = origin.replace(FORMAT_CONIDEX, anchor.conidEx!!)
        val anchorSecType: String? = anchor.secType
        if (anchorSecType != null) origin = origin.replace(FORMAT_SECTYPE, anchorSecType)

        if (logger.isLoggable()) {
            logger.log("For symbol=$symbol & exchange=$exchange prepared cross-marketing origin \"$origin\"")
        }
        return origin
    }

    fun registerCrossMarketing(qdPayload: QdPayload) {
        // clean up the previous listener
        crossMarketingContractListener?.destroy()

        var contractRecord: Record? = null
        var anchorContractRecord: Record? = null
        // Records are looked up only for the incomplete parts; a lookup that finds nothing leaves
        // that part unchanged.
        if (!qdPayload.isComplete()) {
            contractRecord = Control.getInstance().getRecordByConid(qdPayload.conidEx!!)
        }
        val anchor: AnchorContract? = qdPayload.anchor
        if (!anchor!!.isComplete()) {
            anchorContractRecord = Control.getInstance().getRecordByConid(anchor.conidEx!!)
        }
        // With no record to wait on, the payload is saved at once, which stores it only if it is
        // already complete.
        if (contractRecord == null && anchorContractRecord == null) {
            saveCrossMarketingData(qdPayload)
        } else {
            crossMarketingContractListener = CrossMarketingContractListener(contractRecord, anchorContractRecord, qdPayload)
            // Current record values are applied first; this can complete and save the payload,
            // which unsubscribes and clears the listener field, hence the safe calls below.
            if (contractRecord != null) {
                crossMarketingContractListener!!.onRecordChanged(contractRecord)
            }
            if (anchorContractRecord != null) {
                crossMarketingContractListener?.onRecordChanged(anchorContractRecord)
            }
            // Subscribing and starting the timeout happen only if the initial record values did
            // not complete the payload.
            if (qdPayload.isComplete()) {
                saveCrossMarketingData(qdPayload)
            } else {
                crossMarketingContractListener?.subscribe()
            }
        }
    }

    /**
     * Drops the stored payload and destroys any pending listener, cancelling its timeout and
     * subscriptions.
     */
    fun reset() {
        crossMarketingPayload = null
        crossMarketingContractListener?.destroy()
    }

    /**
     * Fills CROSS_SELL_KEY, e.g. AAPL and NASDAQ give "AAPL@NASDAQ"; both arguments must be
     * non-null.
     */
    private fun buildKey(symbol: String?, exchange: String?): String {
        var key: String? = CROSS_SELL_KEY.replace(FORMAT_SYMBOL, symbol!!)
        key = key!!.replace(FORMAT_EXCHANGE, exchange!!)
        return key
    }

    /**
     * Subscribes as a ContractProvider to the contract and anchor records, either of which may be
     * null, and copies their updates into the shared payload.
     */
    inner class CrossMarketingContractListener(
        private val contractRecord: Record?,
        private val anchorRecord: Record?,
        private val payload: QdPayload
    ) : ContractProvider {

        /**
         * Set by destroy so later record updates no longer save the payload.
         */
        private var destroyed = false

        // saves the payload as it is when market data does not arrive in time
        private val timeoutTask = Runnable {
            if (logger.isLoggable()) logger.log("failedToGetMdTask")
            saveCrossMarketingData(payload)
        }

        /**
         * Returns a new FlagSet built from DATA_FLAGS on each call.
         */
        override fun getContractInfo(): FlagSet {
            return FlagSet(DATA_FLAGS)
        }

        fun destroy() {
            removeCallbacks()
            destroyed = true
            unsubscribe()
            if (logger.isLoggable()) {
                logger.log("destroy $payload")
            }
        }

        fun removeCallbacks() {
            if (logger.isLoggable()) {
                logger.log("removeCallBack")
            }
            handler.removeCallbacks(timeoutTask)
        }

        fun subscribe() {
            contractRecord?.subscribe(this)
            anchorRecord?.subscribe(this)
            // If no update completes the payload within getFailedToGetMdTimeout milliseconds,
            // timeoutTask saves it as it stands.
            handler.postDelayed(timeoutTask, getFailedToGetMdTimeout())
            if (logger.isLoggable()) {
                logger.log("subscribe $payload")
            }
        }

        fun unsubscribe() {
            contractRecord?.unsubscribe(this)
            anchorRecord?.unsubscribe(this)
            // After this the controller no longer holds a reference to this listener.
            crossMarketingContractListener = null
            if (logger.isLoggable()) {
                logger.log("unsubscribe $payload")
            }
        }

        /**
         * Only non-null values overwrite payload fields, so a partial update keeps earlier values;
         * a record matching neither field copies nothing.
         */
        override fun onRecordChanged(record: Record) {
            if (record == contractRecord) {
                val symbol: String? = record.symbol()
                if (symbol != null) payload.symbol = symbol
                val secType: String? = record.secType()
                if (secType != null) payload.secType = secType
                val exchange: String? = record.exchange()
                if (exchange != null) payload.exchange = exchange
            } else if (record == anchorRecord) {
                val symbol: String? = record.symbol()
                if (symbol != null) payload.anchor!!.symbol = symbol
                val secType: String? = record.secType()
                if (secType != null) payload.anchor!!.secType = secType
                val exchange: String? = record.exchange()
                if (exchange != null) payload.anchor!!.exchange = exchange
            }

            // After destroy fields may still change, but nothing is saved.
            if (!destroyed) saveCrossMarketingDataIfDataArrived(payload)
        }
    }

    companion object {

        const val FORMAT_EXCHANGE = "{EXCHANGE}"
        const val FORMAT_SYMBOL = "{SYMBOL}"
        const val FORMAT_SECTYPE = "{SECTYPE}"
        const val FORMAT_CONIDEX = "{CONIDEX}"
        const val FORMAT_SYMBOL_EXCHANGE = "{SYMBOL@EXCHANGE}"
        const val CROSS_SELL_KEY = FORMAT_SYMBOL + "@" + FORMAT_EXCHANGE
        const val SYMBOL = "symbol"
        const val EXCHANGE = "exchange"
        const val SEC_TYPE = "secType"
        const val CONIDEX = "conidEx"
        const val ATTR_FORMAT = "attr_format"
        const val ANCHOR_CONTRACT = "anchor_contract"

        private val DATA_FLAGS = FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag18,
            MarketDataField.tag19,
            MarketDataField.tag478
        )

        /**
         * Milliseconds to wait for record updates before saving the payload as it stands.
         */
        private const val FAILED_TO_GET_MD_TIMEOUT: Long = 2000

        fun getDataFlags(): FlagSet {
            return DATA_FLAGS
        }

        fun getFailedToGetMdTimeout(): Long {
            return FAILED_TO_GET_MD_TIMEOUT
        }
    }

    private val logger = PrefixedLogger2("CrossMarketingController")
    /**
     * Bound to the main looper, so timeoutTask runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
}
