/*
 * Decides which market data fields an order entry screen subscribes to, and passes the records
 * that come back to the owning OrderEntryCallbacks. createFieldSet builds the field set from
 * defaultFields plus fields that depend on feature flags and security type. requestData puts that
 * set into the subscription's OrderDraft, while switchToSnapshot puts one into the model built by
 * oeFragment and can move an algo order to snapshot mode. The draft created there uses
 * recordListener, which forwards records to oeFragment.handleRecord. switchToSnapshot does nothing
 * until submitting has been set to true.
 */
package atws.shared.activity.orders

import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import records.OrderDraft
import app.subscription.RecordListener
import atws.shared.util.RecordUiUtils
import control.Record
import utils.FeaturesHelper
import utils.PrefixedLogger2

internal open class OrderMarketDataLogic(val oeFragment: OrderEntryCallbacks) {
    /**
     * No code in this class resets it, so once switchToSnapshot sets it, later calls skip
     * canSwitchToSnapshot and setupOrderPage.
     */
    var snapshotMode = false

    /** The order entry is in submitting mode: only then may switchToSnapshot move the order to snapshot mode. */
    var submitting = false
    private val logger = PrefixedLogger2("OrderMarketDataLogic")

    /**
     * Each call builds a new FlagSet from defaultFields, so the result reflects the feature flags
     * and the record at call time.
     */
    open fun createFieldSet(): FlagSet = FlagSet(defaultFields).apply {
        // With extended columns enabled, the three RecordUiUtils column id groups are added.
        if (FeaturesHelper.instance().extendedColumnsEnabled()) {
            addAll(RecordUiUtils.secondaryColumnIds)
            addAll(RecordUiUtils.primaryColumnIds)
            addAll(RecordUiUtils.tertiaryColumnIds)
        }

        if (FeaturesHelper.instance().extraFieldEnabled()) {
            addFlag(MarketDataField.tag577)
        }

        // The six extra fields are added only when the security type of oeFragment.record equals
        // the string form of SecurityType.STOCK.
        if (oeFragment.record?.secType == SecurityType.STOCK.toString()) {
            addFlag(MarketDataField.tag698)
            addFlag(MarketDataField.tag699)
            addFlag(MarketDataField.tag700)
            addFlag(MarketDataField.tag701)
            addFlag(MarketDataField.tag702)
            addFlag(MarketDataField.tag703)
        }
    }

    /**
     * With onlyIfMissing true, an existing draft is kept; otherwise the draft is replaced with one
     * that carries a freshly built field set. Nothing happens when oeFragment has no subscription.
     */
    fun requestData(onlyIfMissing: Boolean) {
        oeFragment.getSubscription()?.let { subscription ->
            if (!onlyIfMissing || subscription.orderDraft == null) {
                subscription.updateOrderDraft(OrderDraft(oeFragment, createFieldSet()))
            }
        }
    }

    /**
     * Applies only to algo orders in submitting mode. snapshotMode is set before setupOrderPage, and while it stays
     * true setupOrderPage is not called again.
     */
    fun switchToSnapshot() {
        if (submitting && oeFragment.isAlgoOrder()) {
            // buildModel is called on every qualifying call. A draft wired to recordListener is
            // attached only if the model lacks one, and this happens before canSwitchToSnapshot is
            // asked.
            oeFragment.buildModel().let { model ->
                if (model.orderDraft == null) {
                    model.orderDraft = OrderDraft(recordListener, createFieldSet())
                }
                // canSwitchToSnapshot is evaluated only while snapshot mode has not yet been
                // entered.
                if (!snapshotMode && model.canSwitchToSnapshot(oeFragment)) {
                    logger.info("switched to snapshot mode")
                    snapshotMode = true
                    model.setupOrderPage()
                }
            }
        }
    }

    private fun onRecord(record: Record) {
        oeFragment.handleRecord(record)
    }

    companion object {
        @JvmField
        val defaultFields = FlagSet(
            MarketDataField.tag0Alias,
            MarketDataField.tag0,
            MarketDataField.tag1,
            MarketDataField.tag2,
            MarketDataField.tag3,
            MarketDataField.tag4,
            MarketDataField.tag5,
            MarketDataField.tag6,
            MarketDataField.tag48,
            MarketDataField.tag8,
            MarketDataField.tag9,
            MarketDataField.tag15,
            MarketDataField.tag16,
            MarketDataField.tag51,
            MarketDataField.tag20,
            MarketDataField.tag72,
            MarketDataField.tag93,
            MarketDataField.tag171,
            MarketDataField.tag18,
            MarketDataField.tag14,
            MarketDataField.tag19,
            MarketDataField.tag249,
            MarketDataField.tag184,
            MarketDataField.tag50,
            MarketDataField.tag183,
            MarketDataField.tag470,
            MarketDataField.tag471,
            MarketDataField.tag23,
            MarketDataField.tag162,
            MarketDataField.tag478,
            MarketDataField.tag619,
            MarketDataField.tag578,
            MarketDataField.tag565,
            MarketDataField.tag589,
            MarketDataField.tag590,
            MarketDataField.tag135,
            MarketDataField.tag447,
            MarketDataField.tag670,
            MarketDataField.tag688,
            MarketDataField.tag17
        )
    }

    /**
     * The lambda calls onRecord, which forwards each record to oeFragment.handleRecord.
     */
    val recordListener = RecordListener { onRecord(it) }

    /** The listener that passes the order's records on to oeFragment. */
    fun getListener(): RecordListener = recordListener
}
