/*
 * Provides the company fundamentals section as a customizable web app. It inherits from the
 * customizable base class, so its URL carries allowCustomize=1. When the web app sends an
 * "open_customize_menu" message, the base class calls openCustomizeEditor, which here opens the
 * section editor for the company section.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.ContractDetailsActions
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.Record

class ContractDetails4FundamentalsCompanyWebappFragment : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsCompanyWebappFragment.CompanyWebappSubscription>() {

    public override fun loggerName(): String = "ContractDetails4FundamentalsCompanyWebappFragment"

    /**
     * Builds the company subscription and moves fragLogic after record to fit its constructor.
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, smartRouted: Boolean): CompanyWebappSubscription = CompanyWebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted)

    class CompanyWebappSubscription @JvmOverloads constructor(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic:ContractDetails4SectionFragLogic, smartRouted: Boolean) : ContractDetails4FundamentalsCustWebappFragment.CustWebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted) {

        public override fun loggerName(): String = "ContractDetails4FundamentalsCompanyWebappSubscription"

        // Needs the host activity. With one, it starts the section editor using the company
        // customization title and the FUNDAMENTALS_COMPANY descriptor. Without one, it only logs
        // an error and the request is dropped.
        override fun openCustomizeEditor() {
            val activity = fragmentHost()?.hostActivity
            if (activity != null) {
                ContractDetailsActions.startSectionEditor(activity, R.string.CUSTOMIZE_COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY)
            } else {
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }

    }
}
