/*
 * Drives an abstract bottom-sheet header from a view model shared through the parent fragment. On
 * each emission it updates the title, position text, related-position count, order summary,
 * account label and a single order row. createView inflates the layout and caches the views, and
 * the nullable view fields let updates that arrive without a view skip it. After each content
 * change a callback is posted on a view so the layout listener from setLayoutListener runs again
 * after layout. Subclasses supply the layouts, the order-row renderer and the binding of position
 * and order-summary text.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.base3.BaseOrderRow
import app.logging.StringUtils
import atws.activity.base.BaseActivity
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.ChangedDataType
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.ContractSnapshot
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.CountSummary
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.activity.contractdetails.ContractDetailsPnLMode
import atws.activity.contractdetails.PnLFormatter
import atws.app.R
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.tooltip.TooltipFactory
import atws.shared.ui.tooltip.TooltipType
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil
import atws.shared.util.OptionExerciseUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import control.AppType
import control.Control
import control.EventContractData
import control.ExchangeUtils
import jaltavio.LiveOrderRow
import utils.OrderUiUtils
import java.util.concurrent.atomic.AtomicBoolean
import resources.StringResources

abstract class BottomSheetToHeaderView(
    val parentFragment: Fragment,
    private val listener: ItemClickListener
) : HeaderBottomSheet.Header {

    var rootView: View? = null
    var expanderButton: ImageView? = null

    private var titleView: TextView? = null
    private var positionView: TextView? = null
    private var contractBadgeView: TextView? = null
    var relatedPosView: TextView? = null
    var zigzagIconView: View? = null
    var orderRowContainer: View? = null
    private var bottomHeaderContainer: View? = null
    /**
     * Created in createView by the subclass factory and rebound whenever extraData emits.
     */
    var orderRowPresenter: ColumnRenderer? = null

    /**
     * Each run*Pending method only calls runReadyListener. They are kept apart so each data source
     * posts its own callback after its view changes.
     */
    fun runRootPending() {
        runReadyListener()
    }

    fun runPositionPending() {
        runReadyListener()
    }

    fun runRelatedPending() {
        runReadyListener()
    }

    fun runOrdersPending() {
        runReadyListener()
    }

    fun runOrderRowPending() {
        runReadyListener()
    }

    /**
     * Holds the listener passed to setLayoutListener. It is null until that call, and until then
     * the pending callbacks do nothing.
     */
    private var readyListener: Runnable? = null
    abstract fun bindPositionData(titleMode: TitleMode?, c: ContractSnapshot?, pnLModeData: ContractDetailsPnLMode?)

    abstract fun getOrdersTitle(): String

    abstract fun shouldShowSideBadge(): Boolean

    var titleMode: TitleMode? = null
    private var accountLabel: PrivacyModeTextView? = null
    private var posPnlPanel: View? = null

    @LayoutRes
    abstract fun getLayoutResId(): Int

    @LayoutRes
    protected abstract fun getOrderRowLayoutId(): Int

    protected abstract fun createOrderRowPresenter(view: View): ColumnRenderer

    private var pnlHandler: HighlighterAnimator? = null

    fun setPnlHandler(p: HighlighterAnimator) {
        pnlHandler = p
    }

    abstract fun bindOrderSummary(mode: TitleMode?, info: CountSummary?)
    /**
     * Limits the exchange tooltip to at most one showing per header instance.
     */
    var tooltipShown = AtomicBoolean()

    /**
     * Scoped to the parent fragment, so every holder that asks the same fragment gets this same
     * instance and its LiveData.
     */
    val viewModel: BottomSheetToHeaderViewModel = ViewModelProvider(parentFragment).get(BottomSheetToHeaderViewModel::class.java)

    init {
        // viewLifecycleOwner throws while the fragment has no view, so this header must be built
        // only after the fragment's view exists. The observers then stop with that view's
        // lifecycle.
        val owner: LifecycleOwner = parentFragment.viewLifecycleOwner
        viewModel.titleMode.observe(owner) { q: TitleMode? -> onTitleModeChanged(q) }
        viewModel.changedDataType.observe(owner) { type: ChangedDataType? -> onAccountChanged(type) }
        viewModel.positionMktData.observe(owner) { c: ContractSnapshot -> onContractChanged(c) }
        // positionMktData has two observers: one for the contract visuals and one for the PnL
        // binding.
        viewModel.positionMktData.observe(owner) { c: ContractSnapshot -> onPnlDataChanged(c) }
        viewModel.relatedCountData.observe(owner) { n: Int? -> onRelatedCountChanged(n) }
        viewModel.orderCountData.observe(owner) { b: CountSummary -> onOrdersChanged(b) }
        viewModel.extraData.observe(owner) { h: BaseOrderRow? -> onHeaderDataChanged(h) }
    }

    override fun onStateChanged2(state: Int) {
        // Only STATE_EXPANDED counts as expanded. Collapsed, dragging, settling and half-expanded
        // all rotate the button to 180.
        val expanded = state == BottomSheetBehavior.STATE_EXPANDED
        expanderButton?.let { button ->
            button.rotation = if (expanded) 0f else 180f
        }
    }

    override fun createView(parent: ViewGroup): View {
        // The view is inflated without attaching; the caller of createView adds it to the parent.
        rootView = parentFragment.layoutInflater.inflate(getLayoutResId(), parent, false)
        val view = rootView!!
        expanderButton = view.findViewById(R.id.bottom_sheet_expander_btn)
        titleView = view.findViewById(R.id.title)
        positionView = view.findViewById(R.id.position)
        contractBadgeView = view.findViewById(R.id.event_contract_badge)
        relatedPosView = view.findViewById(R.id.relatedPos)
        zigzagIconView = view.findViewById(R.id.zigzagIcon)
        bottomHeaderContainer = view.findViewById(R.id.bottom_header_container)

        val stub = view.findViewById<ViewStub>(R.id.order_row_container_stub)
        // The layout must be set before inflate(). The !! lookup below throws unless the inflated
        // row carries the id order_row_container.
        stub.layoutResource = getOrderRowLayoutId()
        stub.inflate()
        val orderRowView = view.findViewById<View>(R.id.order_row_container)!!
        // The order row starts hidden and is shown only in ORDERS mode for a single account with
        // exactly one order (the orders section's single-order mode, which hands the row over).
        orderRowView.visibility = View.GONE

        orderRowPresenter = createOrderRowPresenter(orderRowView)
        // Clicking the row forwards extraData to the listener. The cast requires that value to be
        // a LiveOrderRow.
        orderRowView.setOnClickListener(clickListener)
        orderRowContainer = orderRowView

        // With allocation enabled, accountLabel and posPnlPanel stay null, so onAccountChanged and
        // the panel toggles below leave them alone.
        if (Control.getInstance().getAllocationHolder().isAllocationEnabled) {
            val accountPanel = view.findViewById<View>(R.id.acc_chooser_panel)
            accountPanel?.visibility = View.GONE
        } else {
            accountLabel = view.findViewById(R.id.account_label)
            posPnlPanel = view.findViewById(R.id.pos_pnl_panel)
        }

        return rootView!!
    }

    private fun onTitleModeChanged(q: TitleMode?) {
        titleMode = q

        // The whole header is hidden only when the mode is NONE and allocation is enabled.
        BaseUIUtil.setVisibleOrGone(rootView, q != TitleMode.NONE || !Control.getInstance().getAllocationHolder().isAllocationEnabled)
        // The mode-specific views are reset to gone first, so only the branch below shows the one
        // its mode needs.
        positionView?.visibility = View.GONE
        relatedPosView?.visibility = View.GONE
        orderRowContainer?.visibility = View.GONE

        val allocationEnabled = Control.getInstance().getAllocationHolder().isAllocationEnabled
        var contentVisible = true
        var toggleVisible = allocationEnabled

        // A null mode emission throws here.
        setTitleText(q!!, titleView)

        when (q) {
            TitleMode.RELATED_POSITIONS -> {
                relatedPosView?.visibility = View.VISIBLE
                toggleVisible = true
            }

            TitleMode.ORDERS -> {
                // This matches updateOrderRowVisibility: with a single account and one order,
                // the order row takes the place of the bottom header content. Keep the two in
                // sync.
                BaseUIUtil.setVisibleOrGone(orderRowContainer, viewModel.orderCountData.value?.ordersCount == 1 && Control.getInstance().getAllocationHolder().isSingleAccount())
                // For example, a single account with ordersCount 1 shows the row and hides the
                // content. Two orders, or several accounts, do the reverse.
                contentVisible = !(Control.getInstance().getAllocationHolder().isSingleAccount() && viewModel.orderCountData.value?.ordersCount == 1)
                toggleVisible = true
            }

            TitleMode.OPPOSITE_POSITION, TitleMode.PARTITIONED_POSITION, TitleMode.POSITION -> {
                positionView?.visibility = View.VISIBLE
                toggleVisible = true
            }

            // Example: with allocation off, NONE keeps the header and its content visible but
            // hides the expander and the PnL panel.
            TitleMode.NONE -> {
                toggleVisible = Control.getInstance().getAllocationHolder().isAllocationEnabled
                contentVisible = !allocationEnabled
            }
        }

        // Uses the latest count summary, which is null if none has been emitted yet.
        bindOrderSummary(q, viewModel.orderCountData.value)
        BaseUIUtil.setVisibleOrGone(bottomHeaderContainer, contentVisible)
        expanderButton?.visibility = if (toggleVisible) View.VISIBLE else View.GONE
        posPnlPanel?.visibility = if (toggleVisible) View.VISIBLE else View.GONE
        // Posted so the ready listener sees the view after the visibility changes have been laid
        // out.
        rootView?.post { this.runRootPending() }
    }

    /**
     * Only SELECTED_ACCOUNT changes anything, and only when the account label exists.
     */
    private fun onAccountChanged(type: ChangedDataType?) {
        when (type) {
            ChangedDataType.NONE -> {}
            ChangedDataType.SELECTED_ACCOUNT ->
                accountLabel?.let {
                    val selected = viewModel.selectedAccountData.value
                    // Falls back to the select-account prompt when nothing is selected. The name
                    // is masked unless the selection exists and isVisible is true.
                    val displayName = selected?.getDisplayName() ?: StringResources.getString(R.string.SELECT_ACCOUNT)
                    it.text = displayName
                    it.setMode(if (selected?.isVisible == true) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK)
                }
            // a missing change type is not expected
            null -> throw NoWhenBranchMatchedException()
        }
    }

    private fun onContractChanged(c: ContractSnapshot) {
        // The exercise icon follows the record's exerciseFlag on every emission.
        OptionExerciseUtil.updateVisibility(zigzagIconView, c.record.exerciseFlag)

        if (c.isEligible) {
            val tooltipKey: TooltipType = TooltipType.MFUND_EXCHANGE_AD
            // The flag is claimed only when the tooltip is due, so a later eligible emission can
            // still show it if shouldBeShown was false at first. The cast below needs the host
            // activity to be a BaseActivity.
            if (tooltipKey.shouldBeShown() && tooltipShown.compareAndSet(false, true)) {
                val tooltip: Tooltip = TooltipFactory.getInstance().createTooltip(parentFragment.context, tooltipKey, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                (parentFragment.activity as BaseActivity).showTooltip(tooltip, rootView)
            }
        }

        positionView?.apply {
            text = BaseUIUtil.formatPositionText(c.symbol)
            post { this@BottomSheetToHeaderView.runPositionPending() }
        }
        val rec: EventContractData.Side? = c.record.side
        // The badge is shown whenever the record has a side. The side itself is passed only when
        // the current title mode's showEcSideBadge() is true, otherwise null.
        val show = rec != null
        val side = viewModel.titleMode.value?.takeIf { it.showEcSideBadge() }?.let { rec } ?: (null as EventContractData.Side?)
        BaseUIUtil.setupEventContractBadge(contractBadgeView, show, side, shouldShowSideBadge())
    }

    private fun onPnlDataChanged(c: ContractSnapshot) {
        // Reads titleMode and pnLModeData at the time of the snapshot. A change to either alone
        // does not rebind here; that waits for the next snapshot.
        bindPositionData(viewModel.titleMode.value, c, viewModel.pnLModeData.value)
    }

    private fun onRelatedCountChanged(n: Int?) {
        relatedPosView?.apply {
            // A null count renders as the text "null" through Kotlin's nullable toString.
            text = n.toString()
            post { this@BottomSheetToHeaderView.runRelatedPending() }
        }
    }

    private fun onOrdersChanged(b: CountSummary) {
        // Visibility is settled before the summary is bound, so the row and the content swap as
        // the order count crosses one.
        updateOrderRowVisibility()
        bindOrderSummary(viewModel.titleMode.value, b)
        orderRowContainer?.post { this.runOrdersPending() }
    }

    private fun updateOrderRowVisibility() {
        // Outside ORDERS mode this does nothing and the visibility set by onTitleModeChanged
        // stays. The condition repeats the ORDERS branch there.
        if (titleMode == TitleMode.ORDERS) {
            BaseUIUtil.setVisibleOrGone(orderRowContainer,
                viewModel.orderCountData.value?.ordersCount == 1 && Control.getInstance().getAllocationHolder().isSingleAccount())
            BaseUIUtil.setVisibleOrGone(bottomHeaderContainer, !(Control.getInstance().getAllocationHolder().isSingleAccount() && viewModel.orderCountData.value?.ordersCount == 1))
        }
    }

    private fun onHeaderDataChanged(h: BaseOrderRow?) {
        // A null row is passed straight to the renderer.
        orderRowPresenter?.bindData(h)
        orderRowContainer?.post { this.runOrderRowPending() }
    }

    private val clickListener = View.OnClickListener {
        viewModel.extraData.value?.let { listener.onItemClick(it as LiveOrderRow) }
    }

    override fun setLayoutListener(listener: Runnable) {
        // The listener runs once right away and again after each posted content change.
        readyListener = listener
        listener.run()
    }

    interface ItemClickListener {
        fun onItemClick(row: LiveOrderRow)
    }

    /**
     * Before any mode is emitted the value is null, which counts as expandable.
     */
    override fun isExpandable(): Boolean = viewModel.titleMode.value != TitleMode.NONE

    private fun runReadyListener() {
        // Posting to rootView delays the listener until after the current layout. It does nothing
        // without both a listener and a view.
        readyListener?.let { rootView?.post(it) }
    }

    /**
     * Position modes get a label with a trailing ": ". ORDERS takes the subclass text, and NONE
     * clears the title.
     */
    fun setTitleText(item: TitleMode, titleView: TextView?) {

        when (item) {
            TitleMode.POSITION, TitleMode.OPPOSITE_POSITION -> titleView?.text = StringResources.getString(R.string.POSITION) + ": "
            TitleMode.PARTITIONED_POSITION -> titleView?.text = StringResources.getString(R.string.ALL_POSITIONS) + ": "
            TitleMode.RELATED_POSITIONS -> titleView?.text = StringResources.getString(R.string.RELATED_POSITIONS) + ": "
            TitleMode.ORDERS -> titleView?.text = getOrdersTitle()
            TitleMode.NONE -> titleView?.text = ""
        }


    }

    companion object {
        /**
         * Returns an empty string when dailyPnlText is empty. Otherwise it returns the formatted
         * amount followed by a space and an optional "today" description, with colour, background
         * and italic spans.
         */
        fun formatPnl(value: ContractSnapshot, context: Context, shouldRenderDifferentColors: Boolean): CharSequence {
            val symbolKey = value.record.dailyPnlText
            val pnl = value.positionCount
            return if (StringUtils.isNotEmpty(symbolKey)) {
                val pnlSpannable = OrderUiUtils.formatCurrencyText(value.description, symbolKey)
                // For the impact app with a synthetic classic account the description is blank, so
                // the text ends with a single trailing space.
                val pnlDescription = if (AppType.impact() && ExchangeUtils.isSyntheticClassic(value.accountId)) {
                    ""
                } else {
                    StringResources.getString(R.string.TODAY_LOWERCASE)
                }
                val text = "$pnlSpannable $pnlDescription"
                val spannable = SpannableString(text)
                // A base colour covers the whole text before the part-specific spans below are
                // added.
                spannable.setSpan(ForegroundColorSpan(PnLFormatter.pnlColor(pnl, symbolKey, context, shouldRenderDifferentColors)), 0, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                // With different colours, the amount (0 to pnlSpannable.length) gets the true-mode
                // colour and a PnL background. The description after it gets the false-mode
                // colour.
                if (shouldRenderDifferentColors) {
                    spannable.setSpan(ForegroundColorSpan(PnLFormatter.pnlColor(pnl, symbolKey, context, true)), 0, pnlSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ForegroundColorSpan(PnLFormatter.pnlColor(pnl, symbolKey, context, false)), pnlSpannable.length, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(BackgroundColorSpan(
                        BaseUIUtil.getPnlBackgroundColor(symbolKey, StringResources.getColor(R.color.transparent_black), true, context)), 0, pnlSpannable.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    spannable.setSpan(ForegroundColorSpan(PnLFormatter.pnlColor(pnl, symbolKey, context, false)), 0, spannable.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Only the amount part is styled, in italics when the snapshot is active.
                spannable.setSpan(StyleSpan(if (value.isActive) Typeface.ITALIC else Typeface.NORMAL), 0, pnlSpannable.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                spannable
            } else {
                ""
            }
        }
    }
}
