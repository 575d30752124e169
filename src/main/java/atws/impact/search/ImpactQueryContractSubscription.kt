/*
 * Keeps the instrument and industry lists behind an impact search screen and feeds them to its
 * quote list fragment. One shared instruments list is filled from three sources: recent searches
 * from a local store, a volume-side request for the default list (currentKey null), and a
 * per-industry company query. That query first resolves an IMPACT_SEARCH link, then requests SSO
 * parameters. Industry replies check currentKey again on the UI thread, so a reply for an industry
 * the user has left is dropped. The ready flag is set true when a query starts and false once its
 * reply arrives, which lets repeated calls reuse cached results.
 */
package atws.impact.search

import android.app.Activity
import android.content.Context
import app.contracts.ComboContract
import app.contracts.MessageForwarder
import app.contracts.VolumeSideRequest
import app.fix.AlertMessage
import app.logging.StringUtils
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.TwsApp
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import control.LinksCache
import control.MarketDataEntry
import control.Record
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import org.json.JSONArray
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.CommonUtils2
import utils.StringCallback
import atws.impact.search.TopImpactCompaniesSwapRequest as AccountController
import atws.impact.search.TopImpactCompaniesRequest as OrderFieldBase

private const val ICON_KEY = "icon"
private const val ID_KEY = "id"
private const val NAME_KEY = "name"
private const val COMPANIES_KEY = "companies"
private const val CONID_KEY = "conid"
private const val SYMBOL_KEY = "symbol"
private const val INDUSTRY_KEY = "industry"
private const val COMPANY_NAME_KEY = "company_name"
private const val ANALYST_RATING_KEY = "analyst_rating"
private const val NO_SETTINGS_KEY = "no_settings"


