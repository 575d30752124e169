/*
 * Hosts the future spread screen as a contract details section by plugging the generic
 * FutureSpreadFragment into the section framework through a ContractDetails4SectionFragLogic. The
 * logic is created in onAttach. The fragment then uses it for view setup, for removing the refresh
 * receiver, for subscription keys and for the subscription manager, and in onDestroy it detaches
 * and drops it. At construction the nested subscription binds itself to the section's subscription
 * manager, using the logic's carousel index.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel
import atws.activity.futurespread.FutureSpreadArguments
import atws.activity.futurespread.FutureSpreadFragment
import atws.shared.activity.base.BaseSubscription
import subscription.FutureSpreadBaseSubscription

class ContractDetails4FutureSpreadFragment : FutureSpreadFragment(), ContractDetails4Fragment {

    private var fragLogic: ContractDetails4SectionFragLogic? = null
    override fun getTabConfig() = fragLogic?.subscriptionManager

    /**
     * Throws before onAttach and after onDestroy, so getContractDetailsLog and getSubscriptionKey
     * must run only between them.
     */
    override fun getSectionLogic(): ContractDetails4SectionFragLogic =
        fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        vararg params: Any?
    ): FutureSpreadBaseSubscription {
        return FutureSpreadSubscription(
            subscriptionKey,
            requireNotNull(arguments) { "Can not create ContractDetails4FutureSpreadSubscription" }.let {
                FutureSpreadArguments.fromBundle(it)
            },
            fragLogic
        )
    }


    override fun onAttach(context: Context) {
        // Created before super.onAttach, so the logic already exists for anything the base attach
        // calls.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }


    override fun onViewReady(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewReady(view, savedInstanceState)
        fragLogic?.onViewCreated(view)
    }

    override fun clearRootView() {
        fragLogic?.unregisterRefreshReceiver()
        super.clearRootView()
    }

    override fun onDestroy() {
        fragLogic?.detachHost()
        // Nulling the logic after detaching makes later getSectionLogic calls throw, and the
        // null-safe calls elsewhere become no-ops.
        fragLogic = null
        super.onDestroy()
    }

    override fun getContractDetailsLog(): ContractDetailsViewModel? = sectionLogic.mainModel

    override fun getSubscriptionName() = "ContractDetails4FutureSpreadFragment"

    override fun getSubscriptionKey(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        instanceId: Int
    ): BaseSubscription.SubscriptionKey {
        // Adds the conid to the class name so each contract gets its own key; for example, class
        // name X and conid 123 give X_123.
        return super.getSubscriptionKey("${className}_${sectionLogic.conid}", key, instanceId)
    }

    class FutureSpreadSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        futureSpreadParams: FutureSpreadArguments,
        fragLogic: ContractDetails4SectionFragLogic?
    ) : FutureSpreadBaseSubscription(subscriptionKey, futureSpreadParams) {

        override fun getSubscriptionName() = "ContractDetails4FutureSpreadSubscription"

        /**
         * When fragLogic or its subscription manager is null, the subscription is not bound and a
         * warning is logged instead.
         */
        init {
            fragLogic?.subscriptionManager?.bindSubscription(
                this,
                fragLogic.carouselIndex
            ) ?: logger().warning(".constructor can't register subscription. CD subscription manager was not found")
        }
    }
}
