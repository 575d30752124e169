/*
 * Builds the order-preview screen and keeps it in step with the order subscription's preview
 * state. onViewReady binds the views, inflates the optional cross-currency disclosure, observes
 * the subscription's order data, requests a preview if none exists yet, then triggers a first
 * refresh. Every refresh runs updatePreviewUi on the UI thread. It fills balances, order detail,
 * clarifications, the non-taxable row and errors, then shows the loading, preview or error screen
 * according to quoteData. The logo listener is added in onViewReady and removed in clearRootView,
 * and the submit and back buttons hand control to the base fragment and host activity.
 */
package atws.impact.orders

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import app.impact.ExchangeFormatter
import app.impact.ImpactOrderSubscription
import app.logging.StringUtils
import orderinfo.OrderDescriptor
import resources.StringResources

import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderEditorListener
import atws.shared.activity.orders.OrderEditorProvider
import atws.shared.activity.orders.OrderEntryFileDownloadLogic
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoManager
import atws.shared.orders.preview.OrderPreviewDetailView
import atws.shared.orders.preview.OrderPreviewUtil
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import atws.shared.util.OrderDisplayUtil

import control.AccountKey
import control.Record
import control.TradeAction

import order.state.OrderPreviewSession
import order.state.OrderPreviewState

import ixrivik.BaseRemoteFileDownloader

import utils.CommonUtils2

import atws.app.R

class ImpactFocusedOrderPreviewFragment : ImpactFocusedOrderEditFragment(), OrderEditorProvider {

    /**
     * Root view assigned in createContentView; onViewReady and updateDisclosurePadding search it
     * for the optional disclosure views.
     */
    lateinit var content: View
    /**
     * Stays null unless onViewReady inflated the disclosure stub, so the auto-scroll in
     * updatePreviewUi is skipped when it is absent.
     */
    var crossCurrencyDisclosureText: LinkTextView? = null
    /**
     * Set only together with the disclosure text; it is the container scrolled to reveal that
     * text.
     */
    var scrollView2: NestedScrollView? = null

    lateinit var contractClarificationText: TextView
    lateinit var costImpactNonTaxableRow: View
    /**
     * Created in onViewReady; it toggles the row's download button and is told when loading
     * changes.
     */
    var costImpactNonTaxableRowHolder: OrderEntryFileDownloadLogic? = null
    lateinit var nonTaxableContainer: View

    lateinit var loadingScreen: View
    lateinit var submitOrderButton: Button
    lateinit var goBackButton: Button

    lateinit var orderBalancesSection: View
    lateinit var currentEquityWithLoan: TextView
    lateinit var currentInitialMargin: TextView
    lateinit var currentMaintenance: TextView
    lateinit var postTradeEquityWithLoan: TextView
    lateinit var postTradeInitialMargin: TextView
    lateinit var postTradeMaintenance: TextView

    lateinit var orderDetail: OrderPreviewDetailView
    lateinit var orderClarification: TextView
    lateinit var orderPreviewScreen: View
    lateinit var previewErrorScreen: View
    lateinit var previewErrorMessage: TextView

    /**
     * Wraps the error screen and is returned by getEditor, so it must be set in onViewReady before
     * getEditor is used.
     */
    lateinit var inlineCqeMessageUiHolder: ExchangeFormatter

    /**
     * Disclosure is allowed only once a usable preview exists, using the same test as
     * isPreviewLoaded.
     */
    override fun allowsDisclosure() = isPreviewLoaded

    override fun getSubscriptionName() = "ImpactFocusedOrderEdit-Preview"

    /**
     * Both dialogs come straight from the subscription and are null when there is no subscription.
     */
    fun getConfirmDialog(): Dialog? = subscription?.priceDialog


    fun getAlternateDialog(): Dialog? = subscription?.errorDialog

    override fun canContinue(): Boolean = true

    override fun showNextStep() {
        // Do nothing
    }

    fun hideBalancesSection() {
        orderBalancesSection.visibility = View.GONE
    }

    override fun openComplexViewFromUi() = openComplexView()

    override fun getTitleContext() = TitleViewModel.TitleContext.FOCUSED_PREVIEW

    /**
     * Instead of touching the keyboard, this reloads the record for the contract's conidExch key
     * and pushes it into the order detail as a fresh snapshot.
     */
    override fun dismissKeyboard() {
        val record = AccountKey.getInstance().getRecordByKey(intentData.contract().conidExch())
        orderDetail.updateSnapshot(record!!)
    }