open class ImpactQueryContractSubscription(
    key: BaseSubscription.SubscriptionKey, private val loadIndustries: Boolean,
    private val query: String?
) : BaseSubscription(key) {

    private val industries = ArrayList<IndustryAdapter.Industry>()
    /**
     * Shared result list for whichever key is current. Every loader clears it or appends to it in
     * place, and fragments are handed this same list object.
     */
    private val instruments = ArrayList<Record>()
    /**
     * null stands for the default popular list. Any other value is an industry key, and it may
     * contain AccountController.keyMarker().
     */
    private var currentKey: String? = null
    private var hasMore = false
    /**
     * When set through setLoading, forces loadIndustryContracts to re-request even for the same
     * key, and that method clears it again.
     */
    private var loading = false
    private var ready = true // mean we don't know yet
    private val store = RecentSearchDbHelper.getInstance(TwsApp.getInstance().applicationContext, query)

    override fun onActivityAttached(activity: Activity) {
        onActivityAttached(activity as BaseActivity)
    }

    /**
     * Re-delivers cached state to a returning fragment. Industries go out whenever they are
     * loaded. Default instruments go out only when there are no recent records, because those take
     * precedence in getOrLoadInstruments.
     */
    override fun onFragmentResumed(fragment: BaseFragmentHost) {
        super.onFragmentResumed(fragment)
        val fragm = fragment as BaseQuoteListContainerFragment
        if (industries.isNotEmpty()) {
            fragm.onIndustriesLoaded(industries, currentKey)
        }
        if (currentKey == null && loadAvailableRecords().isEmpty() && instruments.isNotEmpty()) {
            fragm.handleContractsResult(instruments, currentKey)
        }
    }

    open fun onActivityAttached(activity: BaseActivity) {

    }

    override fun getFragment() = (super.getFragment() as? BaseQuoteListContainerFragment)

    fun hasMore() = hasMore

    fun getCurrentKey() = currentKey

    /**
     * Maps each recent entry to its live Record by conidEx and drops unpriced ones. The store is
     * closed again before the records are resolved.
     */
    fun loadAvailableRecords(): List<Record> {
        val records = store.getRecentRecords()
        store.ensureOpen()
        store.close()
        val res = ArrayList<Record>()
        for (rec in records) {
            val record = Control.getInstance().getRecord(rec.conidEx)
            if (!record.isUnpriced) {
                res += record
            }
        }
        return res
    }

    /**
     * On the default key, recent records replace the list's contents. For an industry key, or when
     * there are no recent records, the cached list is returned as it is.
     */
    fun getOrLoadInstruments(): ArrayList<Record> {
        val mostRecent = loadAvailableRecords()
        if (currentKey == null && mostRecent.isNotEmpty()) {
            instruments.clear()
            instruments += mostRecent
        }
        return instruments
    }

    /**
     * For the current key this fetches the next page: the offset is the current size, so with 20
     * records loaded the request starts at 20 and ContractQueryCallback appends to the list. For
     * another key it only answers with the cached list, and only once a prior reply has arrived.
     */
    fun requestInstrumentsForKey(context: Context, key: String?,
                                 listener:  ImpactQuotesPredefinedFragment.RecordsCallback) {
        if (key == currentKey) {
            ready = true
            requestSsoParams(context, instruments.size, ContractQueryCallback(key, this, listener))
        } else if (!ready){
            listener.onRecordsLoaded(instruments)
        }
    }

    /**
     * For the default key with a cached list, the fragment just gets that list again. Otherwise
     * the list and key are reset and a fresh volume-side request is sent.
     */
    fun refreshContracts() {
        if (currentKey == null && instruments.isNotEmpty()) {
            getFragment()?.handleContractsResult(instruments, currentKey)
        } else {
            instruments.clear()
            currentKey = null
            val request = VolumeSideRequest.createVolumeSide()
            Control.getInstance().sendMessage(request, ContractsJsonHandler(object : ContractsJsonHandler.ContractsListener {
                override fun onError(message: String?) {
                    setReady(false)
                    BaseTwsPlatform.runOnUiThread {
                        val fragm = getFragment()
                        fragm?.onPopularLoadFailed(getCurrentKey())
                    }
                }

                // The list is rebuilt on the UI thread. Each record's contract details get the
                // symbol as underlying, the description, and the security type as chart source.
                override fun onContracts(contracts: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>) {
                    BaseTwsPlatform.runOnUiThread {
                        instruments.clear()
                        contracts.forEach {
                            val record = Control.getInstance().getRecord(ComboContract(it.getConidEx()))
                            record.getOrCreateContractDetails().apply {
                                underlying = it.getSymbol()
                                description = it.getDescription()
                                chartSource = it.getSecType()
                            }
                            instruments += record
                        }
                        getFragment()?.handleContractsResult(instruments, getCurrentKey())
                    }
                }
            }))
        }
    }

    /**
     * Starts a first-page query (offset 0), after resetting paging state, when the key changes or
     * setLoading(true) was called. With the same key and a reply already in, the cached list and
     * hasMore are re-sent instead. While a reply is still pending, nothing happens.
     */
    fun loadIndustryContracts(context: Context, key: String?) {
        if (key != currentKey || loading) {
            currentKey = key
            instruments.clear()
            loading = false
            hasMore = false
            ready = true
            requestSsoParams(context, 0, object : KeyedCallback(getCurrentKey()) {
                override fun onResult(data: Any?) {
                    setReady(false)
                    BaseTwsPlatform.runOnUiThread {
                        instruments.clear()
                        if (getCurrentKey() == key) {
                            val json = JSONObject(data as String)
                            setHasMore(json.optBoolean(NO_SETTINGS_KEY))
                            val contracts = json.optJSONArray(COMPANIES_KEY)
                            if (contracts != null) {
                                parseContracts(contracts)
                            }
                            getFragment()?.handleTopContracts(instruments, hasMore())
                        }
                    }
                }

                override fun onError2(reason: String) {
                    setReady(false)
                    BaseTwsPlatform.runOnUiThread {
                        if (getCurrentKey() == key) {
                            getFragment()?.showTopMoversError()
                        }
                    }
                }
            })

        } else if (!ready){
            getFragment()?.handleTopContracts(instruments, hasMore)
        }
    }

    /**
     * Appends rather than replaces, so callers clear the list for a first page and keep it for
     * later pages. Entries that are not JSON objects are skipped.
     */
    private fun parseContracts(contracts: JSONArray) {
        val length = contracts.length()
        for (i in 0..< length) {
            val contract = contracts.optJSONObject(i)
            if (contract != null) {
                val combo = ComboContract(contract.optInt(CONID_KEY), null)
                val record = Control.getInstance().getRecord(combo)
                record.symbol = contract.optString(SYMBOL_KEY)
                record.industry = contract.optString(INDUSTRY_KEY)
                record.companyName = contract.optString(COMPANY_NAME_KEY)
                record.analystRating = contract.optString(ANALYST_RATING_KEY)
                instruments += record
            }
        }
    }

    /**
     * Resolves the IMPACT_SEARCH link first. A link error or an empty link list still goes ahead
     * with a null URL; otherwise the first link's URL is used.
     */
    fun requestSsoParams(ctx: Context, offset: Int, callback: KeyedCallback) {
        LinksCache.getInstance().requestLinks(LinkType.IMPACT_SEARCH, object : LinkAvailabilityListener {
            override fun onError(msg: String?) {
                requestSsoWebApp(ctx, offset, callback, null)
            }

            override fun onLinksReceived(impactLinks: MutableMap<String, MutableList<LinkInfo?>?>) {
                val links = impactLinks[LinkType.IMPACT_SEARCH.key]
                val url = if (CommonUtils2.isCollectionNotEmpty(links)) links?.get(0)?.url else null
                requestSsoWebApp(ctx, offset, callback, url)
            }
        })
    }

    /**
     * The callback's key picks the request type. A key containing AccountController.keyMarker()
     * builds an AccountController request, and any other key builds an OrderFieldBase one. Both
     * get the selected account's id (null when none is selected), the URL, the callback and the
     * offset.
     */
    private fun requestSsoWebApp(ctx: Context, offset: Int, callback: KeyedCallback, url: String?) {
        val key = StringUtils.notNull(callback.key)
        val request = if (key.contains(AccountController.keyMarker())) {
            val acc = Control.getInstance().getSelectedAccount()
            AccountController(acc?.accountId, url, callback, offset)
        } else {
            val acc = Control.getInstance().getSelectedAccount()
            OrderFieldBase(acc?.accountId, url, callback, offset)
        }

        RestWebAppSsoParamsMgr.requestParams(ctx, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request)
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setHasMore(more: Boolean) {
        hasMore = more
    }

    fun setCurrentKey(key: String?) {
        currentKey = key
    }

    /**
     * Clearing first means refreshContracts always takes its request branch and sends a new
     * volume-side request.
     */
    fun reset() {
        instruments.clear()
        refreshContracts()
    }

    /**
     * Requests industries only while none are loaded and loadIndustries is set. Found entries are
     * appended, and the fragment is told even when the reply has no industries array. On error the
     * fragment only gets onPostInit.
     */
    override fun subscribe() {
        if (industries.isEmpty() && loadIndustries) {
            Control.getInstance().requestMessageForwarding(object : MessageForwarder.MessageCallback {
                override fun onResponse(data: JSONObject?, lastMessage: AlertMessage?) {
                    val industries = data?.optJSONArray("industries")
                    if (industries != null) {
                        for (i in 0..< industries.length()) {
                            val ind = industries.optJSONObject(i)
                            if (ind != null) {
                                this@ImpactQueryContractSubscription.industries += IndustryAdapter.Industry(
                                    ind.optString(ID_KEY), ind.optString(NAME_KEY), ind.optString(
                                        ICON_KEY))
                            }
                        }
                    }
                    getFragment()?.onIndustriesLoaded(this@ImpactQueryContractSubscription.industries, getCurrentKey())
                }

                override fun onError(error: String?) {
                    getFragment()?.onPostInit()
                }
            })
        }
    }

    override fun unsubscribe() {
    }

    override fun getName() = "ImpactQueryContractSubscription"

    override fun onActivityDetached(activity: Activity) {
        onActivityBound(activity as BaseActivity)
    }

    open fun onActivityBound(activity: BaseActivity) {

    }

    /**
     * The key travels with each request, so requestSsoWebApp can pick the request type and replies
     * can be matched against currentKey.
     */
    abstract class KeyedCallback(val key: String?) : StringCallback

    /**
     * Handles paged replies for requestInstrumentsForKey, but only while its key is current.
     * Results are appended to the shared list, and on error the listener still gets the list as it
     * stands.
     */
    class ContractQueryCallback(key: String?, private val  subscription: ImpactQueryContractSubscription,
                                private val  listener:  ImpactQuotesPredefinedFragment.RecordsCallback) : KeyedCallback(key) {
        override fun onResult(data: Any?) {
            subscription.setReady(false)
            BaseTwsPlatform.runOnUiThread {
                if (subscription.getCurrentKey() == key) {
                    val json = JSONObject(data as String)
                    val contracts = json.optJSONArray(COMPANIES_KEY)
                    if (contracts != null) {
                        subscription.parseContracts(contracts)
                    }
                    listener.onRecordsLoaded(subscription.instruments)
                }
            }
        }

        override fun onError2(reason: String) {
            subscription.setReady(false)
            BaseTwsPlatform.runOnUiThread {
                if (subscription.getCurrentKey() == key) {
                    listener.onRecordsLoaded(subscription.instruments)
                }
            }
        }
    }
}
