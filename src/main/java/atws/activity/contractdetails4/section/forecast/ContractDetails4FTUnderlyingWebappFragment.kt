/*
 * Hosts the underlying FT web app section through a named subscription class. Like the related
 * section, that class returns false from shouldFinishActivity. It also supplies its own URL logic,
 * which changes only the contract id it reports. The base createUrlLogic passes isMktDataEnabled
 * as usePageId, so market data state decides whether the page id or the contract id goes into the
 * URL.
 */
package atws.activity.contractdetails4.section.forecast

import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import control.Record

class ContractDetails4FTUnderlyingWebappFragment : ContractDetails4FTWebappFragment<ContractDetails4FTUnderlyingWebappFragment.UnderlyingWebappSubscription>() {

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ): UnderlyingWebappSubscription = UnderlyingWebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled)

    override fun getSubscriptionName(): String = "ContractDetails4FTUnderlyingWebappFragment"

    /**
     * Declared as a named class because it is the fragment's SubsT type argument, so
     * createSubscription returns it directly.
     */
    class UnderlyingWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        mktDataEnabled: Boolean
    ) : ContractDetails4FTWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {

        /**
         * Overrides the base default of true.
         */
        override fun shouldFinishActivity(): Boolean = false

        override fun newUrlLogic(
            params: WebAppParams?,
            subscription: ContractDetails4FTWebappFragment.WebappSubscription,
            usePageId: Boolean,
            cdData: ContractDetailsViewModel
        ): ContractDetails4FTWebappFragment.WebappUrlLogic {
            // Example: with usePageId true, getContractId returns pageId, which may itself be null
            // given the Int? return type.
            return object : ContractDetails4FTWebappFragment.WebappUrlLogic(params, subscription, usePageId, cdData) {

                // With market data the page id is used in place of the contract id.
                override fun getContractId(): Int? = if (usePageId) super.pageId else super.getContractId()
            }
        }

        override fun getSubscriptionName(): String = "FTUnderlyingSubscription"
    }
}
