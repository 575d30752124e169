/*
 * Shows hot news for a contract as a compact web app section. The fragment uses a container-hiding
 * REST web app type, a wrap-content web view layout and no scrolling. Its subscription builds the
 * URL through HotNewsUrlLogic. That logic sets the CD module, requests the compact layout,
 * resolves the contract id from the record and the market data state, and appends compact=true.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.web.WebAppParams
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlBuilder
import melneno.WebAppType

class ContractDetails4HotNewsFragment :
    ContractDetails4BaseWebappFragment<ContractDetails4HotNewsFragment.HotNewsSubscription>() {

    override fun getWebAppType() = WebAppType.RestApi_HideContainer

    override fun webViewLayoutId() = R.layout.web_driven_layout_webview_wrap_content

    override fun isScrollable() = false

    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        isMktDataAvailable: Boolean
    ) = HotNewsSubscription(subscriptionKey, sectionDescriptor, record, fragLogic, isMktDataAvailable)

    override fun getSubscriptionName() = "ContractDetails4HotNewsFragment"

    class HotNewsSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        isMktDataAvailable: Boolean
    ) : ContractDetails4BaseWebappFragment.WebappSubscription(
        subscriptionKey,
        sectionDescriptor,
        record,
        fragLogic,
        isMktDataAvailable
    ) {
        /**
         * Switches the web app content between visible and gone rather than invisible, so hidden
         * content takes no space in the wrap-content layout.
         */
        override fun setContentVisible(visible: Boolean) =
            BaseUIUtil.setVisibleOrGone(webAppView?.getContentView(), visible)

        override fun getSubscriptionName() = "HotNewsSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic = HotNewsUrlLogic(webAppParams)

        inner class HotNewsUrlLogic(params: WebAppParams) : ReplaceParamUrlLogic(
            params,
            this@HotNewsSubscription
        ) {
            override fun getModule() = "CD"
            override fun usesCompactLayout() = true

            // Resolves the contract id from the record, the base contract id and whether market
            // data is enabled, logging through the subscription's logger.
            override fun getContractId() = ContractDetailsActUtils.resolveConidEx(
                this@HotNewsSubscription.logger(),
                this@HotNewsSubscription.record,
                super.getContractId(),
                this@HotNewsSubscription.isMktDataEnabled
            )

            // Adds compact=true to the base URL, alongside the compact layout flag set above.
            override fun composeURL(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
                val builder = super.composeURL(holder)
                UrlBuilder.appendBoolean(builder, "compact", true)
                return builder
            }
        }
    }
}
