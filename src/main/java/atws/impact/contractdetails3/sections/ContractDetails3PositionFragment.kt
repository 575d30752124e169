/*
 * Shows the position held in one contract as a section of a contract details view, with one plain
 * row or one row per allocation, and defines which data is subscribed to fill those rows. When the
 * fragment is attached, SectionArguments is read from the fragment arguments and supplies the
 * section config and SSO parameters. setupPositions then builds a ContractDetailsViewModel from
 * the same arguments and fills the base class's contractDetailsData and record. It also keeps the
 * model in cdData2, which createSubscription and the roll actions need, so it must run before
 * them. Both row types group their label and value views for screen readers, append the record
 * currency to values, and rebuild a badge decoration on their button list after each value update.
 */
package atws.impact.contractdetails3.sections

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.ButtonsAdapter
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.app.R
import atws.impact.contractdetails3.config.ContractDetails3Section
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseClient
import atws.shared.ui.BadgeItemDecoration
import atws.shared.util.AccessibilityHelper
import atws.shared.util.OrderDisplayUtil
import atws.shared.util.RecordUiUtils
import contractdetails.bottomsheet.SectionArguments
import bottomsheet.SectionItemDecoration
import app.contractdetails.ContractDetailsSection
import app.contracts.SecurityType
import app.contractdetails.view.ContractDetailsView
import control.Control
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import portfolio.PartitionFlags
import app.quoteinfo.ui.PrivacyIconTextView
import app.attrs.Client
import utils.FeaturesHelper

/**
 * Generic over the subscription type so that subclasses can keep their own PositionSubscriptions
 * type while reusing these rows and layouts.
 */
