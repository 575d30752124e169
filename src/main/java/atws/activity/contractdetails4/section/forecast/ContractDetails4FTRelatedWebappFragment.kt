/*
 * Hosts the related FT web app section. Its anonymous subscription differs from the base
 * WebappSubscription only by returning false from shouldFinishActivity and by reporting its own
 * subscription name.
 */
package atws.activity.contractdetails4.section.forecast

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription
import control.Record

class ContractDetails4FTRelatedWebappFragment : ContractDetails4FTWebappFragment<ContractDetails4FTWebappFragment.WebappSubscription>() {

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ): ContractDetails4FTWebappFragment.WebappSubscription =
        object : ContractDetails4FTWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {

            // Returns false where the base WebappSubscription returns true.
            override fun shouldFinishActivity(): Boolean = false

            override fun getSubscriptionName(): String = "ContractDetails4FTRelatedWebappSubscription"
        }

    override fun getSubscriptionName(): String = "ContractDetails4FTRelatedWebappFragment"
}
