/*
 * Feeds market data to an option detail bottom sheet. The main record, each of its legs and an
 * underlying record each get a separate ContractProvider with its own field set, and changes reach
 * the bound fragment on the UI thread. Replacing record or the underlying record while subscribed
 * goes through a full unsubscribe and resubscribe. The listener callbacks do nothing while no
 * fragment is bound.
 */
package impact.detail

import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import atws.activity.base.BaseFragmentHost
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.ImpactOptionGreekView
import control.Control
import control.ContractProvider
import control.Record

/**
 * This class holds subscription for
 * [atws.impact.options.details.ImpactOptionDetailBottomSheetFragment]
 * [record]
 */
internal class ImpactOptionDetailSubscription(
    key: BaseSubscription.SubscriptionKey,
    /** record that abstracts option to display detail. */
    record: Record
) : StateBoundSubscription(key) {

    /**
     * Set only by onFragmentBind and cleared by onFragmentUnbind. The listeners check it before
     * posting to the UI thread and again inside the posted block, because it may be cleared in
     * between.
     */
    var fragment: ImpactOptionDetailBottomSheetFragment? = null
        private set

    /** record that abstracts option contract for which we display details. */
    var record: Record = record
        /** If we already subscribed let's resubscribe again */
        set(value) {
            // Unsubscribing before the swap makes onUnsubscribe detach the listeners from the old
            // record and its legs. extraRecord is dropped because it belongs to the old record; it
            // is looked up again from the new record's first update.
            if (isSubscribed) {
                setSubscribed(false)
                field = value
                extraRecord = null
                setSubscribed(true)
            } else {
                field = value
                extraRecord = null
            }
        }

    /** Record for underlying contract. */
    private var extraRecord: Record? = null

    /** Listener that updates UI based on changes in [record] */
    private val recordListener: ContractProvider = object : ContractProvider {
        override fun getContractInfo() = mainFields()
        override fun onRecordChanged(record: Record) {
            if (fragment != null) {
                runOnUiThread {
                    // The underlying record is fetched only once, on the first update that carries
                    // an underlying conid while none is attached. updateExtraRecord then
                    // resubscribes, which attaches underlyingListener.
                    if (!record.underlyingConid().isNullOrEmpty() && extraRecord == null) {
                        updateExtraRecord(Control.getInstance().getRecordByConid(record.underlyingConid()))
                    }
                    fragment?.updateFromRecord(record)
                }
            }
        }
    }

    /** Listener that updates UI based on changes in leg [record] */
    private val legListener: ContractProvider = object : ContractProvider {
        override fun getContractInfo() = legFields()
        override fun onRecordChanged(record: Record) {
            if (fragment != null) {
                runOnUiThread {
                    // Copied to a local so the null check and the calls use the same record. Each
                    // leg update tries to subscribe underlyingListener again, and a fresh snapshot
                    // is requested only when subscribe returns true.
                    val localExtraRecord = extraRecord
                    if (localExtraRecord?.subscribe(underlyingListener, true) == true) {
                        Control.getInstance().sendRecordsUpdate(localExtraRecord)
                    }
                    fragment?.updateLegRecord(record)
                }
            }
        }
    }

    /** Listener that updates UI based on changes in underlying [extraRecord] */
    private val underlyingListener: ContractProvider = object : ContractProvider {
        override fun getContractInfo() = FlagSet(
            MarketDataField.tag36, MarketDataField.tag34, MarketDataField.tag35,
            MarketDataField.tag31
        )

        override fun onRecordChanged(record: Record) {
            if (fragment != null) {
                runOnUiThread { fragment?.updateDividendSection(record) }
            }
        }
    }


    private fun legFields() = FlagSet(
        MarketDataField.tag18,
        MarketDataField.tag16,
        MarketDataField.tag6,
        MarketDataField.tag4,
        MarketDataField.tag162
    )

    private fun mainFields(): FlagSet = FlagSet(
        MarketDataField.tag7,
        MarketDataField.tag98,
        MarketDataField.tag18,
        MarketDataField.tag15,
        MarketDataField.tag16,
        MarketDataField.tag14,
        MarketDataField.tag447,
        MarketDataField.tag51,
        MarketDataField.tag181,
        MarketDataField.tag6,
        MarketDataField.tag4,
        MarketDataField.tag0,
        MarketDataField.tag2,
        MarketDataField.tag162,
        MarketDataField.tag102
    ).addAll(ImpactOptionGreekView.GREEK_LABELS)

    override fun getSubscriptionName() = "ImpactOptionDetailSubscription"

    override fun onSubscribe() {
        // Record updates are requested only when subscribe returns true, here and for each leg and
        // the underlying record below.
        val isRecordSubscribe = record.subscribe(recordListener, true)
        if (isRecordSubscribe) {
            Control.getInstance().sendRecordsUpdate(record)
        }
        if (record.legsList.isNotEmpty()) {
            record.legsList.forEach {
                if (it.subscribe(legListener, true)) {
                    Control.getInstance().sendRecordsUpdate(it)
                }
            }
        }
        // extraRecord stays null until the first main record update supplies an underlying conid.
        extraRecord?.let { extraRecord ->
            if (extraRecord.subscribe(underlyingListener, true)) {
                Control.getInstance().sendRecordsUpdate(extraRecord)
            }
        }
    }

    override fun onUnsubscribe() {
        record.unsubscribe(recordListener, true)
        if (record.legsList.isNotEmpty()) {
            record.legsList.forEach { it.unsubscribe(legListener, true) }
        }
        extraRecord?.unsubscribe(underlyingListener, true)
    }

    override fun onFragmentBind(frag: BaseFragmentHost) {
        super.onFragmentBind(frag)
        // Shows the current record at once instead of waiting for the next update.
        fragment = frag as ImpactOptionDetailBottomSheetFragment?
        fragment?.updateFromRecord(record)
    }

    override fun onFragmentUnbind(frag: BaseFragmentHost) {
        super.onFragmentUnbind(frag)
        fragment = null
    }

    /**
     * Uses the same resubscribe order as the record setter, so underlyingListener is removed from
     * the previous extraRecord before the new one is set. Passing null only detaches it.
     */
    internal fun updateExtraRecord(record: Record?) {
        if (isSubscribed) {
            setSubscribed(false)
            extraRecord = record
            setSubscribed(true)
        } else {
            extraRecord = record
        }
    }
}
