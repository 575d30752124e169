/*
 * Ties one contract-details section to the subscription lifecycle. On construction it builds a
 * record binder for the section and registers itself with the fragment logic's subscription
 * manager. It then registers or unregisters the binder as the subscription starts and stops, and
 * hands bound fragments on to it. Deferred states open another contract's details from the
 * section, and subclasses customise behaviour through the open hooks.
 */
package contractdetails4.section

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.contracts.ComboContract
import app.contracts.ContractOpener
import app.impact.icons.FlagSet
import app.quote.QuotePersistentItem
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateBoundSubscription
import control.Record
import portfolio.PartitionFlags

open class ContractDetails4SectionSubscription(
    key: SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    val cdData: ContractDetailsViewModel,
    val sectionDescriptor: ContractDetails4SectionDescriptor
) : StateBoundSubscription(key, true) {
    /**
     * Set once in init and never replaced; reRegister cycles the same binder in place.
     */
    private val _sectionLogic: FragmentRecordBinder
    val sectionLogic: FragmentRecordBinder
        get() = _sectionLogic

    override fun loggerName(): String {
       return "ContractDetails4SectionSubscription"
    }

    /**
     * Called from init, so an override runs before the subclass's own properties are initialized
     * and must not read them.
     */
    open fun createSectionLogic(record: Record, mktFlags: FlagSet, partFlags: PartitionFlags): FragmentRecordBinder {
        return FragmentRecordBinder(record, mktFlags, partFlags)
    }

    open fun onSectionResume() {}

    open fun onSectionPause() {}

    open fun newPartFlags(): PartitionFlags {
        return PartitionFlags()
    }

    init {
        // mktDataFlags is a getter over constructor properties, so it already works here even
        // though it is declared further down.
        _sectionLogic = createSectionLogic(cdData.record, mktDataFlags, newPartFlags())
        // When the fragment logic has no subscription manager, the left side is null, the error is
        // logged, and the subscription stays unbound.
        fragLogic.subscriptionManager?.bindSubscription(this, fragLogic.carouselIndex)
            ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
    }

    override fun onFragmentUnbind(fragment: BaseFragmentHost) {
        // The binder drops the fragment before the base unbind runs, the reverse of
        // onFragmentBind, which sets it only after the base bind.
        _sectionLogic.clearFragment()
        super.onFragmentUnbind(fragment)
    }

    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        // The cast throws if a host other than a ContractDetails4Fragment is bound.
        _sectionLogic.setFragment(fragment as ContractDetails4Fragment)
    }

    val mktDataFlags: FlagSet
        get() = sectionDescriptor.sectionMktDataFlags(cdData)

    /** Cycles the section's binder, so the record is asked again for the flags in force now. */
    fun refreshSectionFlags() {
        _sectionLogic.reRegister()
    }

    /**
     * Final so subclasses hook in through onSectionResume and isSectionActive; the resume hook
     * runs even when the section is inactive and the binder stays unregistered.
     */
    final override fun onSubscribe() {
        if (isSectionActive) {
            sectionLogic.register()
        }
        onSectionResume()
    }

    final override fun onUnsubscribe() {
        if (isSectionActive) {
            sectionLogic.unregister()
        }
        onSectionPause()
    }

    /**
     * Read separately at subscribe and at unsubscribe; both reads must agree for register and
     * unregister to pair up.
     */
    open val isSectionActive: Boolean
        get() = true

    fun openCdWithFallback(
        conidEx: String,
        exchange: String?,
        onSuccess: Runnable?,
        onFailure: Runnable?,
        showOnError: Boolean
    ) {
        OpenCdState(conidEx, exchange, onSuccess, onFailure, showOnError).execute()
    }

    /**
     * Same as openCdWithFallback, but with no failure callback.
     */
    fun openCd(conidEx: String, exchange: String?, onSuccess: Runnable?, showOnError: Boolean) {
        OpenCdState(conidEx, exchange, onSuccess, null, showOnError).execute()
    }

    inner class OpenCdState(
        private val conidEx: String,
        private val exchange: String?,
        private val onSuccess: Runnable?,
        private val onFailure: Runnable?,
        private val showOnError: Boolean
    ) : DeferredState() {
        /**
         * Only a FragmentActivity can open the record; for any other activity the error is logged
         * and no callback runs. The conidEx is wrapped in a ComboContract, and the exchange value
         * goes in through setSecType.
         */
        override fun performAction(activity: Activity) {
            if (activity is FragmentActivity) {
                ContractOpener().openRecord(
                    ProgressState(),
                    activity,
                    QuotePersistentItem.Builder(ComboContract(conidEx)).setSecType(exchange),
                    onSuccess,
                    onFailure,
                    showOnError,
                    true
                )
            } else {
                logger().err("OpenCdState. Can't open Contract Details. Activity is null or not FragmentActivity. Activity: $activity")
            }
        }
    }
}
