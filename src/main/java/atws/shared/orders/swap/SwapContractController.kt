/*
 * Gathers what a swap order screen needs for one contract: live quotes, underlying or snapshot
 * data, order rules and a company logo. It also tracks whether loading succeeded. startLoading
 * subscribes the record after 200 ms and starts an 8 s watchdog. The listeners merge record
 * updates into marketData and then call updateLoadingState. The underlying contract is requested
 * at most once, guarded by contractRequested under a lock. updateLoadingState moves LOADING to
 * LOADED or FAILED using isDataLoaded and computeStatusMessage, and reports through the abstract
 * onLoaded. Once the state has left LOADING, it drops the record listener.
 */
package atws.shared.orders.swap

import account.Account
import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.resources.StringIds
import app.alrolix.AlroLixData
import atws.shared.logos.CompanyLogoManager
import control.Control
import control.ContractCode
import control.ContractProvider
import control.FixTagChangesSet
import control.PortfolioProvider
import control.Record
import control.RecordListener
import resources.StringResources
import orders.OrderRulesListener
import orders.OrderRulesParams
import orders.OrderRulesResponse
import portfolio.PartitionFlags
import ixrivik.BaseRemoteFileDownloader
import utils.CommonUtils2
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * conidEx keys both the live record and the snapshot record. secType only decides whether the
 * order rules request carries extra parameters, while the loading checks read marketData.secType
 * instead.
 */
abstract class SwapContractController(val conidEx: String, private val secType: SecurityType, val accountInfo: Account?) {
  val record: Record = Control.getInstance().getRecord(conidEx)
  private val snapshotRecord: Record = Control.getInstance().getSnapshotRecord(conidEx)
  val marketData = AlroLixData()
  val recordData: AlroLixData get() = marketData
  val conid: String get() = conidEx
  val account: Account? get() = accountInfo
  @JvmField
  var loadingState = LoadingState.LOADING
  var orderRules: OrderRulesResponse? = null
  var statusMessage: String? = null
  var errorMessage: String? = null
  var timeoutFlag = AtomicBoolean()
  @JvmField
  protected var orderRulesFailed = false
  @JvmField
  protected var orderRulesLoaded = false
  @JvmField
  protected var contractRequested = false

  /**
   * Any logo download completion calls onLoaded, whatever the listener's arguments are.
   */
  private val loadCallback = BaseRemoteFileDownloader.DownloadListener2 { _, _ ->
    onLoaded()
  }

  abstract fun onLoaded()

  private val recordListener: PortfolioProvider = object : PortfolioProvider {
    override fun getContractInfo(): FlagSet? {
      return SWAP_QUOTES_FIELDS
    }

    override fun getPortfolio(): PartitionFlags? {
      return UNDERLYING_PORTFOLIO_FIELDS
    }

    // The first event that carries a non-empty underlying conid triggers the underlying request.
    // Every event then refreshes marketData and re-evaluates the state.
    override fun onRecordEvent(record: Record, x: FixTagChangesSet?) {
      val underlying = record.getUnderlyingConId()
      if (!contractRequested && StringUtils.isNotEmpty(underlying)) {
        requestUnderlyingOnce(underlying)
      }
      marketData.updateFromRecord(record)
      updateLoadingState()
    }

    override fun onRecordChanged(record: Record) {
      onRecordEvent(record, null)
    }
  }
  private val snapshotListener: ContractProvider = object : ContractProvider {
    override fun getContractInfo(): FlagSet? {
      return SWAP_SNAPSHOT_FIELDS
    }

    override fun onRecordChanged(record: Record) {
      // Snapshot replies only update quotes.
      marketData.updateQuotes(record)
      updateLoadingState()
    }
  }
  /**
   * Receives the underlying data requested by requestWithCode.
   */
  private val orderListener: RecordListener = object : RecordListener {
    override fun onRecordChanged(record: Record) {
      marketData.updateQuotes(record)
      updateLoadingState()
    }
  }

  fun isOrderRulesLoaded(logIfNotLoaded: Boolean): Boolean {
    if (!orderRulesLoaded && logIfNotLoaded) CommonUtils2.logError("isOrderRulesLoaded: order rules are not loaded")
    return orderRulesLoaded
  }

