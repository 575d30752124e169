/*
 * Shows a contract's calendar as a web app inside contract details, in a non-scrolling web view
 * with a wrap-content layout. The fragment creates a CalendarSubscription, which supplies the URL
 * logic and reacts when the page is shown. The URL logic keeps AppendParamUrlLogic's URL building,
 * but its contract id comes from ContractDetailsActUtils.resolveConidEx.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.AppendParamUrlLogic
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.Record
import melneno.WebAppType

/**
 * Fragment that displays contract calendar.
 */
class ContractDetails4CalendarFragment  : ContractDetails4BaseWebappFragment<ContractDetails4CalendarFragment.CalendarSubscription>() {

    /**
     * Reports the section as not scrollable, which matches the wrap-content web view layout below.
     */
    public override fun isScrollable():Boolean { return false }

    public override fun getLayoutId(): Int = R.layout.web_driven_layout_webview_wrap_content

    public override fun loggerName(): String = "ContractDetails4CalendarFragment"

    public override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO_HideContainer

    /**
     * The argument order changes here: fragLogic moves after record to match the subscription
     * constructor.
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, smartRouted: Boolean): ContractDetails4CalendarFragment.CalendarSubscription {
        return CalendarSubscription(key, sectionDescriptor, record, fragLogic, smartRouted)
    }

    class CalendarSubscription @JvmOverloads constructor(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic:ContractDetails4SectionFragLogic, smartRouted: Boolean) : WebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted) {

        override fun loggerName(): String = "ContractDetails4CalendarSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic? {
            return object: AppendParamUrlLogic(initData, this) {
                /**
                 * Passes the subscription's logger, its record, the inherited conidEx and the
                 * market-data flag to resolveConidEx. The qualified this points at the
                 * subscription, because a plain this inside the object means the URL logic.
                 */
                override fun getConidEx(): Int? = ContractDetailsActUtils.resolveConidEx(this@CalendarSubscription.logger(), this@CalendarSubscription.record, super.getConidEx(), this@CalendarSubscription.isMktDataEnabled)
            }
        }

        public override fun onPageShown() {
            super.onPageShown()
            // After the parent's handling, makes the web app's content view visible. The safe call
            // passes null when there is no web app view.
            BaseUIUtil.setVisibleOrGone(webAppView?.contentView, true)
        }
    }
}
