/*
 * Base for contract details fragments whose work goes through one section logic object. onAttach
 * creates that object before calling super, and the tab config, model, contract details and
 * subscription key all read from it. Until then sectionLogic() throws, so any earlier call fails
 * at once. The final createSubscription adds the section logic and contract details, and
 * subclasses implement the longer overload.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetailsViewModel as ContractDetails4Model
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription

abstract class ContractDetails4BaseFragment<SubscT : BaseSubscription> : BaseFragment<SubscT>(), ContractDetails4Fragment {

    private var sectionLogic: ContractDetails4SectionFragLogic? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        initSubscription()
    }

    override fun getTabConfig(): SubscriptionFactory? = sectionLogic().subscriptionManager

    override fun getContractDetailsLog(): ContractDetails4Model? = sectionLogic().mainModel

    /**
     * Runs from onAttach before super.onAttach, so an override can read arguments but must not
     * rely on the fragment being attached.
     */
    protected open fun createSectionLogic(): ContractDetails4SectionFragLogic = ContractDetails4SectionFragLogic(arguments, this)

    protected abstract fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsViewModel: ContractDetailsViewModel,
        vararg args: Any?
    ): BaseSubscription

    override fun onAttach(context: Context) {
        sectionLogic = createSectionLogic()
        super.onAttach(context)
    }

    /**
     * Throws a clear IllegalStateException rather than a bare null error when called before
     * onAttach.
     */
    fun sectionLogic(): ContractDetails4SectionFragLogic {
        if (sectionLogic == null) {
            throw IllegalStateException("Fragment logic was not initialized")
        }
        return sectionLogic!!
    }

    override fun getSectionLogic(): ContractDetails4SectionFragLogic = sectionLogic()

    // The extra data array is handed over as a single argument
    final override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg args: Any?
    ): BaseSubscription = createSubscription(key, sectionLogic(), sectionLogic().requireContractDetails(), args)

    override fun getSubscriptionKey(
        templateKey: String,
        key: BaseSubscription.SubscriptionKey?,
        index: Int
    ): BaseSubscription.SubscriptionKey {
        // The template key gets the conid as a suffix, e.g. "quote" with conid 8314 becomes
        // "quote_8314", so fragments for different contracts get different subscription keys.
        return super.getSubscriptionKey("${templateKey}_${sectionLogic().conid}", key, index)
    }
}
