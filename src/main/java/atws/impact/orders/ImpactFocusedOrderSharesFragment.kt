/*
 * Drives the quantity step of a focused order-entry flow: it binds the label, amount, estimate and
 * position views and redraws them when the order controller's data changes. Changes arrive through
 * LiveData observers (quantity-versus-amount mode, cash-quantity mode, template rules), record
 * updates and rule changes, and each one calls some of refreshEstimates, updateQuantityText and
 * updateSharesLabel. These read the controller's rules, active control and entry data holder.
 * Views stay null until onViewReady, and every view write uses ?. so nothing happens before then.
 */
package atws.impact.orders

import account.Account
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.BaseOrderEntryDataHolder
import atws.shared.activity.orders.CryptoDisplayRule
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderPriceCalculator
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.oe2.Oe2EditorType
import app.contracts.SecurityType
import control.Record
import app.impact.ImpactOrderSubscription
import app.impact.OrderFactory
import app.impact.SharesTextView
import orders.OrderRulesResponse
import orders.PositionDataHolder
import resources.StringResources
import app.logging.StringUtils
import utils.CommonUtils2
import utils.NumberUtils
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class ImpactFocusedOrderSharesFragment : ImpactFocusedOrderEditFragment() {
    var sharesLabelView: TextView? = null
    var sharesInfoPanel: SharesTextView? = null
    var usdAmountView: TextView? = null
    var totalEstimateView: TextView? = null
    var qtyModeContainer: View? = null
    var apiPositionView: View? = null
    var accountErrorView: TextView? = null

    /**
     * Same view as the base class's currencyCodeView: updateQuantityLabel hides it and
     * updateSharesLabel shows it in amount mode.
     */
    val sharesSummaryView: TextView?
        get() = currencyCodeView

    /**
     * True when accountNumber is anything other than the unspecified account, i.e. an account is
     * set; showNextStep, canContinue and updateApiPosition read it this way.
     */
    val isAccountInvalid: Boolean
        get() = !Account.isUnspecified(accountNumber)

    val isShareEmpty: Boolean
        get() = shareText.isNullOrEmpty()

    /**
     * True only when the holder's last modified control is AMOUNT; a null controller, holder or
     * value gives false.
     */
    val isAmountMode: Boolean
        get() = orderController?.orderEntryDataHolder?.lastModifiedQuantityLive?.value == BaseOrderEntryDataHolder.ControlType.AMOUNT

    /**
     * A crypto record qualifies when the crypto display rule does not hide the amount state; any
     * record qualifies when the quantity control allows quantity. onViewCleanup uses the result to
     * pick between the mode toggle and the total estimate.
     */
    fun isSharesModeAvailable(): Boolean {
        val isCryptoRecord = isCryptoRecord
        val isCryptoAmountModeAvailable =
            isCryptoRecord && !CryptoDisplayRule.isHidden(orderController?.paramsCallbacks?.cryptoDisplayRule?.amountState)
        val isMainControllerQuantityAllowed = orderController?.quantityControl?.isQuantityAllowed == true

        return isCryptoAmountModeAvailable || (isMainControllerQuantityAllowed)
    }


    /**
     * True when the formatted active-control text is null or empty and an account is set.
     */
    override fun canContinue() = isShareEmpty && isAccountInvalid

    override fun getLayoutId() = R.layout.impact_focused_oe_shares

    override fun onOrderParamsChanged() {
        super.onOrderParamsChanged()
        // Params can change whether shares mode is available, so visibility is reapplied before
        // the estimates are recomputed.
        onViewCleanup()
        refreshEstimates()
    }

    /**
     * For crypto the label follows amount mode (AMOUNT or QUANTITY); otherwise it reads SHARES
     * when shares mode is available, else QUANTITY. The summary view is hidden because this path
     * has no unit to show.
     */
    fun updateQuantityLabel() {
        val amountText = if (isCryptoRecord) {
            StringResources.getString(if (isAmountMode) R.string.AMOUNT else R.string.QUANTITY)
        } else {
            StringResources.getString(
                if (isSharesModeAvailable()) R.string.SHARES else R.string.QUANTITY
            )
        }

        sharesSummaryView?.visibility = View.GONE
        sharesLabelView?.text = amountText
    }

    fun updateQuantityText() {
        val controller = orderController
        if (controller != null) {
            val rules = controller.orderRules
            if (isCryptoRecord && rules != null) {
                // The price comes from the record, an order built for it and the rules, and feeds
                // OrderUtils.getRoundedQuantity together with the current mode.
                val price = OrderPriceCalculator.getPriceForOrder(record, controller.createOrderFor(record), rules)
                val inputValue = controller.activeControl
                // A null raw value becomes 0.0 through valueOrDefault, so an empty input still
                // shows a rounded zero.
                val quantityValue = (inputValue.getRawValue() as OrderParamValueHolder?)?.getValue() as Double?
                val isAmountMode = isAmountMode

                var displayedQuantity = inputValue.formatQty(
                    OrderUtils.getRoundedQuantity(rules, price, isAmountMode, CommonUtils2.valueOrDefault(quantityValue, 0.0)), false
                )
                // The unit name is appended only in quantity mode, e.g. 1.2 with unit "ETH"
                // displays "1.2 ETH".
                if (!isAmountMode) {
                    rules.getUnitName()?.let { displayedQuantity += " $it" }
                }
                usdAmountView?.text = displayedQuantity
            }
        }
        // Runs for every record type, including when the crypto branch was skipped.
        updateSharesLabel()

    }

    /**
     * Writes a formatted quantity into usdAmountView; refreshSharesState calls it only for stocks
     * or euro-unit rules. The record and security type are read before the null-rules check, and
     * it returns without writing when there are no rules.
     */
    fun updateSharesSummary(controller: ImpactFocusedOrderController) {
        val currentRecord = controller.intentData.record()
        val rulesData = controller.orderRules
        val secTypeObj: SecurityType = controller.intentData.contractInfo().secTypeObj()
        if (rulesData == null) return


        // ------------------------------------------------------
        // MAIN AMOUNT CALCULATION
        // ------------------------------------------------------
        val canPlace = OrderUtils.canPlaceOrder(
            rulesData,
            controller.selectedAccount,
            controller.selectedOrderType,
            secTypeObj
        )
        val isCashQuantity = controller.orderEntryDataHolder.isCashQuantityMode()

        // Uses the record, or the contract info when there is none, along with the cash-quantity
        // flag, whether placing is allowed and the controller's quantity.
        val quantityLabel = OrderFactory.formatQuantity(
            controller.selectedOrderType,
            secTypeObj,
            currentRecord ?: controller.intentData.contractInfo(),
            rulesData,
            isCashQuantity,
            canPlace,
            controller.quantity,
            controller.createOrderFor(currentRecord),
            true,
            "0"
        )

        // ------------------------------------------------------
        // DISPLAY TEXT
        // ------------------------------------------------------
        val displayedAmount =
            if (!quantityLabel.isNullOrEmpty()) {
                // Cash quantity wraps the label in POS_IN_SHARES; otherwise the unit name follows
                // after a space, leaving a trailing space when it is null. An empty label displays
                // "0".
                if (isCashQuantity)
                    StringResources.formatString(
                        R.string.POS_IN_SHARES,
                        quantityLabel
                    )
                else
                    "$quantityLabel ${rulesData.getUnitName() ?: ""}"
            } else "0"

        usdAmountView?.text = displayedAmount
    }


    /**
     * Observers are bound to viewLifecycleOwner, so they stop delivering updates when the view is
     * destroyed.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        sharesLabelView = view.findViewById(R.id.tvSharesLabel)
        sharesInfoPanel = SharesTextView(view, R.id.tvSharesInfo, false)
        usdAmountView = view.findViewById(R.id.tvUsdAmount)
        totalEstimateView = view.findViewById(R.id.oe_total_estimate)

        // Captured once here; the click listener and the observers below all use this reference.
        val entryDataHolder = orderController?.orderEntryDataHolder

        qtyModeContainer = view.findViewById(R.id.qty_mode_change_container)
        // Crypto toggles between quantity and amount input, other records toggle cash quantity mode
        qtyModeContainer?.setOnClickListener {
            if (isCryptoRecord) {
                val lastModified = entryDataHolder?.lastModifiedQuantityLive?.value
                if (entryDataHolder != null) {
                    val qty = BaseOrderEntryDataHolder.ControlType.QUANTITY
                    // Flips between QUANTITY and AMOUNT; any other or null last value switches to
                    // QUANTITY.
                    entryDataHolder.setLastModifiedQuantityControl(if (lastModified == qty) BaseOrderEntryDataHolder.ControlType.AMOUNT else qty)
                }
            } else {
                entryDataHolder?.let { holder -> holder.setCashQuantityMode(!holder.isCashQuantityMode()) }
            }
        }

        entryDataHolder?.lastModifiedQuantityLive?.observe(viewLifecycleOwner) {
            updateQuantityText()
            updateSharesLabel()
        }
        // A cash-quantity change recomputes the shares state and label, may show the currency
        // dialog, and reapplies visibility.
        entryDataHolder?.cashQuantityModeLive?.observe(viewLifecycleOwner) {
            refreshSharesState()
            updateSharesLabel()
            showCurrencyWarning()
            onViewCleanup()
        }
        val templateSubscription = subscription
        templateSubscription?.orderTemplate2?.rulesData?.observe(viewLifecycleOwner) {
            updateSharesLabel()
        }

        apiPositionView = view.findViewById<View>(R.id.positionPanel)?.apply {
            // Tapping the position panel fills the quantity from the current position.
            setOnClickListener { orderController?.fillQuantityFromPosition() }
        }

        accountErrorView = view.findViewById(R.id.accountValidationError)
    }

    override fun applyRules(rulesData: OrderRulesResponse?, scopeKey: Char) {
        super.applyRules(rulesData, scopeKey)
        refreshEstimates()
    }

    override fun getEditorType() = Oe2EditorType.QUANTITY

    override fun showNextStep() {
        val errors = mutableListOf<CharSequence>()
        val share = shareText
        val isEmpty = share.isNullOrEmpty()

        // Adds the active-control text to the shown messages only when it is non-empty; the same
        // flag colours the quantity value and currency.
        share?.takeIf { !isEmpty }?.let(errors::add)

        orderController?.quantityControl?.getBinding()?.setValueColor(!isEmpty)
        updateCurrencyColor(!isEmpty)

        validationErrorView?.let { view ->
            view.visibility = if (errors.isNotEmpty()) View.VISIBLE else View.GONE
            if (errors.isNotEmpty()) {
                // Messages are joined with the platform line separator.
                view.text = errors.joinToString(separator = System.lineSeparator())
            }
        }

        val accountInvalid = isAccountInvalid
        // With an account set the display mode is Normal; otherwise AccountError, and
        // accountErrorView shows YOU_MUST_SPECIFY_ACCOUNT with the account value coloured.
        accountDataLogic.displayMode = if (accountInvalid) AccountRelatedDataUpdateLogic.DisplayMode.Normal
        else AccountRelatedDataUpdateLogic.DisplayMode.AccountError

        updateApiPosition()

        accountErrorView?.visibility = if (!accountInvalid) View.VISIBLE else View.GONE
        if (!accountInvalid) {
            accountErrorView?.text = StringResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT)
            orderController?.accountControl?.getBinding()?.setValueColor(true)
        }

        // The keypad is made visible whenever canContinue is false; it is never hidden here.
        if (!canContinue()) keypadContainer?.visibility = View.VISIBLE
    }

    override fun isPriceValid(): Boolean = true

    fun updateSharesLabel() {
        // With no rules or no unit name the label falls back to updateQuantityLabel, and the run
        // block returns its Unit.
        val units = orderController?.orderRules?.getUnitName() ?: return run { updateQuantityLabel() }

        // && binds tighter than ||: the condition is (controller amount mode and not crypto) or
        // this fragment's amount mode.
        if (orderController?.isAmountMode == true && !isCryptoRecord || isAmountMode) {
            sharesSummaryView?.visibility = View.VISIBLE
            sharesSummaryView?.let { summaryView ->
                val rules = (subscription as ImpactOrderSubscription).getOrderRulesResponse()
                summaryView.text =
                    OrderUtils.getCurrencySymbolIfUsd(units, rules != null && rules.hasMultiple())
            }
            sharesLabelView?.text = units
        } else {
            updateQuantityLabel()
        }
    }

    // Shown only for a valid account with a non-zero position
    fun updateApiPosition(positionHolder: PositionDataHolder? = null) {
        // An explicitly passed holder's account wins; otherwise the subscription rules' account is
        // used.
        val allocationAccount = positionHolder?.account
            ?: subscription?.getOrderRules()?.account
        // The value must be non-empty and parse to a non-zero number, so "0" keeps the panel
        // hidden.
        val hasAllocations = StringUtils.isNotEmpty(allocationAccount) && NumberUtils.parseDouble(allocationAccount) != 0.0

        apiPositionView?.visibility =
            if (isAccountInvalid && hasAllocations)
                View.VISIBLE else View.GONE
    }

    fun refreshEstimates() {
        // Shares state is refreshed before the quantity text is redrawn.
        refreshSharesState()
        updateQuantityText()
    }

    fun refreshSharesState() {
        val controller = orderController ?: return

        // When canContinue holds, the error view is hidden and the quantity and currency colours
        // are reset.
        if (canContinue()) {
            validationErrorView?.visibility = View.GONE
            controller.quantityControl.getBinding()?.setValueColor(false)
            updateCurrencyColor(false)
        }

        if (SecurityType.isStock(getSecType()) || isEuTaxCurrency) {
            updateSharesSummary(controller)
        }
        // The preview panel is updated for every security type, unlike the summary above.
        updatePreviewPanel(controller)
    }

    val shareText: String?
        get() = orderController?.activeControl?.buildFormattedValue()

    // The order rules' trading currency is the euro (decided here from the rules' unit name).
    val isEuTaxCurrency: Boolean
        get() = "EUR" == orderController?.orderRules?.getUnitName()

    override fun handleRecordUpdate(record: Record) {
        // The base class handles the record first, then text, state and the info panel are rebuilt
        // from the new record.
        super.handleRecordUpdate(record)
        updateQuantityText()
        refreshSharesState()
        sharesInfoPanel?.bindShares(record)
    }

    override fun getSubscriptionName(): String = "ImpactFocusedOrderEdit-Shares"

    override fun onExtraSetup() {
        refreshEstimates()
        showNextStep()
    }

    override fun onViewCleanup() {
        val sharesModeAvailable = isSharesModeAvailable()
        // Exactly one of the mode toggle and the total estimate is visible.
        qtyModeContainer?.visibility = if (sharesModeAvailable) View.VISIBLE else View.GONE
        totalEstimateView?.visibility = if (!sharesModeAvailable) View.VISIBLE else View.GONE
    }

    override fun setPreset(positionHolder: PositionDataHolder) {
        super.setPreset(positionHolder)
        updateApiPosition(positionHolder)
    }

    fun showCurrencyWarning() {
        val rulesData = orderController?.orderRules ?: return

        // Returns early if a dialog under this tag is already present, which keeps it from
        // stacking.
        if (childFragmentManager.findFragmentByTag(CASH_QTY_ORDER_WITH_PRICEMAG_WARNING_TAG) != null) return

        val multiple = rulesData.getDisplayMultiple()?.toString() ?: return
        // Also returns when there is no display multiple or the controller is not in amount mode.
        if (orderController?.isAmountMode == false) return

        // The dialog is shown only when tryMarkShown returns true for this contract and rules.
        val shown = OrderPriceCalculator.tryMarkShown(intentData.contractInfo().contract(), rulesData)
        if (!shown) return

        TwsDialogFragment.tryShow(
            childFragmentManager,
            TwsDialogFragmentParams.createCurrencyDialog(rulesData.getUnitName(), multiple),
            CASH_QTY_ORDER_WITH_PRICEMAG_WARNING_TAG
        )
    }

    companion object {
        const val CASH_QTY_ORDER_WITH_PRICEMAG_WARNING_TAG = "CASH_QTY_ORDER_WITH_PRICEMAG_WARNING_TAG"
    }
}
