/*
 * Shows a combo contract's legs and, separately, a flip button that opens the combo itself.
 * updateRecordView binds the legs into ContractDetails4LegsView and, once per fragment, subscribes
 * to the combo's own record to decide whether the flip button appears. LegsDetailsSubscription
 * subscribes the leg records with one shared listener when the section resumes and unsubscribes
 * them on pause, forwarding every leg event to the section host. The view fields are set in
 * createContentView and cleared in clearRootView, so callbacks that arrive after clearing find
 * them null and do nothing.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import app.contracts.ComboContract
import control.Control
import control.ContractProvider
import control.FixTagChangesSet
import control.Record
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors
import java.util.stream.Stream
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import contractdetails4.section.ContractDetails4SectionSubscription
import app.logging.StringUtils

/** Shows the legs of a combo contract and a flip button that opens the combo itself. */
class ContractDetails4LegsFragment : ContractDetails4BaseFragment<ContractDetails4LegsFragment.LegsDetailsSubscription>() {
    private var rootView4: View? = null
    private var legsView: ContractDetails4LegsView? = null
    private var flipView: View? = null
    /**
     * Opens contract details for the tapped leg through the current subscription; while no
     * subscription exists the tap does nothing.
     */
    private val legClickListener = object : ContractDetails4LegsView.LegClickListener {
        override fun onLegClick(legRecord: Record) {
            subscription?.openCd(legRecord.conidExch(), legRecord.secType(), null, false)
        }
    }

    /** Guards the one-time combo record request in [updateRecordView]. */
    private val recordLoadRequested = AtomicBoolean(false)

    override fun getSubscriptionName() = "ContractDetails4LegsFragment"

    /**
     * The legs view is gone when the record has no legs and is rebound on every call otherwise,
     * because bindLegs itself decides whether rows are rebuilt or only refreshed.
     */
    override fun updateRecordView(record: Record, portfolio: FixTagChangesSet?) {
        val legs = record.legsList
        val noLegs = legs.isEmpty()
        BaseUIUtil.setVisibleOrGone(legsView, !noLegs)
        if (!noLegs) {
            legsView?.bindLegs(record, legClickListener)
        }
        val comboConid = record.comboConid()
        // getAndSet makes the combo request happen only on the first call that sees a combo conid;
        // the flag is never reset, so later record updates send no further requests.
        if (comboConid != null && !recordLoadRequested.getAndSet(true)) {
            // lazy load combo record to figure out if it has local_symbol
            val comboRecord = Control.instance().liveCache().getOrCreateRecord(ComboContract(comboConid), null, null)
            comboRecord.subscribe(object : ContractProvider {
                override fun getContractInfo(): FlagSet {
                    return FlagSet(MarketDataField.tag18, MarketDataField.tag14)
                }

                // Runs on every combo record change until a non-empty local symbol arrives; then
                // the listener removes itself, and the button is shown only when that symbol is
                // not "-".
                override fun onRecordChanged(comboRecord: Record) {
                    val localSymbol = comboRecord.localSymbol()
                    if (StringUtils.isNotEmpty(localSymbol)) {
                        flipView?.let { flipView ->
                            // flipView is visible only in case combo has local symbol
                            if ("-" != localSymbol) {
                                postToUi { flipView.visibility = View.VISIBLE }
                            }
                        }
                        comboRecord.removeListener(this) // one-shot listener
                    }
                }
            }, true)
            Control.instance().sendRecordsUpdate(comboRecord)
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.contract_details4_section_legs, container, false)
            ?: throw IllegalStateException("Can't inflate layout")
        legsView = rootView.findViewById(R.id.legsView)
        val flipView: View = rootView.findViewById(R.id.flip)
        flipView.setOnClickListener { handleFlipAction() }
        // Hidden until the combo record reports a local symbol other than "-".
        flipView.visibility = View.GONE
        this.flipView = flipView
        rootView4 = rootView
        return rootView
    }

    /**
     * Drops the view references before the base cleanup, so the combo listener and later binds
     * skip the views through their null checks.
     */
    override fun clearRootView() {
        rootView4 = null
        legsView = null
        flipView = null
        super.clearRootView()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsViewModel,
        vararg extraData: Any?
    ) = LegsDetailsSubscription(key, fragLogic, contractDetailsData, sectionLogic.sectionDescriptor)

    /**
     * Keeps the leg record subscriptions alive only between onSectionResume and onSectionPause.
     */
    class LegsDetailsSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsViewModel,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {
        override fun getSubscriptionName() = "LegsDetailsSubscription"

        /** Forwards leg record events to the section host. */
        private val recordListener = object : ContractProvider {
            override fun getContractInfo(): FlagSet {
                return FlagSet(MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag51, MarketDataField.tag0, MarketDataField.tag7, MarketDataField.tag2, MarketDataField.tag102)
            }

            // Every leg change is reported to the host as an event for the section's own conid
            // with no portfolio changes, not for the leg record itself.
            override fun onRecordEvent(rec: Record, portfolio: FixTagChangesSet?) {
                sectionLogic.host().onRecordEvent(sectionLogic.conid(), null)
            }
        }

        private fun legsStream(): Stream<Record> = sectionLogic.conid().legsList.stream()
        override val isSectionActive get() = false

        // Keeps the legs whose subscribe call returns true and sends them in one batch; when there
        // are no such legs nothing is sent.
        override fun onSectionResume() {
            val resubLegsRecords = legsStream()
                .filter { it.subscribe(recordListener, true) }
                .collect(Collectors.toList())
            if (!resubLegsRecords.isEmpty()) {
                Control.instance().sendRecordsList(resubLegsRecords)
            }
        }

        // Same batching as onSectionResume, using the result of unsubscribe to pick the legs to
        // send.
        override fun onSectionPause() {
            val needUnsubscription = legsStream()
                .filter { it.unsubscribe(recordListener, true) }
                .collect(Collectors.toList())
            if (!needUnsubscription.isEmpty()) {
                Control.instance().sendRecordsList(needUnsubscription)
            }
        }
    }

    /**
     * Reads the combo conid from sectionLogic.record; a null or empty conid makes the flip a
     * no-op, and the fallback passed along finishes the hosting activity.
     */
    private fun handleFlipAction() {
        val comboRecord = sectionLogic.record
        val comboConid = comboRecord.comboConid()
        if (comboConid != null && StringUtils.isNotEmpty(comboConid)) {
            val subscription = subscription
            subscription?.openCdWithFallback(comboConid, comboRecord.secType(), null, Runnable { activity?.finish() }, false)
        }
    }
}