  fun isPricesLoaded(logIfNotLoaded: Boolean): Boolean {
    // Funds count as priced at once. Other types need all four of last, close, mark and mid prices
    // to be non-null.
    if (SecurityType.isFund(marketData.secType)) return true
    val res: Boolean = StringUtils.allNotNull(marketData.lastPrice, marketData.close, marketData.markPrice, marketData.midPrice)
    if (!res && logIfNotLoaded) {
      CommonUtils2.logError("isPricesLoaded: not loaded. " + "lastPrice=" + marketData.lastPrice + ", " + "close=" + marketData.close + ", " + "markPrice=" + marketData.markPrice + ", " + "midPrice=" + marketData.midPrice)
    }
    return res
  }

  fun subscribeLogo() {
    CompanyLogoManager.getInstance().addListener(loadCallback)
    CompanyLogoManager.getInstance().requestLogo(marketData, logoType)
  }

  fun startLoading(conId: String?) {
    loadingState = LoadingState.LOADING
    // subscribe for quotes and load other required data
    Timer().schedule(object : TimerTask() {
      override fun run() {
        // Runs on the Timer's background thread, so listeners and onLoaded can be called off the
        // main thread. Each startLoading call creates two new Timers.
        Control.getInstance().registerRecordKey(record.getKey())
        record.subscribe(recordListener)
        val underlying = record.getUnderlyingConId()
        if (!contractRequested && StringUtils.isNotEmpty(underlying)) {
          requestUnderlyingOnce(underlying)
        }
        requestOrderRules(conId)
        subscribeLogo()
        // onLoaded is called here even while still loading, which lets the screen show an interim
        // state.
        onLoaded()
      }
    }, 200)

    // fail this if data not loaded after 8 sec
    Timer().schedule(object : TimerTask() {
      override fun run() {
        // If data is still missing after 8000 ms, the temporary flag makes updateLoadingState
        // choose FAILED with the order-rules message. That happens only if the state is still
        // LOADING.
        if (!isDataLoaded(true)) {
          CommonUtils2.logError("Requesting Swap data timed out")
          orderRulesFailed = true
        }
        updateLoadingState()
        orderRulesFailed = false
      }
    }, 8000)
  }


   fun requestOrderRules(conId: String?) {
    // Reset before each request. Success and error both set it to true, so it only means a reply
    // arrived. After an error, orderRules keeps its earlier value, which is null on a first load.
    orderRulesLoaded = false
    var additionalInfo: JSONObject? = null
    // For funds, additionalInfo becomes a JSON object whose FG key holds a one-element array.
    if (SecurityType.isFund(secType)) {
      additionalInfo = JSONObject()
      val fgParams = JSONArray()
      fgParams.put("JPS")
      additionalInfo.put("FG", fgParams)
    }

    Control.getInstance().requestOrderRules(OrderRulesParams(conidEx, 'S', additionalInfo, conId),
        object : OrderRulesListener {
          override fun onRules(rules: OrderRulesResponse) {
            orderRules = rules
            orderRulesLoaded = true
            updateLoadingState()
          }

          override fun onError(msg: String?) {
            errorMessage = msg
            orderRulesLoaded = true
            updateLoadingState()
            CommonUtils2.logError("Failed to get OrderRules for conidEx: " + conidEx + ", error: " + msg)
          }
        })
  }

  /**
   * A valid code leads to an underlying data request. Otherwise the record subscribes to a
   * snapshot and a snapshot is requested.
   */
  fun onContractLoaded(underlyingConId: String?) {
    contractRequested = true
    if (ContractCode.isValid(underlyingConId)) {
      requestWithCode(underlyingConId)
    } else {
      record.subscribeSnapshot(snapshotListener, true)
      Control.getInstance().requestSnapshot(record)
    }
  }

  private fun requestUnderlyingOnce(underlying: String?) {
    // The check-and-set is locked because record events and the timer task can both reach this
    // point. Only the first caller goes on to onContractLoaded.
    synchronized(this) {
      if (contractRequested) return
      contractRequested = true
    }
    onContractLoaded(underlying)
  }

  fun requestWithCode(conIdEx: String?) {
    val alertCode: ContractCode = ContractCode.parse(conIdEx)
    Control.getInstance().requestUnderlyingData(record.getKey(), orderListener, alertCode)
  }

  fun init() {
    // Subscribes only when data is not yet complete. The logo is requested in every case.
    if (!isDataLoaded(false)) {
      record.subscribe(recordListener)
    }
    subscribeLogo()
  }

  /**
   * Releases every subscription this controller made: both record listeners, the underlying data,
   * the record key and the logo listener.
   */
  fun unsubscribe() {
    record.unsubscribe(recordListener)
    record.unsubscribe(snapshotListener)
    val key: String = record.getKey()
    Control.getInstance().cancelUnderlyingData(key)
    Control.getInstance().unregisterRecordKey(key)
    CompanyLogoManager.getInstance().removeListener(loadCallback)
  }

