/*
 * Provides the main fundamentals section as a customizable, non-scrolling web app in a
 * wrap-content web view. Its subscription opens the quote customization editor when the web app
 * sends "open_customize_menu". It builds its URL with MainUrlLogic, which keeps the
 * allowCustomize=1 parameter from CustomizeUrlLogic but replaces the section and feature values.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.ContractDetailsActions
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import account.Account
import control.Record

class ContractDetails4FundamentalsMainWebappFragment : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsMainWebappFragment.MainWebappSubscription>() {

    public override fun isScrollable():Boolean { return false }

    public override fun getLayoutId(): Int = R.layout.web_driven_layout_webview_wrap_content

    public override fun loggerName(): String = "ContractDetails4FundamentalsMainWebappFragment"

    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, smartRouted: Boolean): MainWebappSubscription = MainWebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted)

    class MainWebappSubscription @JvmOverloads constructor(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic:ContractDetails4SectionFragLogic, smartRouted: Boolean) : CustWebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted) {

        public override fun loggerName(): String = "ContractDetails4FundamentalsMainWebappSubscription"

        // Opens the editor for FUNDAMENTALS_MAIN, titled with the quote customization string.
        // Without a host activity it only logs an error.
        override fun openCustomizeEditor() {
            val activity = fragmentHost()?.hostActivity
            if (activity != null) {
                ContractDetailsActions.startSectionEditor(activity, R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN)
            } else {
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }

        // Narrows the return type to MainUrlLogic, which replaces the CustomizeUrlLogic the base
        // class would create.
        override fun createUrlLogic(): MainUrlLogic = MainUrlLogic()

        /**
         * Url logic that sends empty section and feature parameters.
         */
        inner class MainUrlLogic : CustomizeUrlLogic() {
            // Both values ignore the account and are empty strings, while appendUrlParams
            // inherited from CustomizeUrlLogic still adds allowCustomize.
            override fun getSectionParam(account: Account): String = ""
            override fun getFeatureParam(account: Account): String = ""
        }
    }
}
