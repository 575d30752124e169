/*
 * Drives a swap form that pairs a primary contract, which holds the position being swapped, with a
 * secondary target contract. Each side is a SwapContractController created on demand. On start it
 * resolves a default account and then loads the primary contract named by the fragment's
 * conid-exchange argument. Loading either side passes the other side's conid to the new
 * controller, and load errors are shown through the bound SwapBottomSheetDialogFragment. The
 * quantity steppers and the typed-quantity parser share one cached quantity, which is seeded from
 * the loaded primary record's independent position.
 */
package atws.shared.orders.swap

import account.Account
import account.AccountFilter
import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.activity.orders.OrderSubscriptionLogic
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.DefaultAccountManager
import atws.shared.ui.component.AllocationSelectorController
import atws.shared.util.BaseUIUtil
import app.logging.StringUtils
import app.contracts.SecurityType
import control.Control
import resources.StringResources
import orders.OrderRulesResponse
import orders.OrderTypeToken
import app.nav.AppFacade
import portfolio.PositionUtils
import app.recent.RecentRecordInserter
import app.resources.StringIds
import app.alrolix.AlroLixData
import utils.ErrorLogger
import utils.OptionalValue
import utils.StringCallback

/**
 * Swap subscription.
 *
 * Manages the lifecycle of swap contracts, including subscription, data loading,
 * and state management.
 */