  /**
   * Missing rules yield errorMessage, or a generic failure text when there is none. Otherwise at
   * least one price rule from getRules(true) must be a swap rule. A null result means no problem
   * was found.
   */
  open fun computeStatusMessage(marketData: AlroLixData, rules: OrderRulesResponse?): String? {
    if (rules == null) {
      return errorMessage ?: StringResources.getString(StringIds.order_rules_failed)
    }
    val priceRules = rules.getRules(true)
    var swap = false
    for (rule in priceRules) {
      if (rule.isSwap()) {
        swap = true
        break
      }
    }
    if (!swap) {
      return StringResources.getString(StringIds.swap_not_supported)
    }
    return null
  }

  protected fun updateLoadingState() {
    if (loadingState == LoadingState.LOADING) {
      if (isDataLoaded(false)) {
        statusMessage = computeStatusMessage(marketData, orderRules)
        // A null or empty status message means LOADED; any text means FAILED.
        loadingState = if (StringUtils.isEmpty(statusMessage)) LoadingState.LOADED else LoadingState.FAILED
      } else if (orderRulesFailed) {
        statusMessage = StringResources.getString(StringIds.order_rules_failed)
        loadingState = LoadingState.FAILED
      } else {
        loadingState = LoadingState.LOADING
      }
      // Called on every update while loading, including updates that keep the state at LOADING.
      onLoaded()
    } else {
      // After loading has finished or failed, any later update removes the record listener.
      record.unsubscribe(recordListener)
    }
  }

  open fun isContractLoaded(logIfNotLoaded: Boolean): Boolean {
    // Requires a known secType plus a non-empty underlying and companyName.
    val loaded = marketData.secType != null && StringUtils.allNotEmpty(marketData.underlying, marketData.companyName)
    if (!loaded && logIfNotLoaded) {
      CommonUtils2.logError("isContractLoaded: not loaded. " + "secType=" + marketData.secType + ", " + "underlying=" + marketData.underlying + ", " + "companyName=" + marketData.companyName)
    }
    return loaded
  }

  /**
   * When secType is known but is neither stock nor fund, this returns true without checking
   * anything. When secType is still null, all three checks run.
   */
  private fun isDataLoaded(logIfNotLoaded: Boolean): Boolean {
    var logoLoaded = true
    if (marketData.secType != null) {
      logoLoaded = SecurityType.isStockOrFund(marketData.secType!!)
    }
    if (logoLoaded) {
      val orderRulesLoaded = isOrderRulesLoaded(logIfNotLoaded)
      val contractLoaded = isContractLoaded(logIfNotLoaded)
      val pricesLoaded = isPricesLoaded(logIfNotLoaded)
      // The non-short-circuit and is applied to values already computed, so each check has run and
      // logged.
      return orderRulesLoaded and contractLoaded and pricesLoaded
    }
    return true
  }

  enum class LoadingState {
    LOADING, LOADED, FAILED
  }

  companion object {
    private val logoType: CompanyLogoManager.CompanyLogoType = CompanyLogoManager.CompanyLogoType.MARK_SMALL
    private val SWAP_QUOTES_FIELDS: FlagSet = FlagSet(MarketDataField.tag18, MarketDataField.tag45, MarketDataField.tag0Alias, MarketDataField.tag15, MarketDataField.tag73, MarketDataField.tag10, MarketDataField.tag14, MarketDataField.tag17, MarketDataField.tag0, MarketDataField.quoteTag, MarketDataField.tag100, MarketDataField.tag93, MarketDataField.tag249, MarketDataField.tag478, MarketDataField.tag578, MarketDataField.tag615, MarketDataField.tag616)
    private val UNDERLYING_PORTFOLIO_FIELDS: PartitionFlags = PartitionFlags("p", "fp")

    fun getLogoTypeValue(): CompanyLogoManager.CompanyLogoType {
      return logoType
    }

    private val SWAP_SNAPSHOT_FIELDS: FlagSet = FlagSet(MarketDataField.tag0, MarketDataField.quoteTag, MarketDataField.tag100, MarketDataField.tag93)

    /**
     * A null swap leg or an empty exchange gives false. Otherwise the swap leg's bboExchange must
     * equal the underlying leg's.
     */
    fun isSameCompany(swapLeg: AlroLixData?, underLeg: AlroLixData?): Boolean {
      val swapExchange = swapLeg?.bboExchange
      return StringUtils.isNotEmpty(swapExchange) && StringUtils.areEqual(swapExchange, underLeg?.bboExchange)
    }

  }
}
