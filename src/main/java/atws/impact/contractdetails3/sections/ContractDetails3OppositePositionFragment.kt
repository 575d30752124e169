/*
 * Shows the position on the opposite side of an event contract in a header with a title, side
 * badge, position label and daily PnL. The header is hidden when the shared view model's title
 * mode is OPPOSITE_POSITION or the subscription is inactive. Records go through updateRecordView,
 * which first defers to the parent position fragment and then refreshes only fields whose market
 * data tags changed. createSubscription needs the contract details data to be set first, and
 * applyConidEx subscribes to a given combo contract.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsPositionRow
import atws.activity.contractdetails.PartitionAllocationUtils
import atws.activity.contractdetails4.BottomSheetToHeaderView
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import app.contracts.ComboContract
import control.FixTagChangesSet
import control.Record
import resources.Localization
import app.impact.icons.MarketDataField
import portfolio.PositionUtils

class ContractDetails3OppositePositionFragment : ContractDetails3PositionFragment<OppositePositionSubscription>() {

    override fun getLayoutResId() = R.layout.contract_details_3_opposite_position_fragment

    override fun getLogName() = "ContractDetails3OppositePositionFragment"

    /**
     * These views are null until onViewReady assigns them.
     */
    var positionView: TextView? = null
    var badgeView: TextView? = null
    var pnlView: TextView? = null
    var headerContainer: View? = null

    /**
     * PnL snapshots come from the view model's oppositePositionData; the result is null when there
     * is no view model.
     */
    override fun getPnLLiveData(): MutableLiveData<BottomSheetToHeaderViewModel.ContractSnapshot>? =
        viewModel?.oppositePositionData

    override fun onViewReady(
        viewToInflate: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewReady(viewToInflate, savedInstanceState)
        // requireViewById throws if an id is missing from the layout, so each of these views must
        // be in the opposite-position layout.
        val viewRequireById = viewToInflate.requireViewById<TextView>(R.id.title)
        viewRequireById.text = Localization.getString(R.string.POSITION) + ": "
        positionView = viewToInflate.requireViewById(R.id.position)
        badgeView = viewToInflate.requireViewById(R.id.event_contract_badge)
        pnlView = viewToInflate.requireViewById(R.id.pnl)
        headerContainer = viewToInflate.requireViewById(R.id.position_fragment_header_container)
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed.
        viewModel?.titleMode?.observe(viewLifecycleOwner) { titleMode ->
            updateHeaderVisibility(this, titleMode)
        }
    }

    override fun updateRecordView(
        record: Record,
        fixTagChangesSet: FixTagChangesSet?
    ) {
        // With an inactive subscription nothing is updated, not even the header.
        if (!subscription.isActive()) return

        // The subscription is active at this point, so this hides the header only for the
        // OPPOSITE_POSITION title mode.
        BaseUIUtil.goneOrVisible(headerContainer, shouldShowHeader(viewModel?.titleMode?.value))
        super.updateRecordView(record, fixTagChangesSet)

        val hasPartitions = partitionViews.isNotEmpty()
        // Content is shown only when partition views exist, and visibility is changed only when it
        // differs from that.
        if ((contentView.visibility == View.VISIBLE) != hasPartitions) {
            BaseUIUtil.goneOrVisible(contentView, hasPartitions)
        }

        // A null side means there is no position side to show on the badge.
        val position = record.eventContractSide()
        val hasPosition = position != null

        if (hasPartitions) {
            BaseUIUtil.updateSideLabel(badgeView, hasPosition, position, false)
            // "!= false" makes a null change set count as a full refresh: the label updates on
            // null or on a changed POSITION tag, and is skipped only on an explicit false.
            if (fixTagChangesSet?.hasChangedValue(MarketDataField.POSITION.toInt()) != false) {
                positionView?.text = ContractDetailsPositionRow.getPositionLabel(record)
            }
            // Same rule as above: a null change set or a change to either daily PnL tag rebuilds
            // the PnL text.
            if (fixTagChangesSet?.hasChangedValue(MarketDataField.DAILY_PNL.toInt()) != false ||
                fixTagChangesSet?.hasChangedValue(MarketDataField.DAILY_PNL_PCT.toInt()) != false
            ) {
                // Formatting needs a context, so a fragment that is not attached skips the PnL
                // update.
                context?.let { ctx ->
                    pnlView?.text = BottomSheetToHeaderView.formatPnl(
                        BottomSheetToHeaderViewModel.ContractSnapshot(
                            record,
                            ContractDetailsPositionRow.getPositionLabel(record),
                            record.isCurrencyInt(),
                            PositionUtils.hasValidQuantity(record),
                            PositionUtils.isChartEligible(record),
                            PartitionAllocationUtils.hasEligiblePartitions(record),
                            BaseUIUtil.getMktDataShowModeForRecord(
                                record,
                                record.mktDataFlags(),
                                false
                            ),
                            if (ConfigStorage.instance.hideExtraInfo()) "" else record.bestBidSize(),
                            record.mktPrint(),
                            record.orderDataFacade(),
                            record.positionEventBinderUtil()
                        ),
                        ctx,
                        false
                    )
                }
            }
        } else {
            // Without partitions the badge gets a null side, even if eventContractSide returned
            // one.
            BaseUIUtil.updateSideLabel(badgeView, hasPosition, null, false)
        }
    }

    fun applyConidEx(conidEx: ComboContract) {
        subscription.subscribeOppositePosition(conidEx)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OppositePositionSubscription {
        // error throws IllegalStateException when the contract details data is missing.
        val contractDetailsData2 = getContractDetailsData2() ?: error("Fragment was not properly initialized. CD data is null")
        return OppositePositionSubscription(key, contractDetailsData2)
    }

    companion object {
        /**
         * The titleMode observer uses this and applies the same visibility rule as
         * updateRecordView.
         */
        fun updateHeaderVisibility(fragment: ContractDetails3OppositePositionFragment, mode: BottomSheetToHeaderViewModel.TitleMode?) {
            BaseUIUtil.goneOrVisible(fragment.headerContainer, fragment.shouldShowHeader(mode))
        }
    }

    /**
     * The !== check compares identity, which for enum constants matches equality. Example: a null
     * mode with an active subscription gives true.
     */
    fun shouldShowHeader(mode: BottomSheetToHeaderViewModel.TitleMode?) =
        mode !== BottomSheetToHeaderViewModel.TitleMode.OPPOSITE_POSITION && subscription.isActive()
}