    override fun getLayoutId() = R.layout.impact_focused_oe_preview

    /**
     * Inflates the same layout that getLayoutId reports and keeps the result in content.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.impact_focused_oe_preview, container, false).also { content = it }

    /**
     * True only when quoteData exists and needsOrderSelection() is true, which is the same
     * condition updateScreenVisibility uses to choose the preview over the error screen.
     */
    val isPreviewLoaded: Boolean
        get() {
            val previewState = subscription?.quoteData
            return previewState != null && previewState.needsOrderSelection()
        }

    override fun clearRootView() {
        super.clearRootView()
        // Unregisters the listener added in onViewReady so the logo manager stops calling into a
        // cleared view.
        CompanyLogoManager.getInstance().removeListener(logoUpdateListener)
    }

    override fun getEditor(): OrderEditorListener {
        return inlineCqeMessageUiHolder
    }

    /**
     * Called by the order detail's snapshot-refresh callback. It reloads the snapshot only when
     * the intent allows refreshes and the subscription has pending changes, and otherwise does
     * nothing.
     */
    private fun onSnapshotRefresh(view: OrderPreviewDetailView) {
        if (intentData.isSnapshotRefreshAllowed()) {
            subscription?.let {
                if (it.hasPendingChanges()) {
                    val record = AccountKey.getInstance().getRecordByKey(intentData.contract().conidExch())
                    view.updateSnapshot(record!!)
                }
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The sub-panel title reads as a close-order preview when the intent closes a position.
        content.findViewById<TextView>(R.id.action_sub_panel)?.setText(if (intentData.isClosePosition()) {
            R.string.CLOSE_ORDER_PREVIEW
        } else {
            R.string.ORDER_PREVIEW
        })

        val editPanelEnabled = subscription?.orderPanelState?.enabled
        // The disclosure stub is inflated only when the order panel state is enabled; otherwise
        // the disclosure views stay null.
        if (editPanelEnabled == true) {
            content.findViewById<ViewStub>(R.id.preview_cross_currency_disclosure_stub).let { stub ->
                with(stub) {
                    layoutResource = R.layout.impact_order_entry_preview_cross_curency_panel
                    inflate()
                }
                crossCurrencyDisclosureText = content.findViewById(R.id.cross_currency_disclosure_text)
                when (crossCurrencyDisclosureText) {
                    null -> {}
                    else -> {
                        crossCurrencyDisclosureText!!.let { text ->
                            if (OrderDisplayUtil.isTradingAllowed()) {
                                val spanned = BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.IMPACT_ORDER_PREVIEW_DISCLOSURE_WITH_LINK))
                                text.setText(spanned, TextView.BufferType.SPANNABLE)
                                text.setPreClickAction({ showCurrencyDisclosure() }, true)
                            } else {
                                text.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.IMPACT_ORDER_PREVIEW_DISCLOSURE_WITHOUT_LINK)))
                            }
                        }
                        scrollView2 = content.findViewById(R.id.oe_preview_scrollview)
                    }
                }

            }
        }
        // These views are lateinit and are read by updatePreviewUi, so they must be bound before
        // refreshPreviewOnUiThread at the end of this method.
        loadingScreen = view.findViewById(R.id.loading_screen)

        contractClarificationText = view.findViewById(R.id.order_preview_contract_clarification_text)
        costImpactNonTaxableRow = view.findViewById(R.id.cost_impact_non_taxable_row)
        costImpactNonTaxableRowHolder = OrderEntryFileDownloadLogic(costImpactNonTaxableRow, this)
        nonTaxableContainer = costImpactNonTaxableRow.findViewById(R.id.non_taxable_container)

        submitOrderButton = view.findViewById(R.id.submit_order_button)
        submitOrderButton.setOnClickListener { v ->
            onSubmitClicked(v)
        }
        goBackButton = view.findViewById(R.id.go_back_button)
        goBackButton.setOnClickListener { v ->
            onGoBackClicked(v)
        }
        orderBalancesSection = view.findViewById(R.id.order_balances_section)
        currentEquityWithLoan = orderBalancesSection.findViewById(R.id.current_equity_with_loan)
        currentInitialMargin = orderBalancesSection.findViewById(R.id.current_initial_margin)
        currentMaintenance = orderBalancesSection.findViewById(R.id.current_maintenance)
        postTradeEquityWithLoan = orderBalancesSection.findViewById(R.id.post_trade_equity_with_loan)
        postTradeInitialMargin = orderBalancesSection.findViewById(R.id.post_trade_initial_margin)
        postTradeMaintenance = orderBalancesSection.findViewById(R.id.post_trade_maintenance)

        orderPreviewScreen = view.findViewById(R.id.order_preview_screen)
        // The refresh callback passes this detail view itself to onSnapshotRefresh.
        orderDetail = view.findViewById<OrderPreviewDetailView>(R.id.order_detail).apply {
            setSnapshotRefreshCallback {
                onSnapshotRefresh(this)
            }
        }

        orderClarification = view.findViewById(R.id.order_clarification)

        previewErrorScreen = view.findViewById(R.id.preview_error_screen)
        previewErrorMessage = previewErrorScreen.findViewById<TextView>(R.id.preview_error_message).apply {
            // LinkMovementMethod makes links produced by populateErrors clickable.
            movementMethod = LinkMovementMethod.getInstance()
        }
        inlineCqeMessageUiHolder = ExchangeFormatter(previewErrorScreen)

        // The ad and disclaimer start hidden; updatePreviewUi sets them again once preview data is
        // present.
        setAdVisibility(false)
        updateDisclaimerVisibility(false)

        // Each change of the template's order data triggers a full UI refresh, scoped to
        // fragment4's view lifecycle.
        subscription?.orderTemplate2
                ?.orderData?.observe(fragment4.viewLifecycleOwner, { data ->
                    onPreviewDataChanged(data)
                })

        // Without existing quote details, the order is applied to the panel, which presumably
        // requests a preview; otherwise the existing details are reused.
        if (subscription?.quoteDetails == null) {
            subscription?.applyOrderToPanel()
        }

        CompanyLogoManager.getInstance().addListener(logoUpdateListener)

        refreshPreviewOnUiThread()

    }

    /**
     * The new state is ignored; the refresh reads everything fresh from the subscription.
     */
    private fun onPreviewDataChanged(state: OrderPreviewState) {
        refreshPreviewOnUiThread()
    }

    fun refreshPreviewOnUiThread() {
        BaseTwsPlatform.runOnUiThread {
            updatePreviewUi()
        }
    }

    /**
     * Without a subscription it only logs. The populate steps run before updateScreenVisibility,
     * so a screen is shown only after its content has been filled in.
     */
    private fun updatePreviewUi() {
        val orderSubscription = subscription
        orderSubscription?.let {
            it.hasPreview()
            // Recorded before the visibility update so the scroll below fires only on the
            // transition of the preview screen to VISIBLE.
            val previousVisibility = orderPreviewScreen.visibility

            populateBalances()
            populatePreviewDetail()
            populateContractClarification()
            updateNonTaxableRow()
            populateErrors()

            updateScreenVisibility()
            setAdVisibility(isPreviewLoaded)
            updateDisclaimerVisibility(orderSubscription.record?.hasDisclaimer() ?: false)
            updateDisclosurePadding()
            showProgress()

            // Once the preview screen appears, scroll to the cross-currency disclosure
            crossCurrencyDisclosureText?.let { pos ->
                if (previousVisibility != orderPreviewScreen.visibility &&
                        orderPreviewScreen.visibility == View.VISIBLE) {
                    // The scroll is posted 200 ms later, after the visibility changes made above.
                    // The offset is read then and taken relative to the scroll view.
                    BaseTwsPlatform.postDelayed({
                        scrollView2?.let { sv ->
                            val position = IntArray(2)
                            val scrollPosition = IntArray(2)
                            pos.getLocationInWindow(position)
                            sv.getLocationInWindow(scrollPosition)
                            // Example: text at window y 900, scroll view top at window y 150 and
                            // scrollY 0 gives scrollTo(x, 750), which brings the text to the
                            // scroll view's top edge.
                            sv.scrollTo(sv.scrollX, sv.scrollY + position[1] - scrollPosition[1])
                        }
                    }, 200)
                }
            }
        } ?: run { CommonUtils2.logDebug("onOrderPreview:skipp since subscription is missing or destroyed") }
    }

    /**
     * Needs preview details with non-empty equity, margin and maintenance lists. Entry 0 of each
     * fills the current values and entry 2 fills the post-trade values; otherwise the section is
     * hidden.
     */
    fun populateBalances() {
        val previewResponse = subscription?.quoteDetails
        if (previewResponse != null) {
            val equityList = previewResponse.getEquityList()
            val marginList = previewResponse.getMargin()
            val maintenanceList = previewResponse.getMaintenance()
            if (CommonUtils2.isCollectionNotEmpty(equityList) && CommonUtils2.isCollectionNotEmpty(marginList) && CommonUtils2.isCollectionNotEmpty(maintenanceList)) {
                orderBalancesSection.visibility = View.VISIBLE
                currentEquityWithLoan.text = equityList[0]
                currentInitialMargin.text = marginList[0]
                currentMaintenance.text = maintenanceList[0]

                postTradeEquityWithLoan.text = equityList[2]
                postTradeInitialMargin.text = marginList[2]
                postTradeMaintenance.text = maintenanceList[2]
            } else {
                CommonUtils2.logError("Order preview arrived without Balances data.")
                hideBalancesSection()
            }
        } else {
            hideBalancesSection()
        }
    }

    /**
     * The crypto note is HTML. The text view is shown and filled only when the note is non-empty,
     * and hidden when it is null or empty.
     */
    fun populateContractClarification() {
        val orderSubscription = subscription
        val clarificationLabel = orderSubscription?.quoteDetails?.getCryptoNote()
        BaseUIUtil.setVisibleOrGone(contractClarificationText, StringUtils.isNotEmpty(clarificationLabel))
        if (StringUtils.isNotEmpty(clarificationLabel)) {
            contractClarificationText.setText(BaseUIUtil.htmlToSpanned(clarificationLabel), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Example: not tax-free but the rules report isCostReport, so the row is shown with its
     * container hidden. The row is hidden only when both are false.
     */
    fun updateNonTaxableRow() {
        val orderRulesResponse = subscription?.orderRulesResponse
        val showWebButton = orderRulesResponse?.getRuleData()?.isCostReport ?: false
        costImpactNonTaxableRowHolder?.updateButtonVisibility(orderRulesResponse)
        val nonTaxable = subscription?.quoteDetails?.isFundSwapTaxFree() ?: false
        if (nonTaxable) {
            // The click listener is set only for tax-free orders; when that is false the container
            // is hidden, so a listener left from earlier cannot be reached.
            nonTaxableContainer.setOnClickListener {
                onNonTaxableClicked()
            }
        }
        BaseUIUtil.setVisibleOrGone(nonTaxableContainer, nonTaxable)
        BaseUIUtil.setVisibleOrGone(costImpactNonTaxableRow, nonTaxable or showWebButton)
    }

    /**
     * Shows a tooltip anchored to the container, naming the contract by its display name.
     */
    fun onNonTaxableClicked() {
        BaseUIUtil.showTooltip(
            nonTaxableContainer,
            StringResources.getFormattedString(R.string.NON_TAXABLE_TOOLTIP_TEXT, intentData.contract().contractDetails().displayName()))
    }

    /**
     * takeIf always yields true here and serves only to run the block when quote details exist.
     * The disclosure gets a big top gap when the preview has no message, and zero top padding when
     * it has one.
     */
    fun updateDisclosurePadding() {
        val orderSubscription = subscription
        orderSubscription?.quoteDetails?.takeIf { finalData ->
            val hasMessage = OrderPreviewSession.ImpactPreviewResponse.hasMessage(finalData)
            content.findViewById<View>(R.id.cross_currency_disclosure_container)
                .let { disclosureLayout ->
                    disclosureLayout?.setPadding(
                        disclosureLayout.paddingLeft,
                        if (!hasMessage) {
                            StringResources.getDimensionPixelSize(R.dimen.component_big_gap)
                        } else {
                            0
                        }, disclosureLayout.paddingRight, disclosureLayout.paddingBottom)
                }
            true
        }
    }

    /**
     * Comments come first, then any errors are appended. Example: comments ["A"] and errors ["B"]
     * give "A\nB". An empty result falls back to the unknown-error string, and HTML links become
     * clickable spans.
     */
    fun populateErrors() {
        val orderSubscription = subscription
        orderSubscription?.quoteDetails?.takeIf { finalData ->
            val errorMessage = finalData.getComments()
            if (CommonUtils2.isCollectionNotEmpty(finalData.errors()))
                errorMessage.addAll(finalData.errors())
            previewErrorMessage.text =
                (if (CommonUtils2.isCollectionNotEmpty(errorMessage))
                    errorMessage!!.joinToString("\n")
                else
                    StringResources.getString(R.string.UNKNOWN_ERROR)).let {
                    BaseUIUtil.htmlToLinkedSpannable(it)
                }
            true
        }
    }

    /**
     * The submit label follows the intent's side. The descriptor requires the template's
     * parcelable order data to be present.
     */
    fun populatePreviewDetail() {
        val tradeAction = TradeAction.get(intentData.side())
        submitOrderButton.setText(
            if (tradeAction.isBuy)
                R.string.SUBMIT_BUY_ORDER
            else
                R.string.SUBMIT_SELL_ORDER)
        val record = subscription?.record
        val orderRulesResponse = subscription?.orderRulesResponse
        val innerOrderData = subscription?.orderTemplate2?.getParcelableData()?.value

        val descriptor = OrderDescriptor.create(
            intentData.contract().secTypeObj(),
            OrderPreviewUtil.describeRecord(intentData.contract()), orderRulesResponse?.getUnitName() ?: "",
            tradeAction,
            innerOrderData!!
        )

        with(orderDetail) {
            setRecord(record)
            updateSnapshot(intentData.getContractRecord())
            updatePreview(record, innerOrderData, subscription?.quoteDetails, orderRulesResponse, descriptor)
            setPreviewMode(true)
            val orderSubscription = subscription
            // The crypto clarification is shown as HTML when the preview's order data supplies one
            // and hidden otherwise.
            orderSubscription?.quoteDetails?.
                    getOrderData()?.getCryptoClarification()?.let {
                        orderClarification.visibility = View.VISIBLE
                        orderClarification.text = Html.fromHtml(it)
                } ?: run {
                    orderClarification.visibility = View.GONE
                }
        }
    }

    /**
     * Three states. With no quoteData, only the loading screen shows. When needsOrderSelection()
     * is true, the preview screen and submit button show. Otherwise the error screen and back
     * button show.
     */
    fun updateScreenVisibility() {
        subscription?.quoteData?.run {
            loadingScreen.visibility = View.GONE

            if (needsOrderSelection()) {
                previewErrorScreen.visibility = View.GONE
                orderPreviewScreen.visibility = View.VISIBLE
                submitOrderButton.visibility = View.VISIBLE
                goBackButton.visibility = View.GONE

            } else {
                previewErrorScreen.visibility = View.VISIBLE
                orderPreviewScreen.visibility = View.GONE
                submitOrderButton.visibility = View.GONE
                goBackButton.visibility = View.VISIBLE
            }

        } ?: run {
            loadingScreen.visibility = View.VISIBLE
            previewErrorScreen.visibility = View.GONE
            orderPreviewScreen.visibility = View.GONE
            submitOrderButton.visibility = View.GONE
            goBackButton.visibility = View.GONE
        }
    }

    private fun onSubmitClicked(view: View) {
        onSubmit()
    }

    private fun onGoBackClicked(view: View) {
        // Back is delegated to the host activity, if one is attached.
        hostActivity?.onBackPressed()
    }

    private fun showCurrencyDisclosure() {
        LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", R.string.DISCLOSURE)
    }

    override fun shouldShowQuoteInfo(): Boolean = false

    /**
     * The base progress indicator is shown only when the preview is loaded; during loading or
     * errors this does nothing.
     */
    override fun showProgress() {
        val previewState = subscription?.quoteData
        if (previewState != null && previewState.needsOrderSelection()) {
            super.showProgress()
        }
    }

    override fun setLoading(setLoading: Boolean) {
        super.setLoading(setLoading)
        // The loading flag is forwarded to the non-taxable row's download logic after the base
        // class handles it.
        costImpactNonTaxableRowHolder?.onDownloadComplete(setLoading)
    }

    /**
     * Only ids 13 and 16 map to the subscription's price and error dialogs; any other id returns
     * null.
     */
    override fun createDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? =
            when (dialogId) {
                13 -> getConfirmDialog()
                16 -> getAlternateDialog()
                else -> null
            }

    override fun shouldShowDisclaimer(): Boolean = false

    /**
     * Whatever logo download finishes, the website and file are ignored and the subscription's
     * current record is set on the order detail again.
     */
    val logoUpdateListener = BaseRemoteFileDownloader.DownloadListener2 { website, file ->
        val orderSubscription = subscription
        orderDetail.setRecord(orderSubscription?.record)
    }

    /**
     * The base update runs first, then the incoming record replaces the order detail's snapshot.
     */
    override fun handleRecordUpdate(record: Record) {
        super.handleRecordUpdate(record)
        orderDetail.updateSnapshot(record)
    }

    override fun isPriceValid() = true
}
