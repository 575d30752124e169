/*
 * Runs the FT web app section in monolith mode with a single subscription. Its anonymous
 * subscription fills in the quote builder's originator from the current contract details before
 * the base preparation runs.
 */
package atws.activity.contractdetails4.section.forecast

import app.quote.QuotePersistentItem
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription
import control.Record

class ContractDetails4FTMonolithWebappFragment : ContractDetails4FTWebappFragment<ContractDetails4FTWebappFragment.WebappSubscription>() {

    /**
     * Both flags override base defaults that return false.
     */
    override fun isMonolith(): Boolean = true
    override fun isSingleSubscription(): Boolean = true

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ): ContractDetails4FTWebappFragment.WebappSubscription =
        object : ContractDetails4FTWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {

            // Falls back to the originator of the current contract details when the builder has none.
            override fun prepareBuilder(cdDataBuilder: QuotePersistentItem.QuotePersistentItemBuilder) {
                if (cdDataBuilder.originator.isNullOrBlank()) {
                    // If the contract details data, its quote item or its originator is null, the
                    // builder keeps its blank originator.
                    fragLogic.requireContractDetails().contractDetailsData?.quoteItem?.originator?.let {
                        cdDataBuilder.originator = it
                    }
                }
                // Called after the originator is set, so the base preparation sees the filled
                // value.
                super.prepareBuilder(cdDataBuilder)
            }
        }

    override fun getSubscriptionName(): String = "ContractDetails4FTMonolithWebappFragment"
}
