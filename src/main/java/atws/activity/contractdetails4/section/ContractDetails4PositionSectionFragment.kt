/*
 * Shows the contract's position rows inside a contract details section, using
 * ContractDetails4SectionFragLogic for the shared contract details, record, section descriptor and
 * subscription manager. The logic is built in onAttach; until then sectionLogic throws, while
 * clearRootView and onReleaseResources check it for null. Positions are set up from the loaded
 * contract details instead of saved state. The nested subscription binds itself to the host's
 * subscription manager. It routes fragment bind, unbind, pause and unsubscribe to a
 * FragmentRecordBinder built from the descriptor's market data and partition flags.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.Control
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import portfolio.PartitionFlags

open class ContractDetails4PositionSectionFragment<T : ContractDetails4PositionSectionFragment.PositionSectionSubscription?> : ContractDetailsBasePositionFragment<T?, BottomSheetToHeaderViewModel?>(), ContractDetails4Fragment {
    /**
     * Null until onAttach and never reset afterwards, so onReleaseResources uses it to tell
     * whether the fragment was ever attached.
     */
    private var logic: ContractDetails4SectionFragLogic? = null

    override fun getSectionLogic(): ContractDetails4SectionFragLogic =
        checkNotNull(logic) { "Fragment logic was not initialized" }

    override fun getViewModelClass(): Class<BottomSheetToHeaderViewModel> =
        BottomSheetToHeaderViewModel::class.java

    override fun getItemDecoration(): Nothing? =
        null

    /**
     * Null when the host context does not implement SubscriptionFactory.
     */
    override fun getTabConfig(): SubscriptionFactory? =
        sectionLogic.subscriptionManager

    /**
     * Resolved through the parent fragment by the section logic; null, with an error logged, when
     * no suitable parent is found.
     */
    override fun getContractDetailsLog(): ContractDetailsViewModel? = sectionLogic.mainModel

    override fun onAttach(context: Context) {
        // Built before super.onAttach with this fragment as host; the constructor throws if this
        // fragment's log is null.
        logic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        // The qualified super call selects the base position fragment's implementation among this
        // class's supertypes.
        super<ContractDetailsBasePositionFragment>.updateRecordView(record, changes)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PositionSectionSubscription {
        // extraData is not used; the subscription takes everything from the section logic, which
        // must already hold loaded contract details.
        return PositionSectionSubscription(key, sectionLogic)
    }

    override fun createPartitionRow(parentView: View, inflater: LayoutInflater, allocationId: String): PositionRowBase {
        return PartitionPositionRow(parentView, layoutInflater, allocationId)
    }

    override fun createNoPartitionRow(parentView: View, inflater: LayoutInflater): PositionRowBase {
        return PositionRowBase(parentView, layoutInflater)
    }

    override fun getNoPartitionLayoutRes(): Int =
        R.layout.contract_details_4_position_holder

    override fun getGroupLayoutRes(): Int =
        R.layout.contract_details_4_partition_header

    override fun getRowLayoutRes(): Int =
        R.layout.contract_details_4_partition_holder

    override fun getLogName(): String? =
        "ContractDetails4PositionSectionFragment"

    // Keys are made unique per contract so sections of different contracts do not share a subscription
    override fun getSubscriptionKey(className: String, parentKey: BaseSubscription.SubscriptionKey?, contractDetailsFlag: Int): BaseSubscription.SubscriptionKey {
        // Reading conid requires loaded contract details, so this throws before they arrive; class
        // name Foo with conid C gives the name Foo_C.
        return super.getSubscriptionKey(className + "_" + sectionLogic.conid, parentKey, contractDetailsFlag)
    }

    override fun onReleaseResources() {
        if (logic != null) {
            // Runs onDestroy before the base release, but only once onAttach has created the
            // logic.
            onDestroy()
        }
        super.onReleaseResources()
    }

    override fun clearRootView() {
        // The ?. call lets this run even if onAttach never ran; a receiver exists only when the
        // host reports hidden sections.
        logic?.unregisterRefreshReceiver()
        super.clearRootView()
    }

    override fun setupPositions(savedInstanceState: Bundle?) {
        // Both values come from the shared contract details rather than savedInstanceState, and
        // this throws if the details are not loaded yet.
        contractDetailsData = sectionLogic.requireContractDetails().contractDetailsData
        record = sectionLogic.record
    }

    open class PositionSectionSubscription(key: BaseSubscription.SubscriptionKey, sectionLogic: ContractDetails4SectionFragLogic) : PositionSubscriptions(key, sectionLogic.requireContractDetails()) {
        val sectionDescriptor: ContractDetails4SectionDescriptor
        var sectionLifecycle: FragmentRecordBinder

        override val portfolioSource: PartitionFlags
            get() = when {
                // With partitions allowed, the descriptor must return flags for cdData, or the !!
                // throws; otherwise an empty PartitionFlags is used.
                Control.instance().authStore().allowsPartitions() -> sectionDescriptor.sectionPartitionFlags(cdData)!!
                else -> PartitionFlags()
            }

        override fun onFragmentUnbind(fr: BaseFragmentHost) {
            sectionLifecycle.clearFragment()
            super.onFragmentUnbind(fr)
        }

        override fun onFragmentBind(fr: BaseFragmentHost) {
            // Both casts throw if the host is not a ContractDetailsBasePositionFragment that also
            // implements ContractDetails4Fragment; the base onFragmentBind is not called.
            fragment = fr as ContractDetailsBasePositionFragment<*, *>
            sectionLifecycle.setFragment(fr as ContractDetails4Fragment)
        }

        override fun onPause() {
            // The binder is registered on pause and unregistered only in onUnsubscribe.
            sectionLifecycle.register()
        }

        override fun onUnsubscribe() {
            sectionLifecycle.unregister()
        }

        override val quoteSubscription: FlagSet
            get() = sectionDescriptor.sectionMktDataFlags(cdData)

        override fun getLogName(): String? =
            "ContractDetails4PositionSectionSubscription"

        init {
            val mgr: SubscriptionFactory? = sectionLogic.subscriptionManager
            if (mgr != null) {
                // Binding happens first, at the section's carousel index, before sectionDescriptor
                // and sectionLifecycle are assigned.
                mgr.bindSubscription(this, sectionLogic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
            // Must be set before the binder is built, because the quoteSubscription and
            // portfolioSource getters passed to it both read sectionDescriptor.
            sectionDescriptor = sectionLogic.sectionDescriptor
            sectionLifecycle = FragmentRecordBinder(sectionLogic.record, quoteSubscription, portfolioSource)
        }
    }
}