open class ContractDetails3PositionFragment<T : ContractDetailsBasePositionFragment.PositionSubscriptions> :
    ContractDetailsBasePositionFragment<T, BottomSheetToHeaderViewModel>(),
    ContractDetailsSection {

    /**
     * Null until onAttachGuarded runs, so getSectionConfig and getSsoParams return null before
     * attach.
     */
    private var fragmentArgs: SectionArguments? = null
    /**
     * Stays null until setupPositions runs; createSubscription and both showRollSide overrides
     * throw IllegalStateException while it is null.
     */
    private var cdData2: ContractDetailsViewModel? = null
    private var container: ContractDetailsView? = null

    override fun getSectionConfig(): ContractDetails3Section? = fragmentArgs?.config

    override fun getSsoParams(): String? = fragmentArgs?.ssoParams

    override fun getViewModelClass(): Class<BottomSheetToHeaderViewModel> = BottomSheetToHeaderViewModel::class.java

    override fun setDataSource(container: ContractDetailsView) {
        this.container = container
    }

    override fun setupPositions(savedInstanceState: Bundle?) {
        // requireArguments throws when the fragment has no arguments bundle, so setup fails early
        // here rather than later with a null model.
        val tmpCdData = ContractDetailsViewModel(requireArguments())
        // contractDetailsData and record both come from tmpCdData, so the base class fields and
        // cdData2 always describe the same contract.
        contractDetailsData = tmpCdData.contractDetailsData
        record = tmpCdData.contractDetailsData.getRecord()
        cdData2 = tmpCdData
    }

    /**
     * Returns a new decoration instance on every call.
     */
    override fun getItemDecoration(): SectionItemDecoration {
        return SectionItemDecoration()
    }

    override fun getGroupLayoutRes(): Int = R.layout.contract_details_3_partition_header

    override fun getRowLayoutRes(): Int = R.layout.contract_details_3_partition_holder

    override fun getNoPartitionLayoutRes(): Int = R.layout.contract_details_3_position_wrapper

    override fun getSubscriptionName(): String = "ContractDetails3PositionFragment"

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData : Any?,

        ): T {
        // The subscription is built from cdData2, so this only works after setupPositions has run.
        return PositionSubscription(key, cdData2 ?: throw IllegalStateException("Fragment was not properly initialized. CD data is null")) as T
    }

    fun getContractDetailsData2(): ContractDetailsViewModel? = cdData2

    /**
     * Both row factories ignore the inflater passed in and use the fragment's own
     * getLayoutInflater().
     */
    override fun createPartitionRow(parentView: View, inflater: LayoutInflater, allocationId: String): PositionRowBase {
        return AllocationPositionSection(parentView, getLayoutInflater(), allocationId)
    }

    override fun createNoPartitionRow(parentView: View, inflater: LayoutInflater): PositionRowBase {
        return PositionSection(parentView, getLayoutInflater())
    }

    /**
     * Used for market value, cost basis and average price, so those cells keep the layout's text
     * color while the PnL fields use PrivacyIconTextView's own coloring.
     */
    open class PositionCellHolder(parent: View, valueId: Int) : PrivacyIconTextView(parent, valueId, null) {

        override fun applyTextColor(textColor: Int) {
            // keeps the default text color
        }
    }

    /**
     * Row shown when the position has no partitions; createNoPartitionRow creates it.
     */
    inner class PositionSection(container: View, layoutInflater: LayoutInflater) :
        PositionRowBase(container, layoutInflater) {
        init {
            // Only the containers that exist in this row's view are grouped; findViewById
            // returning null skips an entry.
            applyFocusGroups(container)
        }

        override fun isDisplayEnabled() = false

        override fun getHighlightColor(): Int = accentColor

        override fun getButtonLayoutRes(): Int = R.layout.contract_details_3_section_position_button

        /**
         * Roll uses the same button layout as the other buttons, labelled with
         * IMPACT_ROLL_POSITION.
         */
        override fun getRollPositionEntry(): Pair<Int, Int> =  Pair(getButtonLayoutRes(), R.string.IMPACT_ROLL_POSITION)

        override fun showRollSide() {
            // The roll action opens the option chain for the current contract, so it needs the
            // model stored by setupPositions.
            val cdData = getContractDetailsData2() ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            val fragment = this@ContractDetails3PositionFragment
            ContractDetailsActUtils.openOptionChain(fragment, cdData, true, fragment.logger())
        }

        override fun updateValue(data: String?, isFlashEnabled: Boolean) {
            super.updateValue(data, isFlashEnabled)
            // addCollarDecoration removes any earlier BadgeItemDecoration before adding a new one,
            // so repeated value updates do not stack badges.
            addCollarDecoration(buttonHolder, buttonAdapter)
        }

        /**
         * The three PnL values use the "WithDash" combiner, while market value, cost basis and
         * average price use the plain combiner; in each case the base text is joined with
         * record.currency().
         */
        override fun formatDailyPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatDailyPnlText(record, realtime), record.currency())

        override fun formatUnrealizedPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatUnrealizedPnlText(record, realtime), record.currency())

        override fun formatRealizedPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatRealizedPnlText(record, realtime), record.currency())

        override fun formatMarketValueText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrency(super.formatMarketValueText(record, realtime), record.currency())

        override fun formatCostBasisText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrency(super.formatCostBasisText(record, realtime), record.currency())

        override fun formatAvgPriceText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrency(super.formatAvgPriceText(record, realtime), record.currency())

        override fun getDailyPnlId(): Int = R.id.daily_pnl

        override fun setupTooltipClick() = Unit

        override fun createUnrealizedPnlField(container: View) =
            PrivacyIconTextView(container, R.id.unrl_pnl, null)

        override fun createRealizedPnlField(container: View) =
            PrivacyIconTextView(container, R.id.rrl_pnl, null)

        /**
         * dailyPnlId resolves through getDailyPnlId to R.id.daily_pnl.
         */
        override fun createDailyPnlField(container: View) =
            PrivacyIconTextView(container, dailyPnlId, null)

        override fun createTotalReturnRow(container: View) =
            PrivacyIconTextView(container, R.id.pnl_perc, null)

        override fun createMarketValueField(container: View) =
            PositionCellHolder(container, R.id.mkt_val)

        override fun createCostBasisField(container: View) =
            PositionCellHolder(container, R.id.cst_bas)

        override fun createAvgPriceField(container: View) =
            PositionCellHolder(container, R.id.avg_px)
    }

    /**
     * Row created for each allocation id when the position is partitioned. It matches
     * PositionSection except for the expand and collapse icons and for not overriding
     * formatMarketValueText, so market value keeps the base formatting without an added currency.
     */
    inner class AllocationPositionSection(container: View, layoutInflater: LayoutInflater, allocationId: String) :
        PartitionPositionRow(container, layoutInflater, allocationId) {

        init {
            applyFocusGroups(container)
        }

        override fun isDisplayEnabled() = false

        override fun getHighlightColor(): Int = accentColor

        override fun getButtonLayoutRes(): Int = R.layout.contract_details_3_section_position_button

        override fun getRollPositionEntry(): Pair<Int, Int> =  Pair(getButtonLayoutRes(), R.string.IMPACT_ROLL_POSITION)

        /**
         * Expand shows circle_plus and collapse shows circle_minus.
         */
        override fun getExpandIconRes(): Int = R.drawable.circle_plus

        override fun getCollapseIconRes(): Int = R.drawable.circle_minus

        override fun showRollSide() {
            // Like PositionSection, this throws when cdData2 has not been set.
            val cdData = getContractDetailsData2() ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            val fragment = this@ContractDetails3PositionFragment
            ContractDetailsActUtils.openOptionChain(fragment, cdData, true, fragment.logger())
        }

        override fun updateValue(data: String?, isFlashEnabled: Boolean) {
            super.updateValue(data, isFlashEnabled)
            // The badge is rebuilt after every value update for the same reason as in
            // PositionSection.
            addCollarDecoration(buttonHolder, buttonAdapter)
        }

        override fun formatDailyPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatDailyPnlText(record, realtime), record.currency())

        override fun formatUnrealizedPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatUnrealizedPnlText(record, realtime), record.currency())

        override fun formatRealizedPnlText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrencyWithDash(super.formatRealizedPnlText(record, realtime), record.currency())

        override fun formatCostBasisText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrency(super.formatCostBasisText(record, realtime), record.currency())

        override fun formatAvgPriceText(record: Record, realtime: String?): String =
            OrderDisplayUtil.combineValueAndCurrency(super.formatAvgPriceText(record, realtime), record.currency())

        override fun getDailyPnlId(): Int = R.id.daily_pnl

        override fun setupTooltipClick() = Unit

        override fun createUnrealizedPnlField(container: View) =
            PrivacyIconTextView(container, R.id.unrl_pnl, null)

        override fun createRealizedPnlField(container: View) =
            PrivacyIconTextView(container, R.id.rrl_pnl, null)

        override fun createDailyPnlField(container: View) =
            PrivacyIconTextView(container, dailyPnlId, null)

        override fun createTotalReturnRow(container: View) =
            PrivacyIconTextView(container, R.id.pnl_perc, null)

        override fun createMarketValueField(container: View) = PositionCellHolder(container, R.id.mkt_val)

        override fun createCostBasisField(container: View) = PositionCellHolder(container, R.id.cst_bas)

        override fun createAvgPriceField(container: View) = PositionCellHolder(container, R.id.avg_px)
    }

    /**
     * Declares the portfolio flags and market data fields requested for the position rows.
     */
    open class PositionSubscription(key: BaseSubscription.SubscriptionKey, cdData: ContractDetailsViewModel) :
        ContractDetailsBasePositionFragment.PositionSubscriptions(key, cdData) {
        override fun getSubscriptionName(): String = "ContractDetails3PositionSubscription"


        /**
         * The getter builds a new PartitionFlags on each read, so a change to the daily PnL
         * setting takes effect on the next read.
         */
        override val portfolioSource: PartitionFlags
            get() = PartitionFlags("c", "cs", "fp", "p", "ap", "fupl", "uplp", "rpl", "mv", "a", "cb").apply {
                // The daily PnL flag is requested only when the client has daily PnL enabled.
                if (Client.getInstance2().isDailyPnlEnabled()) this.addFlag("dpl")
            }

        /**
         * Like portfolioSource, this builds a new FlagSet on every access, so permission and
         * feature checks are evaluated each time.
         */
        override val quoteSubscription: FlagSet
            get() = FlagSet(
                MarketDataField.tag11,
                MarketDataField.tag12,
                MarketDataField.tag40,
                MarketDataField.tag47,
                MarketDataField.tag56,
                MarketDataField.tag57,
                MarketDataField.tag424,
                MarketDataField.tag162,
                MarketDataField.tag470,
                MarketDataField.tag471,
                MarketDataField.tag228,
                MarketDataField.tag78,
                MarketDataField.tag162,
                MarketDataField.tag185,
                MarketDataField.tag694
            ).apply {
                // Exactly one of tag45 or tag10 is added, depending on whether symbolInfo is a
                // bond.
                addFlag(if (SecurityType.isBond(cdData.symbolInfo)) MarketDataField.tag45 else MarketDataField.tag10)
                if (Client.getInstance2().isDailyPnlEnabled()) addFlag(MarketDataField.tag54)
                // Each of these three fields is requested only when authStore allows it.
                if (Control.instance().authStore().isTag186Allowed()) addFlag(MarketDataField.tag186)
                if (Control.instance().authStore().isTag224Allowed()) addFlag(MarketDataField.tag224)
                if (Control.instance().authStore().isTag451Allowed()) addFlag(MarketDataField.tag451)
                // The primary column ids are added in bulk only while the feature is enabled.
                if (FeaturesHelper.instance().isPrimaryColumnsEnabled()) addAll(RecordUiUtils.primaryColumnIds)
            }
    }

    companion object {
        /**
         * Maps each row container id to its label id followed by its value id; that order is the
         * reading order handed to the screen reader.
         */
        private val rowChildren = mapOf(
            R.id.unrealized_pnl_container to listOf(R.id.unrealized_pnl_label, R.id.unrl_pnl),
            R.id.unrealized_pnl_perc_container to listOf(R.id.unrealized_pnl_perc_label, R.id.pnl_perc),
            R.id.mkt_value_container to listOf(R.id.mkt_value_label, R.id.mkt_val),
            R.id.cost_bases_container to listOf(R.id.cost_basis_label, R.id.cst_bas),
            R.id.average_price_container to listOf(R.id.average_price_label, R.id.avg_px),
            R.id.realized_pnl_container to listOf(R.id.realized_pnl_label, R.id.rrl_pnl)
        )

        /**
         * Kept in the companion because the mapping is the same for every row; both row classes
         * call it from their init blocks.
         */
        private fun applyFocusGroups(container: View) {
            // each container becomes one focus stop
            rowChildren.onEach { groupEntry: Map.Entry<Int, List<Int>> ->
                container.findViewById<View>(groupEntry.key)?.apply {
                    // Making the container focusable lets focus land on the group instead of on
                    // the label and value separately.
                    this.isFocusable = true

                    // the screen reader reads the children in the listed order
                    AccessibilityHelper.setScreenReaderOrder(this, groupEntry.value)
                }
            }
        }
    }

    /**
     * Adds a badge to some buttons in the row's button list, replacing any badge decoration added
     * by an earlier update.
     */
    private fun addCollarDecoration(buttonHolder: RecyclerView?, buttonAdapter: ButtonsAdapter?) {
        // The shouldDecorate lambda is given an item position and answers for that item alone.
        val decoration = BadgeItemDecoration(
            requireActivity(),
            shouldDecorate = { position: Int ->
                // items of view type 10 get the badge while the protective collar feature is on
                buttonAdapter?.let {
                    // Both the view type and the server feature are checked inside the lambda, so
                    // each evaluation sees current values; a null adapter always gives false.
                    it.getItemViewType(position) == 10 &&
                            BaseClient.getInstance().isServerFeatureEnabled("PROTECTIVE_COLLAR")
                } ?: false
            }
        )
        buttonHolder?.let { holder ->
            for (i in holder.itemDecorationCount - 1 downTo 0) {
                if (holder.getItemDecorationAt(i) is BadgeItemDecoration) holder.removeItemDecorationAt(i)
            }
            // When buttonHolder is null, the decoration is built but never attached.
            holder.addItemDecoration(decoration)
        }
    }

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        // Reads the section arguments when the fragment attaches; getSectionConfig and
        // getSsoParams depend on this.
        fragmentArgs = SectionArguments(arguments)
    }
}
