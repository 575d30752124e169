/*
 * Reads a contract details section's setup from its fragment arguments and finds the shared
 * contract details state through the host fragment. The host calls onViewCreated to apply the
 * descriptor's margins and register the refresh receiver, and unregisterRefreshReceiver when its
 * root view is cleared. Accessors such as record, conid and sectionDescriptor throw when their
 * data is missing, while contractDetails, mainModel and subscriptionManager return null instead.
 * detachHost drops the host, so later broadcasts and lookups find nothing.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails.ContractDetailsViewModel as ContractDetailsState
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.TwsApp
import atws.shared.util.RecordUiUtils
import control.Record
import app.logging.Logger
import utils.PrefixedLogger

open class ContractDetails4SectionFragLogic {
    /**
     * Cleared by detachHost; mainModel, subscriptionManager and the refresh receiver then see
     * null.
     */
    var host: ContractDetails4Fragment?
        private set
    private val gl: Logger
    private val arguments: Bundle?
    val counter: Int
    val carouselIndex: Int
    private val counterValue: Int?
    private val refreshReceiver: BroadcastReceiver?
    private val sectionDescriptorOrNull: ContractDetails4SectionDescriptor?

    constructor(arguments: Bundle?, host: ContractDetails4Fragment?) {
        this.arguments = arguments
        // Throws IllegalArgumentException when host or its log is null; the hash code tells
        // instances apart in the log.
        gl = PrefixedLogger(requireNotNull(host?.log) { "Logger can't be null" }, "ContractDetails4SectionFragLogic@" + hashCode())
        // A missing bundle or key gives Int.MAX_VALUE for both counter and carouselIndex.
        counter = arguments?.getInt("atws.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE
        carouselIndex = arguments?.getInt("atws.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE
        sectionDescriptorOrNull = arguments?.getString("contract_detail4_section_name")?.let { ContractDetails4SectionDescriptor.byCodeName(it) }
        this.host = host
        // Only hosts reporting hidden sections get a receiver; on the matching action it calls
        // onBeforeDestroy on whatever host is current, so after detachHost nothing happens.
        this.refreshReceiver = if (host?.isSectionsHidden == true) {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == refreshAction) {
                        this@ContractDetails4SectionFragLogic.host?.onBeforeDestroy()
                    }
                }
            }
        } else {
            null
        }
        // Bundle.getInt without a default gives 0 for a missing key, so this is null only when
        // arguments is null.
        counterValue = arguments?.getInt("atws.intent.counter")
    }

    fun detachHost() {
        gl.log(".onDestroy")
        host = null
    }

    fun unregisterRefreshReceiver() {
        refreshReceiver?.let { receiver -> LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).unregisterReceiver(receiver) }
    }

    fun onViewCreated(rootView: View) {
        (sectionDescriptorOrNull)?.let { descriptor -> RecordUiUtils.applyMargins(rootView, descriptor.sideMargins(), descriptor.topBottomMargins()) }
        // Registered here and removed by unregisterRefreshReceiver; refreshAction is read at this
        // point, after counterValue has been set.
        refreshReceiver?.let { receiver -> LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).registerReceiver(receiver, IntentFilter(refreshAction)) }
    }

    /**
     * Null when no model is found or its live data holds no value; the value is cast to the
     * contract details state.
     */
    val contractDetails: ContractDetailsState?
        get() = mainModel?.liveData?.value as ContractDetailsState?

    val sectionDescriptor: ContractDetails4SectionDescriptor
        get() = checkNotNull(sectionDescriptorOrNull) { "Section descriptor was not found" }

    val sectionPosition: ContractDetails4SectionDescriptor.SectionPosition
        get() {
            val codeName: String? = arguments?.getString("CD4_FRAGMENT_UI_POSITION")
            return ContractDetails4SectionDescriptor.SectionPosition.byCodeName(codeName)
        }

    // Scoped by the intent counter so only sections of the same screen react
    val refreshAction: String
        get() = if (counterValue != null) "cd4_tabs_refresh$counterValue" else "cd4_tabs_refresh"

    fun requireContractDetails(): ContractDetailsState {
        return checkNotNull(contractDetails) { "Contract details data was not found" }
    }

    /**
     * Prefers the host's parent fragment when it is a ContractDetails4Fragment, otherwise the host
     * itself when it is a ContractDetailsFragment4; with neither, or no host, it logs an error and
     * returns null.
     */
    open val mainModel: ContractDetailsViewModel?
        get() {
            (host?.getParentFragment() as? ContractDetails4Fragment ?: host as? atws.activity.contractdetails4.ContractDetailsFragment4)?.let { parent -> return parent.contractDetailsLog }
            gl.err(".mainModel model was not found!")
            return null
        }

    val conid: String
        get() = record.conidExch()

    /**
     * Throws if contract details are not loaded or hold no record; conid depends on this.
     */
    val record: Record
        get() = requireContractDetails().record()!!

    val subscriptionManager: SubscriptionFactory?
        get() {
            // Null once the host is detached or when its context does not implement
            // SubscriptionFactory.
            return if (host?.getContext() is SubscriptionFactory) {
                host?.getContext() as SubscriptionFactory
            } else {
                null
            }
        }
}
