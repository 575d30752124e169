/*
 * Shows a position panel for a second, "opposite" contract inside the contract details section,
 * and on each record repaints only the fields whose market data changed. setOppositeContract hands
 * a combo contract to the nested subscription. The subscription drops any active stream, swaps its
 * section lifecycle for a FragmentRecordBinder on the new contract and resubscribes, after which
 * records arrive through updateRecordView. The view model's title mode controls whether the header
 * shows, and its PnL mode controls how PnL is formatted. Tapping the PnL panel flips that mode,
 * writes it back to the view model and persists it.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsPnLMode
import atws.activity.contractdetails.ContractDetailsPositionRow
import atws.activity.contractdetails.PnLFormatter
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetails4Host
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.BaseUIUtil
import app.contracts.ComboContract
import control.FixTagChangesSet
import control.Record
import l10n.L10n
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import utils.OrderUiUtils

class ContractDetails4OppositePositionSectionFragment : ContractDetails4PositionSectionFragment<ContractDetails4OppositePositionSectionFragment.OppositePositionSectionSubscription>() {

    // Opposite position specific views.
    private var positionView: TextView? = null
    private var badgeView: TextView? = null
    private var mktValueView: TextView? = null
    private var avgPriceView: AdjustableTextView? = null
    private var pnlView: TextView? = null
    private var upnlView: TextView? = null
    /**
     * Starts as ABSOLUTE until pnLModeData emits, and is used for both the daily and the
     * unrealized PnL text.
     */
    private var pnlMode: ContractDetailsPnLMode = ContractDetailsPnLMode.ABSOLUTE

    /**
     * Visible only while the title mode is not OPPOSITE_POSITION and the subscription is active.
     */
    private var headerContainer: View? = null

    override fun getLayoutResId(): Int {
        return R.layout.contract_details_4_opposite_position_section
    }

    /**
     * Points the base class at the view model's opposite-position snapshot; null when no view
     * model is attached.
     */
    override fun getPnLLiveData(): MutableLiveData<BottomSheetToHeaderViewModel.ContractSnapshot>? = viewModel?.oppositePositionData

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        // Records that arrive while unsubscribed are ignored, so a stale contract never repaints
        // the panel.
        if (!(getOrCreateSubscription() as OppositePositionSectionSubscription).isSubscribed()) return

        // Header visibility is rechecked on each record because it also depends on subscription
        // state, not only on title-mode events.
        updateHeaderVisibility(viewModel?.titleMode?.value)

        super.updateRecordView(record, changes)
        // Hide section when there are no partition views
        val shouldBev = partitionViews.isNotEmpty()
        // Visibility is set only when it differs from the wanted state: visible with no partition
        // views becomes gone, while visible with partition views makes no call.
        if (contentView.visibility == View.VISIBLE != shouldBev) {
            BaseUIUtil.setVisibleOrGone(contentView, shouldBev)
        }

        with(record) {
            // srcIsFA is true whenever eventSide() returns a side. When the section is hidden, the
            // badge gets a null side and the field updates below are skipped.
            val side = eventSide()
            val srcIsFA = side != null
            if (!shouldBev) {
                BaseUIUtil.updateSideLabel(badgeView, srcIsFA, null, true)
                return@with
            }

            BaseUIUtil.updateSideLabel(badgeView, srcIsFA, side, true)

            // A null change set means a full refresh, as sent by the PnL mode observer, so every
            // field is rendered. Otherwise only fields whose tags changed are rendered.
            if (changes == null || changes.hasChangedValue(MarketDataField.POSITION)) {
                positionView?.text = ContractDetailsPositionRow.getPositionLabel(this)
            }

            if (changes == null || changes.hasChangedValue(MarketDataField.CURRENCY) || changes.hasChangedValue(MarketDataField.MARKET_VALUE)) {
                // A null market value leaves the previous text in place. Otherwise the
                // currency-formatted value is wrapped in parentheses.
                marketValue?.let { value ->
                    val c = OrderUiUtils.formatPriceText(currency(), value)
                    mktValueView?.text = "($c)"
                }
            }

            if (changes == null || changes.hasChangedValue(MarketDataField.AVERAGE_PRICE)) {
                avgPrice?.let { price ->
                    avgPriceView?.run {
                        // Decimal padding is derived from the price and the record precision
                        // before the label text is set.
                        onValueSelected(ColumnDrawHelper.computeDecimalPadding(price, precision))
                        text = "${L10n.getString(R.string.AVG_PRICE)}: ${StringUtils.formatPrice(price)}"
                    }
                }
            }

            // Unrealized PnL goes through the reversed formatter and daily PnL through the plain
            // one. Both take the current pnlMode and the record's market data show mode.
            if (changes == null || changes.hasChangedValue(MarketDataField.FORMATTED_UNREALIZED_PNL) || changes.hasChangedValue(MarketDataField.UNREALIZED_PNL_PERC)) {
                context?.let {
                    upnlView?.text = PnLFormatter.formatReversedPnLText(
                        it,
                        currency(),
                        unrealizedPnl,
                        unrealizedPnlPercent,
                        pnlMode,
                        BaseUIUtil.getMktDataShowModeForRecord(this, mktDataAvailability(), false),
                        pnlDisplayMode()
                    )
                }
            }

            if (changes == null || changes.hasChangedValue(MarketDataField.DAILY_PNL) || changes.hasChangedValue(MarketDataField.DAILY_PNL_PCT)) {
                context?.let {
                    pnlView?.text = PnLFormatter.formatPnLText(
                        it,
                        currency(),
                        dailyPnl,
                        dailyPnlPercent(),
                        pnlMode,
                        BaseUIUtil.getMktDataShowModeForRecord(this, mktDataAvailability(), false),
                        pnlDisplayMode()
                    )
                }
            }
        }
    }

    // Binds the opposite contract to the subscription.
    fun setOppositeContract(conidEx: ComboContract) {
        // Trigger a subscription to the opposite contract.
        (getOrCreateSubscription() as OppositePositionSectionSubscription).bindOppositeContract(conidEx)
    }

    /**
     * extraData is ignored; the subscription is always built from the key and this fragment's
     * section logic.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): OppositePositionSectionSubscription =
        OppositePositionSectionSubscription(key, sectionLogic)

    override fun getLogName(): String = "ContractDetails4OppositePositionSectionFragment"

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Initialize views.
        view.requireViewById<TextView>(R.id.title).apply {
            text = "${L10n.getString(R.string.POSITION)}: "
        }

        positionView = view.requireViewById(R.id.position)
        badgeView = view.requireViewById(R.id.event_contract_badge)
        mktValueView = view.requireViewById(R.id.mkt_value)
        avgPriceView = view.requireViewById(R.id.avg_price)
        pnlView = view.requireViewById(R.id.pnl)
        upnlView = view.requireViewById(R.id.upnl)

        headerContainer = view.requireViewById(R.id.position_fragment_header_container)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        // Without a view model, no observers or click listener are set.
        viewModel?.let { viewModel ->
            viewModel.titleMode.observe(viewLifecycleOwner) {
                updateHeaderVisibility(it)
            }

            viewModel.pnLModeData.observe(viewLifecycleOwner) { mode ->
                pnlMode = mode
                // Re-render PnL values with new mode if we have a latest record.
                record?.let { updateRecordView(it, null) }
            }

            view.requireViewById<View>(R.id.pnl_panel).setOnClickListener {
                // Setting the value fires the pnLModeData observer, which stores the mode and
                // repaints. Persistence is skipped when no storage instance exists.
                val newMode = pnlMode.inverse()
                viewModel.pnLModeData.value = newMode
                // Persist selected PnL mode.
                UserPersistentStorage.instance()?.setPnlMode(newMode.persistValue())
            }
        }
    }

    class OppositePositionSectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic
    ) : ContractDetails4PositionSectionFragment.PositionSectionSubscription(key, fragLogic) {

        override fun isReadyToSubscribe(): Boolean {
            // Ready only when the conid of cdData's record differs from the conid the section
            // lifecycle points at, and the base class is also ready. For example, both 123 gives
            // false and no subscription.
            val wasReadyBefore = cdData.record().conidEx().conid() != sectionLifecycle.conid().conidEx().conid() &&
                    super.isReadyToSubscribe()
            logger().debug(".isReadyToSubscribe condition: $wasReadyBefore")

            return wasReadyBefore
        }

        override fun getLogName(): String {
            return "ContractDetails4OppositePositionSectionSubscription"
        }

        /**
         * Triggers a subscription to the opposite contract.
         * It unsubscribes from the current subscription then sets a new subscription.
         * @param newContract the opposite contract to subscribe to.
         */
        fun bindOppositeContract(newContract: ComboContract) {
            // Rebinding to the conid already bound is a no-op, so repeated calls do not restart
            // the stream.
            if (newContract.conid() == sectionLifecycle.conid().conidEx().conid()) return
            // Unsubscribes first, while sectionLifecycle still refers to the old contract.
            if (isSubscribed()) onUnsubscribe()
            val binder =
                FragmentRecordBinder(newContract, quoteSubscription, portfolioSource)
            val frag = fragmentHost()
            logger().debug(".oppositeContractConidEx preBind. Frag: $frag")
            // The binder gets a host only when the fragment host is a ContractDetails4Fragment;
            // otherwise it stays without one.
            if (frag is ContractDetails4Fragment)
                binder.setFragment(frag as ContractDetails4Host)

            // The lifecycle must be replaced before resubscribe(true) so the new subscription
            // targets the new contract.
            sectionLifecycle = binder
            resubscribe(true)
        }
    }

    /**
     * Updates header visibility based on given TitleMode.
     * Shows header only when the mode is not OPPOSITE_POSITION and the subscription is active.
     * @param titleMode which is being displayed in contract details 4 header.
     */
    private fun updateHeaderVisibility(
        titleMode: BottomSheetToHeaderViewModel.TitleMode?
    ) {
        // For example, title mode OPPOSITE_POSITION hides the header even while subscribed, and
        // any other mode shows it only while subscribed.
        val shouldBev =
            titleMode != BottomSheetToHeaderViewModel.TitleMode.OPPOSITE_POSITION
                    && (getOrCreateSubscription() as OppositePositionSectionSubscription).isSubscribed()
        BaseUIUtil.setVisibleOrGone(headerContainer, shouldBev)
    }
}