class SwapSubscription(
    key: BaseSubscription.SubscriptionKey
) : StateBoundSubscription(key) {

    /**
     * Replaced by loadPrimaryContract and cleared by disposePrimaryController; it supplies the
     * position, order rules and formatter used by every quantity method.
     */
    internal var primaryController: SwapContractController? = null
    /**
     * Replaced by loadSecondaryContract; its conid is passed when a new primary starts loading.
     */
    internal var secondaryController: SwapContractController? = null
    /**
     * Cached quantity shown to the user; once non-null, getPosition returns it instead of
     * re-reading the primary record.
     */
    private var adjustedQuantity: Double? = null
    /**
     * Passed to each new controller; a fund type makes hasKnownOrderType true, which changes both
     * sides' validation.
     */
    internal var orderType: SecurityType = SecurityType.UNKNOWN

    /**
     * Handle account change event and update fragment accordingly.
     */
    private val accountListener = object : AccountFilter {
        // Removes itself before notifying, so it fires once for each account switch that
        // handleDefaultAccount starts.
        override fun accountSelected(account: Account?) {
            Control.getInstance().removeAccountListener(this)

            getFragment()?.onAccountChanged(OptionalValue.ofNullable(account))
        }
    }

    /**
     * Handle default account callback and select account for swap operation.
     */
    private val defaultAccountCallback = object : StringCallback {
        // When the default-account request fails, the primary contract still loads with whatever
        // defaultAccount already holds.
        override fun onError2(err: String) {
            logger.info(".defaultAccountCallback.fail Reason: $err")
            getConidExchangeArgument()?.let(::loadPrimaryContract)
        }

        override fun onResult(result: Any) = handleDefaultAccount(result as DefaultAccountManager.DefaultAccount)

        // If the chosen account differs from defaultAccount, the account is switched and the
        // fragment learns of it through accountListener; the primary contract is not loaded here
        // in that case. If it matches, the primary loads at once. An empty selection does neither.
        private fun handleDefaultAccount(result: DefaultAccountManager.DefaultAccount) {
            val currentAccount = findDefaultAccount()
            val advisorAccounts = OrderSubscriptionLogic.getAdvisorAllocations(null)
            val selectedAccount = result.account
            val hasConidExchange = getFragment()?.arguments?.containsKey("atws.activity.conidExchange") == true
            val selected = OrderSubscriptionLogic.selectDefaultAccount(
                advisorAccounts,
                currentAccount,
                selectedAccount,
                hasConidExchange,
                false,
                null
            )

            if (!Account.isEmptyAccount(selected)) {
                if (!StringUtils.isSameAccount(defaultAccount, selected)) {
                    // Registered before the switch so that the resulting selection event is
                    // caught.
                    Control.getInstance().addAccountListener(accountListener)

                    AllocationSelectorController.switchAccount(selected, true, getFragment()?.context)
                } else {
                    getConidExchangeArgument()?.let(::loadPrimaryContract)
                }
            }
        }
    }

    /**
     * Null unless the control's selected account exists and is valid.
     */
    internal var defaultAccount: Account? = findDefaultAccount()

    fun getConidExchangeArgument(): String? =
        getFragment()?.arguments?.getString("atws.activity.conidExchange", null)

    /**
     * Empty string when no position is known yet.
     */
    val formattedPosition: String
        get() = formatQuantity(getPosition())

    /**
     * True only for fund order types. The primary then skips its stock check, and the secondary
     * must be a fund instead of a stock.
     */
    val hasKnownOrderType: Boolean
        get() = SecurityType.isFund(orderType)

    /**
     * Seeds the cache lazily: it stays null until the primary is loaded and has an independent
     * position, and an unparsable position becomes 0.0.
     */
    fun getPosition(): Double? {
        if (adjustedQuantity == null) {
            if (isPrimaryLoaded) {
                primaryController?.recordData?.let {
                    it.independentPosition?.let { position ->
                        adjustedQuantity = BaseUIUtil.parseDoubleOrZero(position)
                    }
                }
            }
        }
        return adjustedQuantity
    }

    /**
     * Release all resources held by the primary subscription.
     */
    fun disposePrimaryController() {
        // Unsubscribes before dropping the reference so the old subscription is released.
        primaryController?.unsubscribe()
        primaryController = null
    }

    /**
     * Release all resources held by the secondary subscription.
     */
    fun disposeSecondaryController() {
        secondaryController?.unsubscribe()
        secondaryController = null
    }


    /**
     * Increment the current quantity by the size increment, ensuring it does not exceed available position.
     */
    fun getIncrementedQuantityText(): String {
        // Returns an empty string when rules, position or available position are missing.
        val sizeIncrement = primaryController?.orderRules?.sizeIncrement
        val currentQty = getPosition()
        val maxAvailable = primaryController?.recordData?.independentPositionValue

        if (sizeIncrement != null && currentQty != null && maxAvailable != null) {
            val incremented = currentQty + sizeIncrement
            // Example: position 3.5 with increment 1 gives 4.5, which is truncated to 4.0. With
            // 4.2 available, 4.5 is at least 4.2, so the result is exactly 4.2, fraction kept.
            val finalQty = if (incremented >= maxAvailable) maxAvailable else incremented.toInt().toDouble()
            adjustedQuantity = finalQty
            return formatQuantity(finalQty)
        }

        return ""
    }

    /**
     * Update the primary contract conid and trigger data loading.
     */
    fun loadPrimaryContract(conidEx: String) {
        // Returns early only when the current controller already has this conid and account.
        var controller = primaryController
        // Skips reloading only when the conid and the account both already match.
        if (StringUtils.isSameString(controller?.conid, conidEx) &&
            StringUtils.isAccountMatch(controller?.account, defaultAccount)) return

        // The overrides below refer to this instance through the local variable controller, which
        // is assigned when construction finishes.
        controller = object : SwapContractController(
            conidEx,
            orderType,
            defaultAccount
        ) {


            override fun onLoaded() {
                controller!!.let {
                    val errorMessage = it.errorMessage
                    // Only the current primary reacts, and compareAndSet makes it react at most
                    // once. A stale controller therefore never disposes its replacement, and the
                    // error is not shown twice.
                    if (errorMessage != null && primaryController === it &&
                        it.timeoutFlag.compareAndSet(false, true)
                    ) {
                        disposePrimaryController()
                        getFragment()?.showError(errorMessage)
                    }
                }
                // Refreshes on every load callback, error or not.
                getFragment()?.refreshViewsOnUiThread()
            }

            override fun computeStatusMessage(
                recordData: AlroLixData, orderRules: OrderRulesResponse?,
            ): String? {
                // The base error wins; after that come the stock-type check (skipped for fund
                // order types) and the positive-position check.
                val error = super.computeStatusMessage(recordData, orderRules)

                if (StringUtils.isNotEmpty(error)) {
                    return error
                }

                if (!hasKnownOrderType && !SecurityType.isStock(recordData.secType)) {
                    return StringResources.getString(StringIds.swap_stock_required)
                }

                if (!PositionUtils.isPositiveNumber(recordData.formattedIndependentPosition)) {
                    return StringResources.getString(StringIds.swap_no_position)
                }

                return null
            }

            override fun isContractLoaded(validate: Boolean): Boolean {
                // A contract counts as loaded only if the base check passes and all four position
                // fields are valid; the failure is logged only when validate is set.
                var loaded = super.isContractLoaded(validate)

                if (loaded) {
                    loaded = StringUtils.arePositionsValid(
                        recordData!!.position,
                        recordData!!.formattedPosition,
                        recordData!!.independentPosition,
                        recordData!!.formattedIndependentPosition
                    )
                }

                if (!loaded && validate) {
                    ErrorLogger.logError(
                        "isContractLoaded: not loaded. position=${recordData!!.position}, " +
                                "formattedPosition=${recordData!!.formattedPosition}, " +
                                "independentPosition=${recordData!!.independentPosition}, " +
                                "formattedIndependentPosition=${recordData!!.formattedIndependentPosition}"
                    )
                }

                return loaded
            }
        }

        // The previous primary is unsubscribed before it is replaced.
        primaryController?.unsubscribe()
        primaryController = controller

        // Passes the secondary's conid, or null when there is no secondary.
        controller.startLoading(secondaryController?.conid)
        subscribeToContract(controller)
    }

    /**
     * Update the secondary contract conid and trigger data loading.
     */
    fun loadSecondaryContract(conidEx: String) {
        var controller = secondaryController
        if (StringUtils.isSameString(controller?.conid, conidEx) &&
            StringUtils.isAccountMatch(controller?.account, defaultAccount)) return

        controller = object : SwapContractController(
            conidEx,
            orderType,
            defaultAccount
        ) {


            override fun onLoaded() {
                controller!!.let {
                    val errorMessage = it.errorMessage
                    // Same single-shot error handling as the primary, but it clears only the
                    // secondary.
                    if (errorMessage != null && secondaryController === it &&
                        it.timeoutFlag.compareAndSet(false, true)
                    ) {
                        disposeSecondaryController()
                        getFragment()?.showError(errorMessage)
                    }
                }
                getFragment()?.refreshViewsOnUiThread()
            }

            override fun computeStatusMessage(
                recordData: AlroLixData, orderRules: OrderRulesResponse?,
            ): String? {
                // A type mismatch replaces the base error. With a fund order type and a stock
                // record, for example, swap_fund_required is returned whatever the base message
                // was. Otherwise the base message passes through, with an empty one mapped to
                // null.
                var error = super.computeStatusMessage(recordData, orderRules)

                if (hasKnownOrderType && !SecurityType.isFund(recordData.secType)) {
                    error = StringResources.getString(StringIds.swap_fund_required)
                } else if (!hasKnownOrderType && !SecurityType.isStock(recordData.secType)) {
                    error = StringResources.getString(StringIds.swap_stock_required)
                } else if (!StringUtils.isNotEmpty(error)) {
                    error = null
                }

                return error
            }
        }

        secondaryController?.unsubscribe()
        secondaryController = controller

        controller.startLoading(primaryController?.conid)
        subscribeToContract(controller)
    }

    /**
     * Generate error message for order validation failures.
     */
    fun buildOrderMessage(formattedQuantity: String, quantity: Double): String? {
        // Exceeding the primary's available position is reported before any rule validation.
        val positionAvailable = primaryController?.recordData?.independentPositionValue

        if (positionAvailable != null && quantity > positionAvailable) {
            return StringResources.getString(StringIds.swap_quantity_exceeds_position)
        }

        // A null rules list or a list with no MARKET entry gives null.
        val marketOrderSpec = primaryController?.orderRules?.getRules(true)
            ?.firstOrNull { it.orderType == OrderTypeToken.MARKET } ?: return null

        return OrderUtils.getOrderValidationError(
            quantity, formattedQuantity, null, marketOrderSpec,
            primaryController?.orderRules, false, null, SecurityType.FUND, false
        )
    }

    /**
     * Parse typed quantity and apply rounding if required.
     */
    fun parseTypedQuantity(typedQuantity: String): String {
        // The return value is always the formatted cached position, never the typed text. A typed
        // value is cached only after rounding and passing buildOrderMessage. Unparsable input
        // leaves the cache unchanged.
        val adjusted = try {
            val parsed = typedQuantity.toDouble()
            val rounded = primaryController?.orderRules?.roundToPrecision(parsed) ?: parsed

            val orderMessage = buildOrderMessage(typedQuantity, rounded)

            if (StringUtils.isEmpty(orderMessage)) {
                adjustedQuantity = rounded
            }

            formatQuantity(getPosition())
        } catch (_: NumberFormatException) {
            formatQuantity(getPosition())
        }
        return adjusted
    }

    /**
     * Set up contract for subscription and record access.
     */
    fun subscribeToContract(controller: SwapContractController) {
        // Only records the contract in recent records; it does not start data loading.
        RecentRecordInserter.insertIfAllowed(AppFacade.getPlatformAccess().context, controller.record, logger)
    }

    val primaryLabel: String?
        get() = primaryController?.statusMessage

    val isPrimaryLoaded: Boolean get() = isLoaded(controller = primaryController)

    val isPrimaryFailed: Boolean get() = isFailed(controller = primaryController)

    val isPrimaryLoading: Boolean get() = isLoading(controller = primaryController)

    val secondaryLabel: String?
        get() = secondaryController?.statusMessage

    val isSecondaryLoaded: Boolean get() = isLoaded(controller = secondaryController)

    val isSecondaryFailed: Boolean get() = isFailed(controller = secondaryController)

    val isSecondaryLoading: Boolean get() = isLoading(controller = secondaryController)

    /**
     * Returns the primary record's formatted market value.
     */
    val primarySymbol: String?
        get() = primaryController?.recordData?.formattedMarketValue

    /**
     * Decrement the current quantity by the size increment for swap operations.
     */
    fun getNextQuantityText(): String {
        // Examples with increment 1: 5.0 gives max(1, 4) = 4. 5.5 is not whole, so it is only
        // truncated to 5. 0.5 is below the increment and is returned unchanged. 1.0 stays 1
        // because the increment is the floor.
        val sizeIncrement = primaryController?.orderRules?.sizeIncrement
        val currentQty = getPosition()

        if (sizeIncrement != null && currentQty != null) {
            if (currentQty < sizeIncrement) {
                return formatQuantity(currentQty)
            }

            val remainderZero = currentQty % 1 == 0.0
            val nextQty = if (remainderZero) {
                sizeIncrement.toDouble().coerceAtLeast(currentQty - sizeIncrement)
            } else {
                currentQty
            }
            // Truncates toward zero, so the cached quantity becomes whole.
            val finalQty = nextQty.toInt().toDouble()
            adjustedQuantity = finalQty
            return formatQuantity(finalQty)
        }

        return ""
    }

    /**
     * A null controller makes this and the two checks below return false.
     */
    fun isFailed(controller: SwapContractController?): Boolean {
        return controller?.loadingState == SwapContractController.LoadingState.FAILED
    }

    fun isLoaded(controller: SwapContractController?): Boolean {
        return controller?.loadingState == SwapContractController.LoadingState.LOADED
    }

    fun isLoading(controller: SwapContractController?): Boolean {
        return controller?.loadingState == SwapContractController.LoadingState.LOADING
    }

    /**
     * Refreshes only when the bound fragment is a swap sheet.
     */
    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        (fragment as? SwapBottomSheetDialogFragment)?.refreshViewsOnUiThread()
    }

    /**
     * Re-initialises controllers kept across onStop, then asks for a default account. Without an
     * account manager it loads the primary directly.
     */
    public override fun onStart() {
        primaryController?.init()
        secondaryController?.init()

        DefaultAccountManager.getInstance().ifPresentOrElse(
            { it.requestDefaultAccount(OptionalValue.of(defaultAccountCallback), false) },
            { getConidExchangeArgument()?.let(::loadPrimaryContract) }
        )
    }

    /**
     * References are kept, so onStart can call init on the same controllers.
     */
    public override fun onStop() {
        primaryController?.unsubscribe()
        secondaryController?.unsubscribe()
    }

    /**
     * Update the order type state.
     */
    fun setOrderType(type: SecurityType) {
        orderType = type
    }

    override fun getSubscriptionName() = "SwapSubscription"

    override fun getFragment(): SwapBottomSheetDialogFragment? {
        // Null when no fragment is bound or it is not a swap sheet.
        return super.getFragment() as? SwapBottomSheetDialogFragment
    }

    /**
     * Format quantity value using order rules formatter for display.
     */
    fun formatQuantity(quantity: Double?): String {
        // Null gives an empty string. The fund type and the 'S' code are fixed, and the formatter
        // is null until primary rules arrive.
        return if (quantity != null) {
            BaseUIUtil.wrapWithBidi(
                OrderRulesResponse.formatValue(
                    quantity,
                    SecurityType.FUND, 'S',
                    primaryController?.orderRules?.getPriceFormatter()
                )
            ).toString()
        } else ""
    }

    /**
     * Null when nothing is selected or the selected account is invalid.
     */
    fun findDefaultAccount() = Control.getInstance().selectedAccount?.takeIf { it.isValid }

    fun getPrimaryController(): SwapContractController? {
        return primaryController
    }

    fun getSecondaryController(): SwapContractController? {
        return secondaryController
    }

    fun getOrderType(): SecurityType = orderType

    fun getDefaultAccount(): Account? = defaultAccount

    /**
     * Does not reload the controllers; the new account is compared only on the next
     * loadPrimaryContract or loadSecondaryContract.
     */
    fun setDefaultAccount(account: Account?) {
        defaultAccount = account
    }

    fun getAccountListener(): AccountFilter = accountListener
}
