/*
 * Shows the user's position in one contract as rows of values and action buttons, kept current by
 * a live record subscription. PositionSubscriptions subscribes the record with recordCallback
 * while active, and each record event is posted to the UI thread and passed to updateRecordView.
 * updateRecordView rebuilds the rows when the partition layout or a key tag changes, binds each
 * row, and publishes a ContractSnapshot to a view model shared through the parent fragment. Each
 * row decides which buttons to show in updateValue, and folds secondary actions into a "More"
 * popup when several apply. Closing one side of a combo runs from the bottom sheet result, through
 * closeComboSide and a one-off record request, to an order screen.
 */
package atws.activity.contractdetails

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.PartitionAllocationUtils.getFilteredPartitions
import atws.activity.contractdetails.PartitionAllocationUtils.hasEligiblePartitions
import atws.activity.contractdetails2.AccountChangeClickListener
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.ExchangeDialogs
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.Analytics
import atws.shared.app.BaseClient
import atws.shared.control.AEventSide
import atws.shared.options.OptionTraderScreenEntryPoint
import atws.shared.options.OptionsUtils
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.tooltip.TooltipFactory
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import atws.shared.util.ViewUtils
import android.graphics.Color
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.AppType
import control.Control
import control.FixTagChangesSet
import control.PortfolioProvider
import control.Record
import localization.Strings
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import org.json.JSONException
import org.json.JSONObject
import portfolio.PartitionAllocation
import portfolio.PartitionFlags
import portfolio.PositionUtils
import app.quote.QuotePersistentItem
import records.RecordLoader
import app.contract.selection.ContractSelectedParcelable
import app.attrs.Client
import text.TextUtil
import utils.FeaturesHelper
import utils.SymbolFormatter
import utils.popup.GeneralPopupListItem
import utils.popup.ListPopup
import utils.popup.PopupListAdapter
import app.quoteinfo.ui.PrivacyIconTextView

/**
 * Base for position sections: SubsT is the subscription that outlives the fragment's views, and
 * HVM is the view model type shared with the parent fragment's header.
 */
