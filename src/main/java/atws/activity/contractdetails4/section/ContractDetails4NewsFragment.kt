/*
 * Shows the contract's news list in a web app inside a nested scroll view and asks it for more
 * items when the user reaches the bottom. loadMoreEnabled gates each request: it starts true, is
 * cleared when the web app processor reports a value at least 50 past the last recorded one, and
 * is set again, along with a bottom_reached message, when the user scrolls near the end or flings
 * downward. NewsFragmentSubscription builds the URL logic, defaulting the path to the contract
 * news list, and sends the message to the web app. The request key is resolved from the record's
 * conid.
 */
package atws.activity.contractdetails4.section

import account.AccountModel
import android.os.Bundle
import android.view.View
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.FlingInterceptNestedScrollView
import atws.shared.web.WebAppParams
import control.Record
import app.news.SearchableNewsBase
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.CommonUtils2
import utils.UrlBuilder

/**
 * News section shown in a web app.
 * Asks the web app for more items when the user reaches the bottom.
 */
class ContractDetails4NewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4NewsFragment.NewsFragmentSubscription>() {
    /**
     * Last value reported to updateUiOnReady that cleared loadMoreEnabled; progress toward the
     * next clearing is measured from it.
     */
    private var lastScrollOffset = 0
    private var scrollView: FlingInterceptNestedScrollView? = null
    /**
     * True while a bottom_reached request is pending, which blocks repeat requests until
     * updateUiOnReady clears it.
     */
    private var loadMoreEnabled = true
    override fun getSubscriptionName() = "ContractDetails4NewsFragment"
    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
        return object : Gen2BaseWebAppProcessor(this) {
            override fun getProcessorName(): String = "CD4NewsWebAppProcessor"

            override fun updateUiOnReady(integer: Int?) {
                super.updateUiOnReady(integer)
                // A null value counts as 0. With lastScrollOffset 0, a report of 60 passes the
                // threshold of 50, is stored and re-arms bottom detection; a later 90 does not,
                // being only 30 past 60.
                val scrollY = CommonUtils2.valueOrDefaultInt(integer, 0)
                if ((scrollY - lastScrollOffset) >= currentScrollDistanceDelta) {
                    lastScrollOffset = scrollY
                    loadMoreEnabled = false // enough scroll
                }
            }
        }
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        val scroll: FlingInterceptNestedScrollView? = view.findViewById(R.id.scroll)
        this.scrollView = scroll
        scroll?.let { scrollView ->
            scrollView.setOnFlingListener(object : FlingInterceptNestedScrollView.OnFlingListener {
                override fun onFling(totalDistance: Int) {
                    // fling towards the bottom
                    if (totalDistance > 0 && !loadMoreEnabled) {
                        loadMoreEnabled = true
                        subscription?.onBottomReached()
                    }
                }
            })
        }
        scrollView?.let { scrollView ->
            scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { v, _, scrollY, _, _ ->
                val scrollDelta = v.measuredHeight
                val scrollOffset = scrollY + scrollDelta
                val contentHeightPx: Int? = webView()?.let { contentView ->
                    contentView.layoutParams?.height
                }
                // With viewport 1000, scrollY 2600 and content height 4000, 400 remains below,
                // which is under 500, so the request is sent; a null or non-positive height means
                // nothing has rendered yet.
                if (contentHeightPx != null && !loadMoreEnabled && contentHeightPx > 0 && // web app has rendered something
                    // we scrolled almost to bottom
                    ((contentHeightPx - scrollOffset) < (scrollDelta * 0.5))
                ) {
                    loadMoreEnabled = true
                    subscription?.onBottomReached()
                }
            })
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean,
    ) = NewsFragmentSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled)

    companion object {
        // Minimum growth of the reported value before loadMoreEnabled is cleared again.
        private const val currentScrollDistanceDelta = 50
    }

    open class NewsFragmentSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        mktDataEnabled: Boolean,
    ) : ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {
        override fun getSubscriptionName() = "NewsFragmentSubscription"
        override fun createUrlLogic(): RestWebAppUrlLogic {
            // Uses the supplied init params or fresh defaults, keeping any given path and
            // otherwise using the news list path with a conid placeholder.
            val params = initData ?: WebAppParams()
            val path = params.getPath()
            params.setPath(path ?: "contractNewsList/{conid}")
            return NewsUrlLogic(params)
        }

        /**
         * Sends a bottom_reached action; if composing the JSON fails the error is only logged and
         * no message is sent.
         */
        fun onBottomReached() {
            try {
                sendMessageToWebApp(JSONObject().apply {
                    put("action", "bottom_reached")
                })
            } catch (e: JSONException) {
                logger().logError(".onBottomReached JSON compose message error " + e.message)
            }
        }

        inner class NewsUrlLogic(webAppParams: WebAppParams) : SearchableNewsBase.SearchableNewsSubscription(this@NewsFragmentSubscription, webAppParams) {
            override fun getAccountModel(): AccountModel? = this@NewsFragmentSubscription.parentListener

            /**
             * Resolves the key from the record, its contract conid and the market data flag; a
             * missing contract passes a null conid.
             */
            override fun getRequestKey(): Int? = ContractDetailsActUtils.resolveConidEx(
                this@NewsFragmentSubscription.logger(),
                this@NewsFragmentSubscription.record,
                this@NewsFragmentSubscription.record.contract()?.conid(),
                this@NewsFragmentSubscription.isMktDataEnabled
            )

            override fun allowsReuse(): Boolean = false
            override fun getUrlParamInjectMethod(): RestWebAppUrlLogic.UrlParamInjectMethod = RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE

            override fun appendInfScrollParam(paramsHolder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
                // Adds infScroll=1 after the parameters that the base class appends.
                val url = UrlBuilder.appendParam(super.appendInfScrollParam(paramsHolder), "infScroll", "1")
                return url
            }
        }
    }
}