abstract class ContractDetailsBasePositionFragment<SubsT : ContractDetailsBasePositionFragment.PositionSubscriptions?, HVM : BottomSheetToHeaderViewModel?> :
    BaseFragment<SubsT>(), ContractDetailsHost {

    companion object

    /**
     * Contract selection passed on to the exit-strategy, close-position and delivery launchers. It
     * stays null unless a subclass sets it.
     */
    protected var contractDetailsData: ContractSelectedParcelable? = null
    /**
     * Set in createContentView. toggleExpansion searches upward from it for the scroll view, so it
     * must not be read before the content view exists.
     */
    protected lateinit var contentView: View
    /**
     * Holds every position row. It is emptied on each rebuild, and all calls on it are null-safe,
     * so a layout without R.id.position_container simply shows no rows.
     */
    private var positionContainer: ViewGroup? = null

    // only last-value record
    protected var record: Record? = null

    /**
     * Non-null while a close-side sheet is shown. It blocks a second sheet and is cleared by the
     * dismiss result.
     */
    protected var closeSideSheet: TwsBottomSheetDialogFragment? = null
    /**
     * Resolved from the parent fragment's scope in createContentView. Rows read the P&L mode from
     * it, and updateRecordView publishes snapshots through it.
     */
    protected var viewModel: BottomSheetToHeaderViewModel? = null

    // allocation id -> row
    val partitionViews = HashMap<String, PositionRowBase>()

    /**
     * Lives across fragment binds and rebuilds. Because of that it holds the per-allocation
     * expanded flags, so a rebuilt or re-bound row reopens in the same state.
     */
    abstract class PositionSubscriptions(key: BaseSubscription.SubscriptionKey, cdData: ContractDetailsViewModel) :
        StateBoundSubscription(key, true) {

        // Readable by anyone, but only this class can replace it.
        var cdData = cdData
            private set
        // Non-null only between onFragmentBind and onFragmentUnbind. Record events that arrive
        // while it is null are dropped.
        protected var fragment: ContractDetailsBasePositionFragment<*, *>? = null
        private val expandedStates = HashMap<String, Boolean>()

        // An allocation with no stored flag counts as collapsed.
        fun isExpanded(allocationId: String): Boolean = expandedStates[allocationId] ?: false
        // Returns the flag stored before, or null the first time this allocation is set.
        fun setExpanded(allocationId: String, expanded: Boolean): Boolean? = expandedStates.put(allocationId, expanded)

        // Taken once from cdData when the subscription is built. subscribe and unsubscribe must
        // work on this same object for the callback to be removed.
        protected var record: Record = cdData.record()

        // Supplied by subclasses and handed to the record through recordCallback.getPortfolio.
        abstract val portfolioSource: PartitionFlags
        // Supplied by subclasses and handed to the record through recordCallback.getContractInfo.
        abstract val quoteSubscription: FlagSet

        /** An account chosen for the next bound screen is kept; the base subscription keeps none. */
        open fun hasPendingAccount(): Boolean = false

        /** Drops an account kept for the next bound screen; the base subscription keeps none. */
        open fun resetPendingAccount() {}

        // Drops the fragment before the base unbinds, so a record event that arrives later finds
        // no fragment and updates nothing.
        override fun onFragmentUnbind(frag: BaseFragmentHost) {
            fragment = null
            super.onFragmentUnbind(frag)
        }

        // The host must be a ContractDetailsBasePositionFragment, or the cast throws
        // ClassCastException. After binding, the current record is pushed at once with null
        // changes, which forces a full row rebuild for the new views.
        override fun onFragmentBind(fragment: BaseFragmentHost) {
            super.onFragmentBind(fragment)
            this.fragment = fragment as ContractDetailsBasePositionFragment<*, *>
            this.fragment?.apply {
                getHostActivity()?.runOnUiThread {
                    refreshRecord(this@PositionSubscriptions)
                }
            }
        }

        // Tells the record which portfolio and quote data to deliver, and forwards each update to
        // the UI thread. fragment is read again inside the posted block, because it may be unbound
        // between posting and running.
        protected val recordCallback: PortfolioProvider = object : PortfolioProvider {

            override fun getPortfolio(): PartitionFlags = this@PositionSubscriptions.portfolioSource

            override fun getContractInfo(): FlagSet = this@PositionSubscriptions.quoteSubscription

            override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) {
                fragment?.getHostActivity()?.runOnUiThread {
                    fragment?.updateRecordView(record, changes)
                }
            }
        }

        // Asks Control for a records update only when subscribe reports true. The second argument
        // matches the one passed to unsubscribe in onDeactivate.
        override fun onActivate() {
            if (record.subscribe(recordCallback, true)) {
                Control.getInstance().sendRecordsUpdate(record)
            }
        }

        override fun onDeactivate() {
            record.unsubscribe(recordCallback, true)
        }

        // Passing null changes makes updateRecordView treat the call as a full refresh and rebuild
        // the rows.
        private fun refreshRecord(c: PositionSubscriptions) {
            c.fragment?.updateRecordView(c.record, null)
        }
    }

    /**
     * The mode itself is not used here. Rows read the current mode from viewModel while binding,
     * so re-binding the last record is enough. Nothing happens while no record has arrived.
     */
    private fun onPnLModeChanged(fragment: ContractDetailsBasePositionFragment<*, *>, mode: ContractDetailsPnLMode) {
        fragment.record?.apply {
            fragment.updateRecordView(this, null)
        }
    }

    /**
     * The bundle flag defaults to false, so a result without it closes the calls side.
     */
    private fun onPlaceOrderResult(fragment: ContractDetailsBasePositionFragment<*, *>, requestKey: String, bundle: Bundle) {
        fragment.closeComboSide(
            isPuts = bundle.getBoolean(
                "CloseSideBottomSheet.IS_PUTS"
            )
        )
    }

    /**
     * Clearing the reference lets showCloseSideSheet open a new sheet next time.
     */
    private fun onDismissResult(fragment: ContractDetailsBasePositionFragment<*, *>, requestKey: String, bundle: Bundle) {
        fragment.closeSideSheet = null
    }

    /**
     * The layout must contain R.id.position_container, because rows are added there.
     */
    open fun getLayoutResId(): Int = R.layout.contract_details_4_position_section

    /**
     * Header inflated straight into the container, once per rebuild and before any partition rows.
     */
    abstract fun getGroupLayoutRes(): Int
    /**
     * One instance of this layout is inflated for each eligible partition.
     */
    abstract fun getRowLayoutRes(): Int
    /**
     * Used only when there are no eligible partitions but the record still holds a position.
     */
    abstract fun getNoPartitionLayoutRes(): Int

    /**
     * Called from onCreateGuarded2 before the subscription is ensured.
     */
    abstract fun setupPositions(bundle: Bundle?)

    /**
     * One row per partition allocation. It never caches the allocation: each bind looks it up
     * again by allocationId in the current record, so the row shows nothing if that allocation
     * disappears.
     */
    open inner class PartitionPositionRow(
        container: View,
        layoutInflater: LayoutInflater,
        val allocationId: String,
    ) : PositionRowBase(container, layoutInflater) {

        // Each of these views is optional. A row layout without one of them just skips that value.
        private var titleView: TextView? = containerView.findViewById(R.id.title)
        private var positionView: TextView? = containerView.findViewById(R.id.position)
        private var dailyPnlView: TextView? = containerView.findViewById(R.id.dailyPnl)
        private var expansionContainer: View? = containerView.findViewById(R.id.expansion_container)
        private var expansionIndicator: ImageView? = containerView.findViewById(R.id.expansion_indicator)
        private var expanded: Boolean

        // A tap anywhere on the row toggles it. The starting state comes from the subscription, so
        // without a subscription the row starts collapsed.
        init {
            containerView.setOnClickListener { toggleExpansion() }
            val subs = subscription
            expanded = subs != null && subs.isExpanded(allocationId)
            BaseUIUtil.setVisible(expansionContainer, expanded)
            updateExpansionIndicator()
        }

        // Replaces the record-level check with the allocation's own flag. It returns false when
        // the allocation is missing from the current record.
        override fun isPositionClosable(): Boolean {
            val allocation = record?.partitionAllocationData?.findAllocation(allocationId)
            return allocation != null && allocation.isClosable()
        }

        override fun getPosition(): PartitionAllocation? =
            record?.partitionAllocationData?.findAllocation(allocationId)

        open fun getExpandIconRes(): Int = R.drawable.circle_outlined_plus

        // Saves the new state in the subscription first, so a later rebuild keeps it. The bounds
        // change on the enclosing NestedScrollView is animated in both directions, then the row is
        // rebound so newly shown detail fields are filled.
        fun toggleExpansion() {
            expanded = !expanded
            subscription?.setExpanded(allocationId, expanded)
            if (!expanded) {
                val scroll = BaseUIUtil.findParent(this@ContractDetailsBasePositionFragment.contentView, NestedScrollView::class.java)
                if (scroll != null) {
                    TransitionManager.beginDelayedTransition(scroll as ViewGroup, ChangeBounds())
                }
                expansionContainer?.visibility = View.GONE
            } else {
                val scroll = BaseUIUtil.findParent(this@ContractDetailsBasePositionFragment.contentView, NestedScrollView::class.java)
                if (scroll != null) {
                    TransitionManager.beginDelayedTransition(scroll as ViewGroup, ChangeBounds())
                }
                expansionContainer?.visibility = View.VISIBLE
            }
            updateExpansionIndicator()
            val current = record
            // The detail values are bound only while expanded, so the rebind after expanding is
            // what fills the container just made visible.
            bindRecord(current, BaseUIUtil.getMktDataShowMode(current, current?.fieldStatus, false))
        }

        open fun getCollapseIconRes(): Int = R.drawable.circle_outlined_minus

        fun updateExpansionIndicator() {
            expansionIndicator?.setImageResource(if (expanded) getCollapseIconRes() else getExpandIconRes())
        }

        // Passes the allocation's account id, so the P&L breakdown covers this partition rather
        // than the whole position.
        override fun createPnlDialog(fieldId: String, cid: String?): PnLComputationBottomSheetFragment {
            val position = getPosition()
            return PnLComputationBottomSheetFragment.newInstance(fieldId, cid, position?.accountId())
        }

        // Cash contracts show the allocation's cash position instead of its quantity. Daily P&L is
        // empty when the client disables it, and otherwise follows the absolute or relative mode,
        // with absolute as the default.
        override fun bindRecord(record: Record?, showMode: Int) {
            setRecord(record)
            val allocation = record?.partitionAllocationData?.findAllocation(allocationId)
            if (record != null && allocation != null) {
                val position = if (SecurityType.isCash(SecurityType.fromCode(record.secType))) {
                    allocation.cashPosition()
                } else {
                    allocation.position()
                }
                val dailyPnl = if (Client.getInstance2().isDailyPnlEnabled()) {
                    val pnlMode = viewModel?.pnLModeData?.value ?: ContractDetailsPnLMode.ABSOLUTE
                    if (pnlMode == ContractDetailsPnLMode.ABSOLUTE) allocation.dailyPnl() else allocation.dailyPnlRelative()
                } else {
                    ""
                }
                titleView?.text = allocation.name()
                positionView?.text = position
                // The non-empty check guarantees dailyPnl[0] below exists.
                if (TextUtil.isNotEmpty(dailyPnl)) {
                    dailyPnlView?.let { view ->
                        val isExpiring = record.isExpiring && !Control.getInstance().authStore.isOverrideEnabled
                        // A show mode of 6 is treated as combo and 1 as sell. The same rule is
                        // used for total return in bindRecord.
                        val isCombo = showMode == 6
                        val isSell = showMode == 1
                        // The background is used only when isDisplayEnabled. An expiring position,
                        // unless the auth store override is on, wins over sell, and every other
                        // case gets the neutral background.
                        val bgColor = if (isDisplayEnabled) {
                            when {
                                isExpiring -> highlightColor
                                isSell -> sellBackgroundColor
                                else -> neutralBackgroundColor
                            }
                        } else {
                            Color.TRANSPARENT
                        }
                        // Values that start with a digit get an explicit sign. For example "12.5"
                        // becomes "+12.5", while "-3.2" is left as it is.
                        val text = if (Character.isDigit(dailyPnl[0])) "+$dailyPnl" else dailyPnl
                        val spannable = SpannableString(text)
                        spannable.setSpan(BackgroundColorSpan(bgColor), 0, spannable.length, 17)
                        view.text = spannable
                        view.setTextColor(if (isExpiring) highlightTextColor else pickColor(isCombo, isSell, dailyPnl))
                        if (record.isInactive) {
                            view.setTypeface(null, android.graphics.Typeface.ITALIC)
                        }
                    }
                }
                // An expanded row feeds the allocation's own values into the full bind.
                // totalReturn comes from the allocation and pnlPercent is null.
                if (expanded) {
                    bindRecord(
                        record, showMode, position, allocation.unrealizedPnl(), allocation.marketValue(), dailyPnl,
                        allocation.avgPrice(), allocation.totalReturn(), allocation.costBasis(), allocation.realizedPnl(), null
                    )
                }
            }
        }
    }

    /**
     * A position row with a horizontal strip of action buttons. Every button is built once in init
     * and stored by integer id. ButtonsAdapter shows a button only after setButton gives it that
     * button, and hides it when given null.
     */
    open inner class PositionRowBase(container: View, layoutInflater: LayoutInflater) :
        ContractDetailsPnlRowBase(container), ButtonsAdapter.ButtonClickListener {

        val containerView: View = container
        private val inflater = layoutInflater
        /**
         * Filled in createButtons with ids 1 to 6 and 8 to 11, plus 7, all in the same pass.
         */
        private val buttons = HashMap<Int, Button>()
        val buttonHolder: RecyclerView? = container.findViewById(R.id.button_holder)
        private val secondaryTextColor = BaseUIUtil.getThemeColor(container.context, R.attr.secondary_text)
        val accentColor = BaseUIUtil.getThemeColor(container.context, R.attr.colorAccent)
        /**
         * Built only when the layout has R.id.pnl_perc. It must stay declared after containerView,
         * because createTotalReturnRow reads containerView during property initialization.
         */
        private val totalReturnRow: PrivacyIconTextView? =
            if (container.findViewById<View>(R.id.pnl_perc) != null) createTotalReturnRow(container) else null

        val buttonAdapter = ButtonsAdapter().apply {
            setClickListener(this@PositionRowBase)
        }

        private var tooltipView: View? = null
        private var tooltipText: TextView? = null
        /**
         * The last popup shown. It is kept so a second tap does not stack popups, and so it can be
         * dismissed on a configuration change.
         */
        private var actionsPopup: PositionActionsPopup? = null

        /**
         * The open get*Entry methods run here, during construction, so an override in a subclass
         * runs before that subclass's own properties are initialized. The field click listeners
         * are attached only when trading actions are allowed.
         */
        init {
            buttonHolder?.apply {
                layoutManager = LinearLayoutManager(container.context, RecyclerView.HORIZONTAL, false)
                adapter = buttonAdapter
                this@ContractDetailsBasePositionFragment.getItemDecoration()?.let { addItemDecoration(it) }
                isNestedScrollingEnabled = false
            }
            createButtons()
            setupTooltip()
            if (isEnabledForActions()) {
                val listener = View.OnClickListener { v ->
                    onFieldClick(
                        this,
                        this@ContractDetailsBasePositionFragment,
                        v
                    )
                }
                getUnrealizedPnl()?.view?.setOnClickListener(listener)
                getAvgPrice()?.view?.setOnClickListener(listener)
                getDailyPnl()?.view?.setOnClickListener(listener)
            }
        }

        /**
         * No partition by default, so isPositionOpen returns true and the launchers get a null
         * position.
         */
        open fun getPosition(): PartitionAllocation? = null

        open fun getButtonLayoutRes() = R.layout.contract_details_section_position_button

        /**
         * Actions need trading to be allowed and an app type other than impact.
         */
        fun isEnabledForActions(): Boolean =
            !AppType.impact() && control.AllowedFeatures.isTradingEnabled()

        fun updateButton(
            id: Int,
            visible: Boolean,
            color: Int,
        ) {
            // The hsbc app type keeps each button's own text color. Visibility is applied for
            // every app type.
            if (!AppType.hsbc()) {
                val button = buttons[id]
                button?.setTextColor(color)
            }
            setButtonVisible(id, visible)
        }

        /**
         * Button 9 is the exchange action, and this checks that it exists before showing or hiding
         * it.
         */
        fun setTradeButtonVisible(visible: Boolean) {
            if (buttons[9] != null) {
                setButtonVisible(9, visible)
            }
        }

        fun setButtonVisible(
            id: Int,
            visible: Boolean,
        ) {
            // Hiding passes null, which removes the button from the adapter. The button itself
            // stays in buttons for later reuse.
            val button = if (visible) buttons[id] else null
            buttonAdapter.setButton(id, button)
        }

        /**
         * Record-level default. Partition rows override it with the allocation's own flag.
         */
        open fun isPositionClosable(): Boolean {
            return OrderUtils.canClosePosition(record)
        }

        /**
         * Also needs the record's conidExJson, which closeComboSide parses later to pick the side.
         */
        private fun isCloseSideAvailable(): Boolean {
            return isPositionClosable() && TextUtil.isNotEmpty(record?.conidExJson)
        }

        private fun isExitStrategyAvailable(): Boolean =
            (record?.let { PositionUtils.isExitStrategyAvailable(it) } ?: false) && isPositionClosable()

        private fun isExchangeAvailable(): Boolean =
            record?.let { PositionUtils.isChartEligible(it) } ?: false

        private fun isRollAvailable(): Boolean = record?.let { RecordUiUtils.canShowRecordAction(it) } ?: false

        private fun isDeliveryAvailable(): Boolean =
            (record?.isOvernightEligible ?: false) && Control.getInstance().authStore.isFundingEnabled && !Client.getInstance2().isRestricted

        private fun isProtectAvailable(): Boolean =
            record?.let {
                OptionTraderScreenEntryPoint.PROTECTIVE_COLLAR.shouldShow(it) && isPositionOpen()
            } ?: false

        private fun isExerciseAllowed(): Boolean = PositionUtils.isExercisable(record)

        private fun isEventTradingAvailable(): Boolean =
            Control.getInstance().authStore.isEventTradingEnabled && (record?.allowsOrders ?: false) && isPositionOpen()

        /**
         * With swap enabled and supported, only the lots button (8) is eligible. With swap enabled
         * but unsupported, both tax lots (7) and lots (8) are. With swap disabled, only tax lots
         * is. All three cases also need event trading to be available.
         */
        private fun isTaxLotsAvailable(): Boolean =
            isEventTradingAvailable() && (!FeaturesHelper.getInstance().isSwapEnabled() || !FeaturesHelper.getInstance().isSwapSupported())

        private fun isPriteNoAvailable(): Boolean =
            isEventTradingAvailable() && FeaturesHelper.getInstance().isSwapEnabled()

        /**
         * The icon and its click target follow the value, so an empty field cannot open a P&L
         * dialog.
         */
        private fun updateIconRow(i: PrivacyIconTextView, s: String?) {
            if (TextUtil.isNotEmpty(s)) {
                i.applyIconStyle()
                i.view.isClickable = true
            } else {
                i.clearIcon()
                i.view.isClickable = false
            }
        }

        override fun formatDescription(record: Record, s: String?): String =
            SymbolFormatter.highlight(record.symbolDisplay, super.formatDescription(record, s)).toString()

        /**
         * Routes the base class's bind into the full bindRecord, with the record's relative P&L as
         * total return. The parameter order differs between the two methods.
         */
        override fun bindPosition(
            record: Record,
            colorTheme: Int,
            position: String?,
            avgPrice: String?,
            marketValue: String?,
            dailyPnl: String?,
            unrealizedPnl: String?,
            costBasis: String?,
            realizedPnl: String?,
            pnlPercent: String?,
        ) {
            bindRecord(
                record, colorTheme, position, unrealizedPnl, marketValue, dailyPnl, avgPrice,
                record.relativePnl, costBasis, realizedPnl, pnlPercent
            )
        }

        /**
         * In relative mode the unrealized field shows the record's relative P&L, and in absolute
         * mode the base formatting.
         */
        override fun formatUnrealizedPnlText(record: Record, s: String?): String {
            val pnlMode = viewModel?.pnLModeData?.value ?: ContractDetailsPnLMode.ABSOLUTE
            return if (pnlMode == ContractDetailsPnLMode.RELATIVE) {
                record.relativePnl
            } else {
                super.formatUnrealizedPnlText(record, s)
            }
        }

        /**
         * Calls super.bindPosition rather than the overridden bindPosition. The override calls
         * back into this method, so calling it here would recurse without end.
         */
        fun bindRecord(
            record: Record,
            colorTheme: Int,
            position: String?,
            unrealizedPnl: String?,
            marketValue: String?,
            dailyPnl: String?,
            avgPrice: String?,
            totalReturn: String?,
            costBasis: String?,
            realizedPnl: String?,
            pnlPercent: String?,
        ) {
            setRecord(record)
            super.bindPosition(
                record, colorTheme, position, avgPrice, marketValue, dailyPnl,
                unrealizedPnl, costBasis, realizedPnl, pnlPercent
            )

            // Total return is coloured by the same expiring, sell and combo rules as daily P&L,
            // and is skipped entirely when empty.
            if (TextUtil.isNotEmpty(totalReturn)) {
                val isExpiring = record.isExpiring && !Control.getInstance().authStore.isOverrideEnabled
                val isCombo = colorTheme == 6
                val isSell = colorTheme == 1
                val bgColor = if (isDisplayEnabled) {
                    when {
                        isExpiring -> highlightColor
                        isSell -> sellBackgroundColor
                        else -> neutralBackgroundColor
                    }
                } else {
                    Color.TRANSPARENT
                }
                totalReturnRow?.setText(totalReturn)
                val fgColor = if (isExpiring) {
                    highlightTextColor
                } else {
                    pickColor(isCombo, isSell, totalReturn)
                }
                totalReturnRow?.applyColors(
                    fgColor,
                    bgColor
                )
            }

            // Icons are refreshed only where the field listeners were attached in init.
            if (isEnabledForActions()) {
                getUnrealizedPnl()?.let {
                    updateIconRow(it, unrealizedPnl)
                }
                getAvgPrice()?.let {
                    updateIconRow(it, avgPrice)
                }
                getDailyPnl()?.let {
                    updateIconRow(it, dailyPnl)
                }
            }

            // Inactive records are shown in italics.
            if (record.isInactive) {
                positionHolder?.setTextStyle(android.graphics.Typeface.ITALIC)
                getAvgPrice()?.setTextStyle(android.graphics.Typeface.ITALIC)
                getMarketValue()?.setTextStyle(android.graphics.Typeface.ITALIC)
                getRealizedPnl()?.setTextStyle(android.graphics.Typeface.ITALIC)
                getDailyPnl()?.setTextStyle(android.graphics.Typeface.ITALIC)
            }

            updateTooltip()
        }

        /**
         * Switches between one line and unlimited lines. It does nothing when the record has no
         * symbol name.
         */
        private fun onTooltipClick(row: PositionRowBase, view: View) {
            val r = row.record
            if (TextUtil.isNotEmpty(r?.symbolName)) {
                val shouldExpand = row.tooltipText?.maxLines == 1
                row.tooltipText?.maxLines =
                    if (shouldExpand) Int.MAX_VALUE else 1
            }
        }

        /**
         * Only the average price, daily P&L and unrealized P&L views get this listener, and each
         * maps to a one-letter field code. Any other view throws IllegalArgumentException.
         */
        private fun onFieldClick(row: PositionRowBase, fragment: ContractDetailsBasePositionFragment<*, *>, v: View) {
            val fieldId = when (v.id) {
                R.id.avg_px -> "A"
                R.id.daily_pnl -> "D"
                R.id.unrl_pnl -> "U"
                else -> throw IllegalArgumentException("No field id exist to this view.")
            }

            row.record?.let { record ->
                val combo = if (record.isComboRecord) record else null
                // For a combo record the combo contract's conId is used as the contract id.
                // Otherwise conidExchange is used.
                val cid = combo?.comboContract?.conId?.toString() ?: record.conidExchange
                row.createPnlDialog(fieldId, cid).show(fragment.requireActivity().supportFragmentManager, "")
            }
        }

        /**
         * Passes no account, so the dialog covers the whole record.
         */
        open fun createPnlDialog(fieldId: String, cid: String?): PnLComputationBottomSheetFragment =
            PnLComputationBottomSheetFragment.newInstance(fieldId, cid, null)

        /**
         * Builds the row on containerView. The container argument is not used.
         */
        open fun createTotalReturnRow(container: View): PrivacyIconTextView =
            PrivacyIconTextView(containerView, R.id.pnl_perc, R.string.TOTAL_RETURN, PrivacyDisplayMode.HIDE)

        private fun onExitStrategyClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.launchExitStrategy(row.getPosition())
        }

        /**
         * Each handler below disables its button while its action runs, so a repeated tap during
         * the call is ignored.
         */
        private fun onClosePositionClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openClosePosition(row.getPosition())
            view.isEnabled = true
        }

        private fun onMoreClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.onMoreClickMenu()
            view.isEnabled = true
        }

        private fun onCloseSideClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openCloseSide()
            view.isEnabled = true
        }

        private fun onRollPositionClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.showRollSide()
            view.isEnabled = true
        }

        private fun onExerciseClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.onExerciseAction()
            view.isEnabled = true
        }

        private fun onDeliveryClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openDelivery()
            view.isEnabled = true
        }

        private fun onTaxLotsClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openTaxLots()
            view.isEnabled = true
        }

        private fun onPriteNoClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openPriteNo()
            view.isEnabled = true
        }

        private fun onExchangeClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.onExchangeAction()
            view.isEnabled = true
        }

        private fun onProtectClick(row: PositionRowBase, view: View) {
            view.isEnabled = false
            row.openProtectiveCollar()
            view.isEnabled = true
        }

        /**
         * Each entry pairs the button layout with its label. Subclasses can override either part.
         */
        protected open fun getExitStrategyEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.EXIT_STRATEGY

        protected open fun getRollPositionEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.ROLL_POSITION_

        protected open fun getCloseSideEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.CLOSE_SIDE

        /**
         * Reads the fragment's record rather than the row's, and runs during construction, when
         * that record may still be null.
         */
        protected open fun getClosePositionEntry(): Pair<Int, Int> = getButtonLayoutRes() to
                (if (OrderUtils.isForecastDisabled(this@ContractDetailsBasePositionFragment.record)) R.string.CLOSE_POSITION_ARROW else R.string.CLOSE_POSITION)

        protected open fun getExerciseEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.EXERCISE_LAPSE_SHORT

        protected open fun getDeliveryEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.DELIVERY

        protected open fun getTaxLotsEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.TAX_LOTS

        protected open fun getPriteNoEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.VIEW_LOTS

        protected open fun getExchangeEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.EXCHANGE_POSITION

        protected open fun getProtectEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.PROTECT_POSITION

        protected open fun getMoreEntry(): Pair<Int, Int> =
            getButtonLayoutRes() to R.string.MORE_

        /**
         * Rows without a partition count as open. Partition rows use the allocation's eligibility.
         */
        fun isPositionOpen(): Boolean = getPosition()?.isEligible() ?: true

        /**
         * Inflated without a parent. The root of the layout must be a Button, or the cast throws
         * ClassCastException.
         */
        private fun createButton(entry: Pair<Int, Int>, listener: View.OnClickListener): Button =
            inflater.inflate(entry.first, null).let { b ->
                (b as Button).apply {
                    setText(entry.second)
                    setOnClickListener(listener)
                }
            }

        /**
         * Every button is created up front, and updateValue later decides which of them the
         * adapter shows. Only the exit-strategy listener is wrapped in AccountChangeClickListener.
         */
        private fun createButtons() {
            buttons[5] =
                createButton(getExitStrategyEntry(), AccountChangeClickListener(View.OnClickListener { view -> onExitStrategyClick(this, view) }))

            buttons[4] =
                createButton(getClosePositionEntry(), View.OnClickListener { view -> onClosePositionClick(this, view) })

            buttons[1] =
                createButton(getCloseSideEntry(), View.OnClickListener { view -> onCloseSideClick(this, view) })

            buttons[2] =
                createButton(getRollPositionEntry(), View.OnClickListener { view -> onRollPositionClick(this, view) })

            buttons[3] =
                createButton(getExerciseEntry(), View.OnClickListener { view -> onExerciseClick(this, view) })

            buttons[6] =
                createButton(getDeliveryEntry(), View.OnClickListener { view -> onDeliveryClick(this, view) })

            buttons[7] =
                createButton(getTaxLotsEntry(), View.OnClickListener { view -> onTaxLotsClick(this, view) })

            buttons[8] =
                createButton(getPriteNoEntry(), View.OnClickListener { view -> onPriteNoClick(this, view) })

            buttons[9] =
                createButton(getExchangeEntry(), View.OnClickListener { view -> onExchangeClick(this, view) })

            buttons[10] =
                createButton(getProtectEntry(), View.OnClickListener { view -> onProtectClick(this, view) })

            buttons[11] =
                createButton(getMoreEntry(), View.OnClickListener { view -> onMoreClick(this, view) })
        }

        /**
         * The tooltip text is set only when ViewUtils.updateVisibility, given the symbol name,
         * returns true.
         */
        fun updateTooltip() {
            record?.let { r ->
                val symbolName = r.symbolName
                if (ViewUtils.updateVisibility(tooltipView, symbolName)) {
                    tooltipText?.text = symbolName
                }
            }
        }

        /**
         * The tooltip is optional. Without R.id.zigzagTooltip, tooltipText stays null and no click
         * handler is set.
         */
        private fun setupTooltip() {
            val view = containerView.findViewById<View>(R.id.zigzagTooltip)
            tooltipView = view
            if (view != null) {
                tooltipText = view.findViewById(R.id.tooltip)
                setupTooltipClick()
            }
        }

        open fun setupTooltipClick() {
            tooltipView?.setOnClickListener { view -> onTooltipClick(this, view) }
        }

        /**
         * A tap on More (11) or Protect (10) while protect is available may first show the
         * protect-position tooltip, scrolled into view. Returning true consumes that tap, so the
         * button's action does not run.
         */
        override fun onItemClick(id: Int, view: View, position: Int): Boolean {
            if ((id == 11 || id == 10) && isProtectAvailable()) {
                val type = TooltipType.PROTECT_POSITION
                if (type.shouldBeShown() && !AppType.impact()) {
                    val activity = this@ContractDetailsBasePositionFragment.activity
                    // 8388693 = Gravity.BOTTOM | Gravity.END
                    val tooltip = TooltipFactory.getInstance().create(activity, type, 8388693)?.apply {
                        setAutoDismiss(true)
                    }
                    if (tooltip != null && activity is BaseActivity) {
                        buttonHolder?.scrollToPosition(position)
                        activity.showTooltip(tooltip, view)
                        return true
                    }
                }
            }
            return false
        }

        override fun getPositionLabelId(): Int = Int.MIN_VALUE

        open fun getButtonTextColor(): Int = textColor

        /**
         * Recomputes every button on each value update. For example, with the position closable
         * and only roll and close side available, two secondary actions count, so those are hidden
         * and More is shown. With only roll available, the count is 1 and roll shows directly.
         */
        override fun updateValue(value: String?, updated: Boolean) {
            super.updateValue(value, updated)
            val closable = isPositionClosable()
            val closeSide = isCloseSideAvailable()
            val roll = isRollAvailable()
            val exercise = isExerciseAllowed()
            val delivery = isDeliveryAvailable()
            val taxLots = isTaxLotsAvailable()
            val priteNo = isPriteNoAvailable()
            val protect = isProtectAvailable()
            val exchange = isExchangeAvailable()
            // More than one secondary action collapses them into the "More" menu
            val collapseToMore = !AppType.impact() && closable &&
                    listOf(closeSide, delivery, roll, exercise, taxLots, priteNo, protect, exchange).count { it } > 1
            // A closable position can colour its button with the inverse of the record's side when
            // side colours are enabled. It falls back to the button text color when the side gives
            // no color, and uses the secondary color when the position is not closable.
            val color = if (closable) {
                if (FeaturesHelper.getInstance().isSideColorsEnabled()) {
                    AEventSide.fromSide(record?.side)?.inverse?.color(requireContext()) ?: getButtonTextColor()
                } else {
                    getButtonTextColor()
                }
            } else {
                secondaryTextColor
            }
            updateButton(4, closable, color)
            val accountChangePending = Control.getInstance().isAccountChangePending()
            // While an account change is pending, the exit-strategy button is not updated at all,
            // and protect is hidden in the non-collapsed branch.
            if (!accountChangePending) {
                updateButton(5, isExitStrategyAvailable(), getValueTextColor(value))
            } else {
                this@ContractDetailsBasePositionFragment.log.debug("onRecordChanged ignored - AccountChangePending")
            }
            if (collapseToMore) {
                setButtonVisible(1, false)
                setButtonVisible(2, false)
                setButtonVisible(3, false)
                setButtonVisible(6, false)
                setButtonVisible(7, false)
                setButtonVisible(8, false)
                setButtonVisible(10, false)
                updateButton(11, true, secondaryTextColor)
            } else {
                val rollColor = if (!closable) secondaryTextColor else accentColor
                updateButton(1, closeSide, color)
                updateButton(2, roll, rollColor)
                setButtonVisible(3, exercise)
                setButtonVisible(6, delivery)
                setButtonVisible(7, taxLots)
                setButtonVisible(8, priteNo)
                updateButton(10, protect && !accountChangePending, secondaryTextColor)
                setTradeButtonVisible(exchange)
                setButtonVisible(11, false)
            }
        }

        /**
         * Anchored to the More button the adapter currently holds, so nothing happens while that
         * button is hidden. A popup that is already showing blocks a second one.
         */
        private fun onMoreClickMenu() {
            (buttonAdapter.getButton(11))?.run {
                if (actionsPopup?.isShowing() ?: false) {
                    return
                }
                PositionActionsPopup().apply {
                    show(
                        this@run,
                        object : PopupListAdapter.ItemSelectionListener {
                            override fun onItemSelected(id: String) {
                                when (id) {
                                    "CLOSE_SIDE_ITEM_ID" -> openCloseSide()
                                    "VIEW_LOTS_ITEM_ID" -> openPriteNo()
                                    "TAX_LOTS_ITEM_ID" -> openTaxLots()
                                    "EXERCISE_ITEM_ID" -> onExerciseAction()
                                    "PROTECT_POSITION_ITEM_ID" -> openProtectiveCollar()
                                    "ROLL_POSITION_ITEM_ID" -> showRollSide()
                                    "EXCHANGE_POSITION_ITEM_ID" -> onExchangeAction()
                                    "DELIVERY_INTENT_ITEM_ID" -> openDelivery()
                                }
                            }
                        }
                    )
                }.also { actionsPopup = it }
            }
        }

        /**
         * Rows without a partition pass a null position id.
         */
        fun launchExitStrategy(position: PartitionAllocation?) {
            val fragment = this@ContractDetailsBasePositionFragment
            PositionActionLauncher.openExitStrategy(fragment, record, fragment.contractDetailsData, position?.id())
        }

        /**
         * An order-based close opens a close order for the record, a forecast-disabled record
         * opens the forecast close with the combo conId (0 when absent), and any other record
         * opens the standard close for the given position.
         */
        open fun openClosePosition(position: PartitionAllocation?) {
            if (OrderUtils.isClosedByOrder(record)) {
                val fragment = this@ContractDetailsBasePositionFragment
                val current = record
                PositionActionLauncher.openCloseOrder(fragment, current, ContractSelectedParcelable.fromRecord(current), true)
            } else if (OrderUtils.isForecastDisabled(record)) {
                val context = this@ContractDetailsBasePositionFragment.context
                val conid = record?.comboContract?.conId ?: 0
                PositionActionLauncher.openForecastClose(context, conid, true)
            } else {
                val fragment = this@ContractDetailsBasePositionFragment
                PositionActionLauncher.openClosePosition(fragment, record, position, fragment.contractDetailsData, 'B', true)
            }
        }

        private fun openCloseSide() {
            showCloseSideSheet()
        }

        open fun showRollSide() {
            PositionActionLauncher.openRollPosition(this@ContractDetailsBasePositionFragment, record, true)
        }

        /**
         * Does nothing when the fragment is detached from its activity.
         */
        private fun onExerciseAction() {
            val activity = this@ContractDetailsBasePositionFragment.activity
            if (activity != null) {
                AppFacade.getActivityStarter().openOptionExercise(activity, record?.conidExchange)
            }
        }

        private fun openDelivery() {
            val fragment = this@ContractDetailsBasePositionFragment
            PositionActionLauncher.openDelivery(fragment, record, fragment.contractDetailsData, DeliveryIntentActivity::class.java, null)
        }

        /**
         * Without a record there is nothing to open.
         */
        private fun openTaxLots() {
            val current = record ?: return
            val factory = AppFacade.getInstance()
            val activity = this@ContractDetailsBasePositionFragment.requireActivity()
            val intent = factory.createTaxLotsIntent(activity, current.comboContract.conId, current.symbol, current.exchange, null, null)
            this@ContractDetailsBasePositionFragment.activityStarter.start(intent)
        }

        /**
         * Uses the combo contract's conId and does nothing when the record has none.
         */
        private fun openPriteNo() {
            record?.comboContract?.let { contract ->
                val conid = contract.conId
                val activity = this@ContractDetailsBasePositionFragment.requireActivity()
                val intent = AppFacade.getIntentFactory().createIntentById(activity, conid)
                this@ContractDetailsBasePositionFragment.startActivity(intent)
            }
        }

        /**
         * Marks the exchange tooltip as shown before anything else. It uses the fragment's record,
         * not the row's. When the dialogs callback runs after the fragment is detached, the swap
         * sheet goes through the context's fragment manager, and nothing is shown if the context
         * is not a FragmentActivity.
         */
        private fun onExchangeAction() {
            TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD)
            val current = this@ContractDetailsBasePositionFragment.record
            if (current != null) {
                val fragment = this@ContractDetailsBasePositionFragment
                ExchangeDialogs.showIfNeeded(fragment.requireContext(), null, { context ->
                    if (fragment.isAdded) {
                        SwapBottomSheetDialogFragment.showForMarketData(current, fragment.parentFragmentManager)
                    } else if (context is FragmentActivity) {
                        SwapBottomSheetDialogFragment.showForMarketData(current, context.supportFragmentManager)
                    }
                }, null, null)
            }
        }

        /**
         * Logs the analytics event only after the collar screen has been asked to open.
         */
        private fun openProtectiveCollar() {
            val current = record ?: return
            OptionsUtils.openProtectiveCollar(
                current,
                this@ContractDetailsBasePositionFragment.activity,
                this@ContractDetailsBasePositionFragment.log
            )
            Analytics.logEvent(Analytics.Event.PROTECTIVE_COLLAR)
        }

        fun dismissActionsPopup() {
            actionsPopup?.dismiss()
        }

        /**
         * Items are rebuilt on every read of items, so the popup reflects availability at the
         * moment it opens. It never offers close position or exit strategy.
         */
        inner class PositionActionsPopup() : ListPopup() {

            override val items: MutableList<GeneralPopupListItem> get() {
                val items = mutableListOf<GeneralPopupListItem>()

                if (isProtectAvailable()) {
                    items.add(
                        createItem(
                            "PROTECT_POSITION_ITEM_ID",
                            R.string.PROTECT_POSITION,
                            R.drawable.ic_protective_collar_24dp,
                            "PROTECTIVE_COLLAR"
                        )
                    )
                }
                if (isExerciseAllowed()) {
                    items.add(
                        createItem(
                            "EXERCISE_ITEM_ID",
                            R.string.EXERCISE_LAPSE_SHORT,
                            R.drawable.ic_option_exercise_24dp
                        )
                    )
                }
                if (isRollAvailable()) {
                    items.add(
                        createItem(
                            "ROLL_POSITION_ITEM_ID",
                            R.string.ROLL_POSITION_,
                            R.drawable.ic_roll_position_24dp
                        )
                    )
                }
                if (isCloseSideAvailable()) {
                    items.add(
                        createItem(
                            "CLOSE_SIDE_ITEM_ID",
                            R.string.CLOSE_SIDE,
                            R.drawable.ic_close_side_24dp
                        )
                    )
                }
                if (isDeliveryAvailable()) {
                    items.add(
                        createItem(
                            "DELIVERY_INTENT_ITEM_ID",
                            R.string.DELIVERY_INTENT,
                            R.drawable.phys_delivery
                        )
                    )
                }
                if (isTaxLotsAvailable()) {
                    items.add(
                        createItem(
                            "TAX_LOTS_ITEM_ID",
                            R.string.TAX_LOTS,
                            R.drawable.ic_tax_lots_24dp
                        )
                    )
                }
                if (isPriteNoAvailable()) {
                    items.add(
                        createItem(
                            "VIEW_LOTS_ITEM_ID",
                            R.string.VIEW_LOTS,
                            R.drawable.ic_tax_lots_24dp
                        )
                    )
                }
                if (isExchangeAvailable()) {
                    items.add(
                        createItem(
                            "EXCHANGE_POSITION_ITEM_ID",
                            R.string.EXCHANGE_POSITION,
                            R.drawable.ic_arrows_transfer
                        )
                    )
                }

                return items
            }

            override val widthRatio: Double get() = 0.8

            /**
             * Both colors use the theme's colorOnSurface. Only the protect item passes an event
             * name.
             */
            fun createItem(key: String, label: Int, icon: Int, eventName: String? = null): GeneralPopupListItem {
                val text = Strings.getString(label)
                val params = GeneralPopupListItem.Params(
                    text,
                    icon,
                    R.attr.colorOnSurface,
                    R.attr.colorOnSurface,
                    eventName
                )
                return GeneralPopupListItem(key, params)
            }
        }
    }

    /**
     * The positions must be set up before the subscription exists, because binding the
     * subscription triggers an immediate record refresh.
     */
    override fun onCreateGuarded2(bundle: Bundle?) {
        setupPositions(bundle)
        ensureSubscription()
    }

    /**
     * A no-op here, so the call in openOrderFromRecord has no visible effect in this class.
     */
    override fun setLoading2(loading: Boolean) {
    }

    open fun getPnLLiveData(): MutableLiveData<BottomSheetToHeaderViewModel.ContractSnapshot>? =
        viewModel?.positionData

    /**
     * The record is stored even when the update is skipped. During a pending account change, only
     * incremental updates (non-null changes) are ignored; full refreshes still run.
     */
    open fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        this.record = record
        if (Control.getInstance().isAccountChangePending() && changes != null) {
            log.debug("updateFromRecordUi ignored - AccountChangePending")
            return
        }

        val allocation = record.partitionAllocationData
        val partitions = getFilteredPartitions(allocation)
        val hasPartitions = hasEligiblePartitions(record)
        val isClosing = record.isPositionClosing

        // && binds tighter than ||, so tag10 forces a rebuild only while the position is not
        // closing. A rebuild also happens when partitions appear while the "no_partition" row
        // exists, or disappear while it does not.
        val needRebuild = partitionViews.isEmpty() ||
                changes == null ||
                (changes.getTags() ?: setOf<Any?>()).contains(MarketDataField.tag10) && !isClosing ||
                (hasPartitions && partitionViews.containsKey("no_partition")) ||
                (!hasPartitions && !partitionViews.containsKey(
                    "no_partition"
                ))

        if (needRebuild) {
            rebuildPartitionViews(record)
        }

        // Partition rows are looked up by partition id, so a partition without a row is skipped
        // rather than failing.
        partitionViews.let { map ->
            if (hasPartitions) {
                partitions.forEach { p ->
                    map[p.id()]?.bindRecord(record, BaseUIUtil.getMktDataShowMode(record, record.fieldStatus, false))
                }
            } else {
                map["no_partition"]?.bindRecord(record, BaseUIUtil.getMktDataShowMode(record, record.fieldStatus, false))
            }
        }

        // The symbol is blanked in the snapshot while privacy mode hides values.
        getPnLLiveData()?.value =
            BottomSheetToHeaderViewModel.ContractSnapshot(
                record,
                PositionTextUtils.getPositionText(record),
                isClosing,
                PositionUtils.hasValidQuantity(record),
                PositionUtils.isChartEligible(record),
                hasPartitions,
                BaseUIUtil.getMktDataShowMode(record, record.fieldStatus, false),
                if (ConfigStorage.instance.isPrivacyHidden()) "" else record.symbolDisplay,
                record.isInactive,
                record.sortOrder,
                record.accountAlias
            )
    }

    /**
     * Clears all rows, but the expanded flags live in the subscription and survive. The group
     * header is attached directly, while each row is inflated detached and then added, so the rows
     * end up below the header.
     */
    protected fun rebuildPartitionViews(record: Record) {
        partitionViews.clear()
        positionContainer?.removeAllViews()
        val allocation = record.partitionAllocationData
        val partitions = getFilteredPartitions(allocation)

        if (hasEligiblePartitions(record)) {
            layoutInflater.inflate(getGroupLayoutRes(), positionContainer)
            partitions.forEach { partition ->
                val view = layoutInflater.inflate(getRowLayoutRes(), positionContainer, false)
                partitionViews[partition.id()] =
                    createPartitionRow(view, layoutInflater, partition.id())

                positionContainer?.addView(view)
            }
        } else if (PositionUtils.isNonZeroNumber(PositionTextUtils.getPositionText(record)) ||
            (!AppType.impact() && PositionUtils.hasValidQuantity(record))
        ) {
            val view = layoutInflater.inflate(
                getNoPartitionLayoutRes(),
                positionContainer,
                false
            )
            partitionViews["no_partition"] = createNoPartitionRow(view, layoutInflater)
            positionContainer?.addView(view)
        }
    }

    abstract fun createPartitionRow(view: View, inflater: LayoutInflater, allocationId: String): PositionRowBase

    abstract fun createNoPartitionRow(view: View, inflater: LayoutInflater): PositionRowBase

    /**
     * Resolved against the parent fragment, so every section under that parent shares one
     * instance.
     */
    abstract fun getViewModelClass(): Class<out BottomSheetToHeaderViewModel>

    abstract fun getItemDecoration(): RecyclerView.ItemDecoration?

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Each row's More popup is closed before the configuration change is applied.
        partitionViews.values.forEach { it.dismissActionsPopup() }
        super.onConfigurationChanged(newConfig)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(getLayoutResId(), container, false)
        positionContainer = contentView.findViewById(R.id.position_container)
        // The observer is tied to the fragment's own lifecycle, not the view's. A record that
        // arrives before the view exists is bound here, and without one the content stays hidden.
        val vm = ViewModelProvider(requireParentFragment()).get(getViewModelClass()).apply {
            pnLModeData.observe(this@ContractDetailsBasePositionFragment, Observer { mode ->
                onPnLModeChanged(this@ContractDetailsBasePositionFragment, mode)
            })
        }
        viewModel = vm
        record?.apply {
            updateRecordView(this, null)
        } ?: run {
            contentView.visibility = View.GONE
        }

        // The close-side sheet is shown on childFragmentManager, so its place-order and dismiss
        // results arrive through these listeners.
        childFragmentManager.setFragmentResultListener(
            "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this
        ) { requestKey, result -> onPlaceOrderResult(this@ContractDetailsBasePositionFragment, requestKey, result) }

        childFragmentManager.setFragmentResultListener(
            "CloseSideBottomSheet.DISMISS_REQUEST_ID", this
        ) { requestKey, result -> onDismissResult(this@ContractDetailsBasePositionFragment, requestKey, result) }

        return contentView
    }

    /**
     * For each row, sets button selection mode from the expanded extra, which defaults to false.
     * Other actions change nothing.
     */
    private val expansionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            partitionViews.values.forEach { row ->
                when (intent?.action) {
                    "atws.contractdetails.bottomsheet.ACTION_EXPANDED" -> {
                        row.buttonAdapter.setSelectionMode(
                            intent.extras?.getBoolean(
                                "atws.contractdetails.bottomsheet.EXPANDED"
                            ) ?: false
                        )
                    }
                }
            }
        }
    }

    private val expansionFilter = IntentFilter().apply {
        addAction("atws.contractdetails.bottomsheet.ACTION_EXPANDED")
    }

    override fun onRefreshed() {
        super.onRefreshed()
        // The receiver is registered in onResumeGuarded and removed in onRefreshed.
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(expansionReceiver)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(expansionReceiver, expansionFilter)
    }

    /**
     * Reads the calls id from "CLSC" and the puts id from "CLSP" in the record's conidExJson.
     * Invalid JSON is logged and treated like an absent value. When the chosen value is empty, no
     * quote is requested.
     */
    open fun closeComboSide(isPuts: Boolean) {
        val conidExJson = record?.conidExJson
        val flagValues = if (TextUtil.isNotEmpty(conidExJson)) {
            try {
                val json = JSONObject(conidExJson!!)
                val callsConid = json.optString("CLSC")
                val putsConid = json.optString("CLSP")
                callsConid to putsConid
            } catch (e: JSONException) {
                log.warn(".closeComboSide: cannot parse conidEx $e")
                null to null
            }
        } else {
            null to null
        }

        val conidEx = if (isPuts) flagValues.second else flagValues.first
        if (TextUtil.isNotEmpty(conidEx)) {
            requestCloseSideQuote(conidEx!!)
        }
    }

    /**
     * The side sent is 'S' for a sell record and 'B' otherwise. The order screen opens only when
     * the requested record for cid comes back, and nothing happens without a current record.
     */
    fun requestCloseSideQuote(cid: String) {
        record?.let { rcd ->
            val side = if (rcd.isSell) 'S' else 'B'
            RecordLoader(FlagSet(MarketDataField.tag14, MarketDataField.tag18)).requestRecord(cid) {
                openOrderFromRecord(cid, rcd, this@ContractDetailsBasePositionFragment, side, it)
            }
        }
    }

    /**
     * The security type comes from the loaded record, or BAG when the load returned none. The
     * order size is the parsed position of the original record, and the original combo's
     * conidExchange goes along with it.
     */
    private fun openOrderFromRecord(
        cid: String,
        rcd: Record,
        fragment: ContractDetailsBasePositionFragment<*, *>,
        side: Char,
        record: Record?,
    ) {
        val secType = record?.securityType ?: SecurityType.BAG

        val b = ContractSelectedParcelable(
            QuotePersistentItem.Builder(
                ComboContract(cid)
            ).setUnderlying(rcd.underlying).setSecType(secType.code).build()
        )
        val intent = Intent(
            fragment.context,
            AppFacade.getAlertIntents().activityClass
        )
        intent.putExtra("atws.contractdetails.data", b)
        intent.putExtra("atws.act.contractdetails.orderSize", BaseUIUtil.parsePosition(rcd.position).toDouble())
        intent.putExtra("atws.act.contractdetails.orderSide", side)
        intent.putExtra("atws.activity.orders.sameRecord", true)
        intent.putExtra("atws.activity.order.open.combo.conid", rcd.conidExchange)
        intent.putExtra("atws.act.contractdetails.orderCloseSide", true)
        fragment.setLoading2(true)
        fragment.startActivity(intent)
    }

    fun createCloseSideSheet(): TwsBottomSheetDialogFragment = CloseSideBottomSheet()

    /**
     * A sheet that is already showing skips the call, which guards against fast repeated taps. The
     * reference is cleared by the dismiss result.
     */
    private fun showCloseSideSheet() {
        closeSideSheet?.apply {
            log.debug("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.")
            return
        }
        closeSideSheet = createCloseSideSheet().apply {
            show(childFragmentManager, "close_side")
        }
    }
}
