package atws.shared.activity.orders

import account.Account
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.orders.orderconditions.AvailableConditionsMessage
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.activity.orders.orderconditions.OrderCondition
import atws.activity.orders.orderconditions.OrderConditionType
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams
import atws.activity.orders.orderconditions.OrderConditionsMessage
import atws.activity.orders.orderconditions.PriceTriggerMethod
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.OrderEntryIntro
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import common.BaseUtils
import control.Control
import control.ContractProvider
import control.OrderEntryTelemetryManager
import control.Record
import currency.BaseCurrencyProvider
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import navigation.OrderConditionsNavigator
import orders.OrderData
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.TimeInForce
import localization.ResourceStrings
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import app.contracts.SecurityType
import utils.CommonUtils2
import utils.NumberUtils
import utils.OrderUiUtils
import utils.PrefixedLogger2
import utils.ViewUtilsKt
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone

/**
 * The row view must contain every view looked up below with a non-null type. The view model
 * supplies UI-state events and price snapshots. With a null orderDataHolder the controller works
 * only from the rules last given to setOrderRules2 and never opens the conditions screen.
 */
class OrderConditionsController(
    conditionsRow: View,
    private val editProvider: OrderActivityCallbacks,
    private val orderDataHolder: BaseOrderEntryDataHolder?,
    private val displayMode: DisplayMode,
    private val conditionsViewModel: BaseCurrencyViewModel,
    private val viewLifecycleOwner: LifecycleOwner
) : BaseOrderHeader(conditionsRow, editProvider.getActivity()) {

    /**
     * Kept as a property so later methods can check and change the whole row's visibility, which
     * gates rendering in updateConditions.
     */
    private val conditionsRow: View = conditionsRow
    /**
     * Fallback formatter for DATE_TIME conditions, used only when the java.time formatting throws;
     * its time zone is set again before each use.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())
    private val logger: PrefixedLogger2 = PrefixedLogger2("OrderConditionsController")

    /**
     * These five views may be absent from a layout, so every use goes through a null-safe call and
     * a missing view is simply skipped.
     */
    private val activeConditionsView: View? = conditionsRow.findViewById<View>(ViewIds.conditions_active)
    private val emptyConditionsView: View? = conditionsRow.findViewById<View>(ViewIds.conditions_empty)
    private val addButton: View? = conditionsRow.findViewById<View>(ViewIds.conditions_add_button)
    private val editButton: View? = conditionsRow.findViewById<View>(ViewIds.conditions_edit_button)
    private val changeButton: View? = conditionsRow.findViewById<View>(ViewIds.conditions_change_button)
    /**
     * These four views are required: assigning findViewById to a non-null type throws at
     * construction if the layout lacks one.
     */
    private val conditionsContainer: ViewGroup = conditionsRow.findViewById(ViewIds.conditions_container)
    private val summaryContainer: ViewGroup = conditionsRow.findViewById(ViewIds.conditions_summary_container)
    private val titleView: TextView = conditionsRow.findViewById(ViewIds.conditions_title)
    private val summaryView: TextView = conditionsRow.findViewById(ViewIds.conditions_summary)

    /**
     * Both badges always get the same visibility, set in onUpdate through updateBadge.
     */
    private val headerViews: List<View> = listOf(
        conditionsRow.findViewById(ViewIds.conditions_title_badge),
        conditionsRow.findViewById(ViewIds.conditions_empty_badge)
    )

    // Records subscribed while their status is still unknown
    private val pendingRecords: MutableSet<Record> = LinkedHashSet()

    /**
     * Last rules passed to setOrderRules2; used in place of the holder's rules whenever there is
     * no orderDataHolder.
     */
    private var lastResponse: OrderRulesResponse? = null

    /**
     * Subscription target for condition records. It asks for record status plus the cell manager's
     * market-data fields, and every change posts a full refreshConditions, which re-reads each
     * record's status through recordStatusOf.
     */
    private val conditionsListener = object : ContractProvider {
        override fun getContractInfo(): FlagSet {
            return FlagSet(MarketDataField.RECORD_STATUS, *ConditionCellManager.mktDataFlags())
        }

        override fun onRecordChanged(record: Record) {
            BaseTwsPlatform.post { refreshConditions() }
        }
    }

    /**
     * Created together with the controller, since the activity-result API expects registration
     * before the host starts; the callback hands every result to onConditionsResult, which filters
     * by result code.
     */
    private val conditionsLauncher =
        editProvider.registerForActivityResult(ActivityResultCallback<ActivityResult> { result ->
            onConditionsResult(result)
        })

    init {
        // The row starts hidden; updateRowVisibility is the only place that shows it.
        conditionsRow.visibility = View.GONE
        addButton?.setOnClickListener { onAddClick(it) }
        editButton?.setOnClickListener { onEditClick(it) }
        changeButton?.setOnClickListener { onChangeClick(it) }
        conditionsRow.findViewById<View>(ViewIds.conditions_header)?.setOnClickListener { onInfoClick(it) }
        conditionsRow.findViewById<View>(ViewIds.conditions_row_area)?.setOnClickListener { onOutsideClick(it) }
        // The divider appears only on the entry screen.
        BaseUIUtil.setVisibleOrGone(
            conditionsRow.findViewById<View>(ViewIds.conditions_divider),
            displayMode == DisplayMode.ORDER_ENTRY
        )

        // Entry mode uses the title text size and resource margins; preview mode uses one compact
        // size for all text and fixed 4dp margins.
        titleView.paint.textSize = ResourceStrings.getDimension(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_title_text_size else DimenRes.conditions_preview_text_size
        ).toFloat()
        val titleLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        titleLayoutParams.setMargins(
            0,
            if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditions_title_margin_top) else BaseUIUtil.dpToPx(4),
            0,
            if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditions_title_margin_bottom) else BaseUIUtil.dpToPx(4)
        )
        titleView.layoutParams = titleLayoutParams

        summaryView.paint.textSize = ResourceStrings.getDimension(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_summary_text_size else DimenRes.conditions_preview_text_size
        ).toFloat()
        val summaryLayoutParams = summaryView.layoutParams as ViewGroup.MarginLayoutParams
        // The summary top margin is 11dp in entry mode and 4dp in preview; its bottom margin is
        // zero in preview.
        summaryLayoutParams.setMargins(
            0,
            if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(11) else BaseUIUtil.dpToPx(4),
            0,
            if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditions_summary_margin_bottom) else 0
        )
        summaryView.layoutParams = summaryLayoutParams

        // Tapping the empty state opens the conditions screen directly, without the
        // Edit-visibility check that onHeaderClick makes.
        emptyConditionsView?.setOnClickListener { openConditionsScreen() }

        // View-model state is collected only while the view is at least STARTED. collectLatest
        // cancels an unfinished handler when a newer state arrives, and handleConditionEvent acts
        // only on states that carry an event.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                conditionsViewModel.uiState.collectLatest { state ->
                    handleConditionEvent(state)
                }
            }
        }
    }

    /**
     * onUpdate runs before setConditionValue so the value is judged against current rules and
     * badges; a null record passes null, which clears any stored value.
     */
    override fun applyRecord(value: Any?) {
        val orderData = value as OrderData?
        onUpdate()
        setConditionValue(orderData?.minQuantity()?.toString())
    }

    /**
     * Only the entry screen takes input; preview mode is read-only.
     */
    override fun acceptsInput(): Boolean {
        return displayMode == DisplayMode.ORDER_ENTRY
    }

    override fun isShowing(): Boolean {
        return true
    }

    /**
     * Returns text only for a value that isSupportedValue rejects yet parses to a non-empty
     * condition list: the message names submit or cancel and joins the order types that allow that
     * kind of condition. A supported value, null, or unparseable text gives null.
     */
    override fun getDisplayText(): String? {
        val json = if (isSupportedValue(getRawValue())) null else getRawValue()
        val message = json?.let { ViewUtilsKt.fromJsonOrNull(it, OrderConditionsMessage::class.java) }

        return if (message?.orderConditions?.conditionList?.isNotEmpty() == true) {
            String.format(
                ResourceStrings.getString(StringIds.conditions_not_supported_format),
                ResourceStrings.getString(
                    if (message.orderConditions.isCancelOrder) StringIds.conditions_cancel_order else StringIds.conditions_submit_order
                ),
                ViewUtilsKt.joinWithConjunction(getOrderTypeNames(message.orderConditions.isCancelOrder))
            )
        } else null
    }

    /**
     * Order matters: badges first, then setOrderRules2 stores the rules and re-runs row visibility
     * before the refresh.
     */
    override fun onUpdate() {
        headerViews.stream().forEach { view -> updateBadge(view) }
        setOrderRules2(orderDataHolder?.getOrderRules())
    }

    /**
     * The value is the conditions JSON text, so validity is the supported check below.
     */
    override fun isValidValue(value: Any?): Boolean {
        return isSupportedValue(value as String?)
    }

    /**
     * Order-type and side changes are accepted in addition to whatever rule types the base class
     * accepts.
     */
    override fun isActiveFor(type: OrderRulesType?): Boolean {
        return when (type) {
            OrderRulesType.ORDER_TYPE_CHANGE, OrderRulesType.SIDE_CHANGE -> true
            else -> super.isActiveFor(type)
        }
    }

    /**
     * The empty and active views are mutually exclusive: true shows the active list and hides the
     * empty prompt, false does the reverse.
     */
    fun setConditionsVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(emptyConditionsView, !visible)
        BaseUIUtil.setVisibleOrGone(activeConditionsView, visible)
    }

    /**
     * Returns false when the layout has no active view at all.
     */
    fun isConditionsShown(): Boolean {
        return activeConditionsView != null && activeConditionsView.visibility == View.VISIBLE
    }

    /**
     * Decides row visibility from the available conditions in the rules and the current value.
     * With a holder, the row needs an order type, that type allowing conditions or the value
     * already holding some, and a non-empty available list; a new order or one with conditions
     * then shows the row, unless the holder supports algo orders. Without a holder, preview mode
     * needs both available and active lists non-empty, and entry mode shows the row whenever
     * available conditions exist.
     */
    fun updateRowVisibility(availableConditionsResponse: OrderRulesResponse?) {
        val availableConditions = availableConditionsResponse?.getRawRules()?.let {
            ViewUtilsKt.fromJsonOrNull(it, AvailableConditionsMessage::class.java)
        }

        // A null or empty value counts as no conditions. A non-empty value counts as empty only if
        // it parses and has an empty list, so unparseable JSON is treated as holding conditions.
        var isEmpty = BaseUtils.isNullOrEmpty(getRawValue())

        if (!isEmpty) {
            val orderConditionsMessage = getRawValue()?.let {
                ViewUtilsKt.fromJsonOrNull(it, OrderConditionsMessage::class.java)
            }
            isEmpty = orderConditionsMessage?.orderConditions?.conditionList?.isEmpty() == true
        }

        val isConditionsEmpty = CommonUtils2.isCollectionEmpty(availableConditions?.availableConditions)
        // Starting value; it survives only when there is no holder and the mode is entry.
        var visible = !isConditionsEmpty
        var isSupportedOrder = false

        if (orderDataHolder != null) {
            val typeSpec = orderDataHolder.getOrderTypeItem()
            // Any failed check here hides the row, for example an order type without conditions
            // and an empty value, or rules whose available list is missing or empty.
            if (typeSpec != null && (typeSpec.hasConditions() || !isEmpty) &&
                    availableConditions != null &&
                    !CommonUtils2.isCollectionEmpty(availableConditions.availableConditions)
            ) {

                // A placed order with no conditions hides the row. A new order and orders that
                // already have conditions can show it.
                if (!orderDataHolder.hasValidOrder() || !isEmpty) {
                    // An algo-capable holder hides the row but sets isSupportedOrder, so
                    // onAccountChanged below still receives true.
                    if (orderDataHolder.supportsAlgoOrders()) {
                        logger.logWithFlag(
                            "Hide Conditions Row: OE mode \"${if (orderDataHolder.supportsAlgoOrders()) "simple" else "complex"}\"",
                            true
                        )
                        visible = false
                        isSupportedOrder = true
                    } else {
                        visible = true
                    }
                } else {
                    if (logger.isDebugEnabled) {
                        logger.debug("Hide Conditions Row: pending order and conditions are missing")
                    }
                    visible = false
                }
            } else {
                logger.logWithFlag(
                    "Hide Conditions Row: $typeSpec, supporting state: ${availableConditions?.availableConditions ?: "Conditions aren't supported"}",
                    true
                )
                visible = false
            }
        } else if (displayMode == DisplayMode.ORDER_PREVIEW) {
            if (isConditionsEmpty) {
                visible = false
            } else {
                val activeConditions = getRawValue()?.let {
                    ViewUtilsKt.fromJsonOrNull(it, OrderConditionsMessage::class.java)
                }
                visible = !CommonUtils2.isCollectionEmpty(activeConditions?.orderConditions?.conditionList)
            }
        }

        // The only place the row's own visibility changes; updateConditions skips rendering while
        // it is gone, leaving the previously rendered views in place.
        BaseUIUtil.setVisibleOrGone(conditionsRow, visible)
        // Receives true when the row shows, or when it was hidden only because the holder supports
        // algo orders.
        orderDataHolder?.onAccountChanged(visible || isSupportedOrder)
    }

    /**
     * Public entry that unsubscribes every record still waiting for its status.
     */
    fun flushPendingRecords() {
        submitPendingRecords()
    }

    fun refresh() {
        onUpdate()
    }

    /**
     * Uses the holder's current rules when there is a holder, otherwise the response last stored
     * by setOrderRules2.
     */
    fun refreshConditions() {
        updateConditions(if (orderDataHolder != null) orderDataHolder.getOrderRules() else lastResponse)
        refreshRow()
    }

    /**
     * Buttons are updated even for a gone row or unparseable text. The view model and the
     * condition views are touched only when the row is not gone and the value parses.
     */
    fun updateConditions(response: OrderRulesResponse?) {
        val orderConditionsMessage: OrderConditionsMessage? = getRawValue()?.let {
            ViewUtilsKt.fromJsonOrNull(it, OrderConditionsMessage::class.java)
        }

        updateButtons(orderConditionsMessage)

        if (conditionsRow.visibility != View.GONE) {
            if (orderConditionsMessage != null) {
                conditionsViewModel.applyConditions(orderConditionsMessage)
                renderConditions(orderConditionsMessage, response)
            }
        }
    }

    /**
     * Clearing goes through setConditionValue, so when a value was set the row visibility and
     * views are recomputed before the pending subscriptions are dropped.
     */
    fun resetConditions() {
        setConditionValue(null)
        submitPendingRecords()
    }

    /**
     * A null message counts as empty here, so unparseable text shows Add on a new order. The
     * active view is switched on when there are conditions, but this method never switches it off;
     * setConditionValue does that for new orders.
     */
    fun updateButtons(orderConditionsMessage: OrderConditionsMessage?) {
        val isEmpty = CommonUtils2.isCollectionEmpty(orderConditionsMessage?.orderConditions?.conditionList)
        val summaryVisible = !isEmpty
        val newOrder = orderDataHolder?.hasValidOrder() == false

        // Change and Add appear only for a new order. Edit needs conditions, a holder that is
        // not submitting, a valid order, and a type that allows conditions. With no holder, all
        // three stay hidden.
        BaseUIUtil.setVisibleOrGone(changeButton, !isEmpty && newOrder)
        BaseUIUtil.setVisibleOrGone(addButton, isEmpty && newOrder)

        val typeSpec = orderDataHolder?.getOrderTypeItem()

        // Example: a placed order whose type allows conditions, not submitting, holding two
        // conditions, shows Edit and neither Add nor Change.
        val canEditConditions = !isEmpty &&
            orderDataHolder?.isSubmitting() == false &&
            (orderDataHolder?.hasValidOrder() ?: false) &&
            typeSpec?.hasConditions() == true

        BaseUIUtil.setVisibleOrGone(editButton, canEditConditions)
        BaseUIUtil.setVisibleOrGone(summaryContainer, summaryVisible)
        if (!isEmpty) {
            setConditionsVisible(true)
        }
    }

    /**
     * The header and the row area open the conditions screen only while Edit is visible.
     */
    fun onHeaderClick() {
        val view = editButton
        if (view != null && view.visibility == View.VISIBLE) {
            openConditionsScreen()
        }
    }

    /**
     * The intro badge is closed first, even when the screen then fails to open. Opening needs a
     * holder, rules with raw rules, a chosen account and a live activity. With Account.NONE the
     * account chooser opens and the method returns, so a second tap is needed after choosing.
     */
    fun openConditionsScreen() {
        val badge = OrderEntryIntro.CONDITIONAL_ORDERS
        badge.close()
        badge.hideNewBadge()

        val holder = orderDataHolder ?: run {
            logger.warn("orderDataHolder was null inside OrderConditionsController#startOrderConditionsScreen()")
            return
        }

        val isAllOrNonePerm = !BaseUtils.objectsEqual(holder.getOrderTypeDescriptor(), TimeInForce.DAY)
        // Falls back to the NONE code when the holder has no descriptor.
        val tifCode = holder.getOrderTypeDescriptor()?.code ?: TimeInForce.NONE.code
        val availableConditionsJson = holder.getOrderRules()?.getRawRules()!!

        val accountId = when {
            holder.getAccountModel() == Account.NONE -> {
                editProvider.openAccountChooser()
                null
            }
            else -> holder.getAccountModel()?.getAccountId()
        } ?: return

        val activity = editProvider.getActivity() ?: return

        // The screen starts from the current value and the available rules;
        // getOrderTypeNames(true) supplies the types that allow conditional cancel. Its result
        // returns through conditionsLauncher to onConditionsResult.
        OrderConditionsNavigator.openOrderConditions(
            activity,
            conditionsLauncher,
            OrderConditionsFragmentParams(
                getRawValue(),
                availableConditionsJson,
                holder.getOrderTypeItem()?.hasConditionalCancel() ?: false,
                isAllOrNonePerm,
                tifCode!!,
                false,
                holder.hasValidOrder(),
                accountId,
                editProvider.getRecord().conidExch(),
                getOrderTypeNames(true)
            )
        )
    }

    /**
     * A changed value is stored, reported to the listener with old and new text, then row
     * visibility and the views are recomputed against current rules. Passing the same text as
     * stored skips all of that.
     */
    fun setConditionValue(value: String?) {
        OrderEntryTelemetryManager.INSTANCE.setAccountId(value)

        if (!BaseUtils.stringsEqual(value, getRawValue())) {
            val oldValue = getRawValue()
            setValue(value)
            listener.onChange(oldValue, getRawValue())
            updateRowVisibility(if (orderDataHolder != null) orderDataHolder.getOrderRules() else lastResponse)
            refreshConditions()
        }

        // For a new order the active/empty views follow the value after every call, even an
        // unchanged one. An unparseable value counts as no conditions.
        if (orderDataHolder?.hasValidOrder() == false) {
            val hasConditions = getRawValue()?.let {
                val message = ViewUtilsKt.fromJsonOrNull(it, OrderConditionsMessage::class.java)
                message?.orderConditions?.conditionList?.isNotEmpty() == true
            } == true
            setConditionsVisible(hasConditions)
        }
    }

    /**
     * The rules are stored before updateRowVisibility, so a holder-less refreshConditions renders
     * against this same response.
     */
    fun setOrderRules2(orderRules: OrderRulesResponse?) {
        lastResponse = orderRules
        updateRowVisibility(orderRules)
        refreshConditions()
    }

    /**
     * Builds one line as trigger text, operator and value, e.g. a price condition gives status
     * text, the trigger-method name, "≥" and the price with its unit. Returns null when the rules
     * hold no descriptor whose key matches the condition type, including when no rules are given;
     * renderConditions then skips that condition.
     */
    fun formatConditionText(orderCondition: OrderCondition, availableConditionsResponse: AvailableConditionsMessage?): String? {
        val conditionType = orderCondition.conditionType
        availableConditionsResponse?.availableConditions?.find { descriptor -> descriptor.conditionKey == conditionType }
            ?: run {
                logger.warn("No order rules descriptor for $conditionType")
                return null
            }

        val param = orderCondition.param
        val type = OrderConditionType.findByKey(conditionType)

        // Traded-instrument conditions return early with their own format and no operator. The
        // security type name is appended to the symbol when known, and an empty exchange or "ANY"
        // selects the format without an exchange.
        if (type == OrderConditionType.INSTRUMENTS_TRADED) {
            var symbol = param.tradeSymbol
            val tradeSecType = param.tradeSecType
            if (tradeSecType != null) {
                val securityType = SecurityType.fromCode(tradeSecType).getDisplayName()
                symbol = "$symbol $securityType"
            }

            return if (!BaseUtils.isNullOrEmpty(param.tradeExchange) &&
                !BaseUtils.stringsEqual("ANY", param.tradeExchange)
            ) {
                String.format(
                    ResourceStrings.getString(StringIds.conditions_trade_on_exchange_format),
                    symbol,
                    param.tradeExchange
                )
            } else {
                String.format(
                    ResourceStrings.getString(StringIds.conditions_trade_format),
                    symbol
                )
            }
        }

        // Each branch below formats only the threshold value; types not listed get an empty value.
        var value = ""
        when (type) {
            OrderConditionType.CHANGE_PERCENT -> {
                val formattedValue = BaseUIUtil.wrapWithBidi(
                    NumberUtils.formatNumber(param.changePct)?.toString()?.let {
                        it + OrderConditionType.CHANGE_PERCENT.inputCellUnitString()
                    }
                )
                value = formattedValue.toString()
            }
            OrderConditionType.DAILY_PNL -> {
                // The base currency is appended only when both it and the P&L value exist.
                val dailyPnl = param.dailyPnl?.toString()
                val baseCurrency = BaseCurrencyProvider.instance.baseCurrency
                val pnlValue = if (baseCurrency != null && dailyPnl != null) {
                    "$dailyPnl $baseCurrency"
                } else {
                    dailyPnl
                }
                value = BaseUIUtil.wrapWithBidi(pnlValue)!!.toString()
            }
            OrderConditionType.DATE_TIME -> {
                // The time is shown in the record's exchange zone, or the device zone when there
                // is no record or zone. TimeZone.getTimeZone turns an unknown id into GMT rather
                // than failing. If the java.time path throws, the SimpleDateFormat pattern formats
                // the same instant.
                val utcEpochMillis = param.utcEpochMillis
                value = if (utcEpochMillis != null) {
                    val timestamp = utcEpochMillis.toLong()
                    val zoneId = editProvider.getRecord()?.getExchangeTimeZone()
                        ?: TimeZone.getDefault().id
                    val zone = TimeZone.getTimeZone(zoneId)
                    val formattedTime = try {
                        val localDateTime = Instant.ofEpochMilli(timestamp)
                            .atZone(zone.toZoneId())
                            .toLocalDateTime()
                        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
                            .withLocale(Locale.getDefault())
                        localDateTime.format(formatter)
                    } catch (e: Exception) {
                        timeFormat.setTimeZone(zone)
                        timeFormat.format(timestamp)
                    }
                    BaseUIUtil.wrapWithBidi(formattedTime)!!.toString()
                } else {
                    ""
                }
            }
            OrderConditionType.LAST_PRICE -> {
                // With a snapshot from the view model for conidEx, the price is formatted by its
                // price rules plus the unit name. Without a snapshot or rules it falls back to
                // plain number formatting, and to empty text when conidEx or price is missing.
                val conidEx = param.conidEx
                val price = param.price
                val formattedValue = BaseUIUtil.wrapWithBidi(
                    if (conidEx != null && price != null) {
                        val crpSnapshotMsg = conditionsViewModel.getResponse(conidEx)
                        val priceRules = crpSnapshotMsg?.getPriceRules()?.toPrice(price)?.toString()?.let {
                            "$it ${crpSnapshotMsg?.getUnitName() ?: ""}"
                        }
                        priceRules ?: NumberUtils.formatNumber(price) ?: ""
                    } else ""
                )
                value = formattedValue.toString()
            }
            // Volume is shown as raw text without bidi wrapping or a unit.
            OrderConditionType.VOLUME -> value = param.volume?.toString() ?: ""
            OrderConditionType.MARGIN_CUSHION -> value = BaseUIUtil.wrapWithBidi(
                param.marginCushionPct?.toString()?.let {
                    it + OrderConditionType.MARGIN_CUSHION.inputCellUnitString()
                }
            )!!.toString()
            OrderConditionType.FEE_RATE -> value = BaseUIUtil.wrapWithBidi(
                NumberUtils.formatNumber(param.feeRatePct)?.toString()?.let {
                    it + OrderConditionType.FEE_RATE.inputCellUnitString()
                }
            )!!.toString()
            // A missing share count gives empty text; otherwise the localized word for shares
            // follows the number.
            OrderConditionType.SHORTABLE_SHARES -> value = if (param.shortShares == null) {
                ""
            } else {
                "${param.shortShares} ${ResourceStrings.getString(StringIds.shares)}"
            }
            else -> value = ""
        }

        val fieldName = type.conditionCellItemHeader()
        var triggerMethod = ""
        // Market-data conditions prefix the contract's status text from recordStatusOf. While that
        // status is unknown the prefix is empty and the record stays subscribed, so a later record
        // change re-renders the line. Account and time conditions use only the field header.
        when (type) {
            OrderConditionType.CHANGE_PERCENT, OrderConditionType.VOLUME, OrderConditionType.FEE_RATE, OrderConditionType.SHORTABLE_SHARES -> {
                val statusString = recordStatusOf(param.conidEx)
                if (statusString != null) {
                    triggerMethod = "$statusString $fieldName"
                }
            }
            OrderConditionType.LAST_PRICE -> {
                val statusString = recordStatusOf(param.conidEx)
                if (statusString != null) {
                    triggerMethod = "$statusString ${PriceTriggerMethod.fromId(param.triggerMethod).displayName}"
                }
            }
            OrderConditionType.MARGIN_CUSHION, OrderConditionType.DAILY_PNL, OrderConditionType.DATE_TIME -> {
                triggerMethod = fieldName
            }
            else -> triggerMethod = ""
        }

        // Parts are joined by single spaces even when one is empty; for example, an unknown status
        // yields a line that starts with a space.
        return "$triggerMethod ${formatOperator(param.valueOp)} $value"
    }

    /**
     * Rebuilds the whole list on every call: old views are removed, the title and summary are
     * reset, then conditions are placed into boxes with an "or" label between boxes and numbered
     * from 1 within each box.
     */
    fun renderConditions(orderConditionsMessage: OrderConditionsMessage, availableConditionsResponse: OrderRulesResponse?) {
        conditionsContainer.removeAllViews()
        titleView.setText(
            if (orderConditionsMessage.orderConditions.isCancelOrder) {
                StringIds.conditions_cancel_order
            } else {
                StringIds.conditions_submit_order
            }
        )

        val summaryType = ResourceStrings.getString(
            if (orderConditionsMessage.orderConditions.allowOutsideTradingHours) {
                StringIds.conditions_option_enabled
            } else {
                StringIds.conditions_option_disabled
            }
        )
        val summaryText = String.format(
            ResourceStrings.getString(StringIds.conditions_summary_format),
            summaryType
        )

        // These offsets rely on the format string ending with the value text. The label colour
        // covers everything before summaryType. The value colour covers summaryType through the
        // end of the text.
        summaryView.text = SpannableStringBuilder(summaryText).apply {
            setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.getThemeColor(
                        conditionsContainer.getContext(), ColorIds.conditions_summary_label_color
                    )
                ),
                0,
                summaryText.length - summaryType.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.getThemeColor(
                        conditionsContainer.getContext(), ColorIds.conditions_summary_value_color
                    )
                ),
                summaryText.length - summaryType.length,
                summaryText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val inflater = LayoutInflater.from(conditionsContainer.getContext())
        // Shared with addConditionRow and reset to 1 for each new box; it advances only for
        // conditions that format to text.
        var conditionNumber = 1

        val availableConditions = availableConditionsResponse?.getRawRules()?.let {
            ViewUtilsKt.fromJsonOrNull(it, AvailableConditionsMessage::class.java)
        }

        // Current box; null until the first box is made, which is why no "or" label comes before
        // the first box.
        var orConditionsContainer: ViewGroup? = null

        // A condition that is not a continuation of the current group starts a new "or" group
        fun addConditionRow(orCondition: OrderCondition, isBold: Boolean) {
            // isBold true forces the row into the current box. Otherwise a null or "or" operator
            // opens a new box and an "and" operator joins the current one. If an "and" row arrives
            // before any box exists, it is formatted and numbered but added nowhere.
            val shouldCreateNewRow = !isBold && (
                orCondition.logicalOperator == null ||
                    CommonUtils2.equalsIgnoreCase("or", orCondition.logicalOperator)
                )

            if (shouldCreateNewRow) {
                if (orConditionsContainer != null) {
                    // Inflated with a null parent, so the layout root's own layout attributes are
                    // not applied.
                    val orLabelView = inflater.inflate(LayoutIds.condition_or_label, null)
                    val orLabelText = orLabelView.findViewById<TextView>(ViewIds.condition_or_label_text)

                    orLabelText.paint.textSize = ResourceStrings.getDimension(
                        if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_title_text_size else DimenRes.conditions_preview_text_size
                    ).toFloat()
                    val layoutParams = orLabelText.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                        0,
                        if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4),
                        0,
                        if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4)
                    )
                    orLabelText.layoutParams = layoutParams

                    conditionsContainer.addView(orLabelView)
                }

                val orContainerView = inflater.inflate(LayoutIds.condition_group, null) as ViewGroup
                orContainerView.setBackground(
                    AppCompatResources.getDrawable(
                        inflater.getContext(),
                        if (displayMode == DisplayMode.ORDER_ENTRY) ResourceIds.condition_group_background else ResourceIds.condition_group_background_preview
                    )
                )
                orConditionsContainer = orContainerView
                conditionsContainer.addView(orContainerView)
                conditionNumber = 1
            }

            val formattedCondition = formatConditionText(orCondition, availableConditions)
            if (formattedCondition != null) {
                val conditionRowView = inflater.inflate(LayoutIds.condition_row, null)
                val numberText = conditionRowView.findViewById<TextView>(ViewIds.condition_number)
                val conditionText = conditionRowView.findViewById<TextView>(ViewIds.condition_text)

                val textSize = ResourceStrings.getDimension(
                    if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_title_text_size else DimenRes.conditions_preview_text_size
                ).toFloat()
                numberText.paint.textSize = textSize
                conditionText.paint.textSize = textSize

                numberText.text = "$conditionNumber. "

                val conditionTextBuilder = StringBuilder()
                // The first row of a box has no joining word; later rows get "and" for an "and"
                // operator and "or" for any other.
                if (conditionNumber != 1) {
                    val operator = if (CommonUtils2.equalsIgnoreCase("and", orCondition.logicalOperator)) {
                        StringIds.condition_and
                    } else {
                        StringIds.condition_or
                    }
                    conditionTextBuilder.append(ResourceStrings.getString(operator)).append(" ")
                }
                conditionTextBuilder.append(formattedCondition)

                conditionNumber = conditionNumber + 1

                // In the inactive state the whole condition text is shown in italics.
                if (isInactive()) {
                    val styledText = SpannableStringBuilder(conditionTextBuilder)
                    styledText.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        0,
                        conditionTextBuilder.length,
                        0
                    )
                    conditionText.text = styledText
                } else {
                    conditionText.text = conditionTextBuilder
                }

                orConditionsContainer?.addView(conditionRowView)
            }
        }

        val conditionList = orderConditionsMessage.orderConditions.conditionList
        val andConditions = ArrayList<OrderCondition>()

        // One pass splits the list. Every "and" row, and each null or "or" row followed by an
        // "and" row, is rendered now; a null or "or" row with no "and" after it, and rows with
        // other operators, are set aside. Example: [A(null), B(and), C(or)] renders A and B in one
        // box now and leaves C for later.
        conditionList.forEachIndexed { index, orCondition ->
            if (!"and".equals(orCondition.logicalOperator, ignoreCase = true)) {
                if (orCondition.logicalOperator == null ||
                    "or".equals(orCondition.logicalOperator, ignoreCase = true)
                ) {
                    if (conditionList.size >= index + 2 &&
                        "and".equals(conditionList[index + 1].logicalOperator, ignoreCase = true)
                    ) {
                        addConditionRow(orCondition, isBold = false)
                    } else {
                        andConditions.add(orCondition)
                    }
                } else {
                    andConditions.add(orCondition)
                }
            } else {
                addConditionRow(orCondition, isBold = false)
            }
        }

        // Set-aside rows follow. The first opens a new box when its operator is null or "or", and
        // the rest join that same box because isBold is true. Example: set-aside [X(or), Y(or)]
        // gives one box reading "1. X" then "2. or Y".
        andConditions.forEachIndexed { index, andCondition ->
            addConditionRow(andCondition, isBold = index != 0)
        }
    }

    /**
     * Lists order-type codes from the holder's rules whose type allows conditions and the
     * requested kind, conditional cancel or submit, then adds a generic "other" entry when the
     * rules are modifiable. With no holder or no rules the list is empty.
     */
    fun getOrderTypeNames(isCancel: Boolean): List<String> {
        val orderRules = orderDataHolder?.getOrderRules() ?: return emptyList()
        val filteredRules = orderRules.getRules(true)
            .filter { it.hasConditions() && ((isCancel && it.hasConditionalCancel()) || (!isCancel && it.hasConditionalSubmit())) }
        val orderTypeNames = ArrayList<String>()

        filteredRules.forEach { rule ->
            val orderType = rule.getOrderType()
            val displayName = orderType.getCode()
            if (displayName != null) {
                orderTypeNames.add(displayName)
            }
        }

        val mutableOrderTypeNames = orderTypeNames.toMutableList()
        if (orderRules.isModifiable()) {
            mutableOrderTypeNames.add(
                ResourceStrings.getString(if (isCancel) StringIds.conditions_cancel_other else StringIds.conditions_submit_other)
            )
        }
        return mutableOrderTypeNames
    }

    /**
     * The value is the conditions JSON text; the cast throws for a value that is not a String.
     */
    override fun getRawValue(): String? {
        return getValue() as String?
    }

    /**
     * A new order accepts any value. Otherwise a value without conditions, including null or
     * unparseable text, goes to the base check, and one with conditions is accepted only if the
     * order type allows conditions and the matching cancel or submit kind. With no holder, a value
     * with conditions is rejected.
     */
    fun isSupportedValue(value: String?): Boolean {
        if (orderDataHolder != null && !orderDataHolder.hasValidOrder()) {
            return true
        }
        val orderTypeSpec = orderDataHolder?.getOrderTypeItem()

        val message = if (value != null) {
            ViewUtilsKt.fromJsonOrNull(value, OrderConditionsMessage::class.java)
        } else {
            null
        }

        return if (message?.orderConditions?.conditionList?.isNotEmpty() != true) {
            super.isValidValue(value)
        } else if (orderTypeSpec == null || !orderTypeSpec.hasConditions()) {
            false
        } else if (message.orderConditions.isCancelOrder) {
            orderTypeSpec.hasConditionalCancel()
        } else {
            orderTypeSpec.hasConditionalSubmit()
        }
    }

    // Returns the record's status text, or null while it is unknown (the record then stays subscribed)
    private fun recordStatusOf(conidEx: String?): String? {
        if (conidEx == null) return null

        // The record is fetched by conidEx on each call; a non-empty contract description means
        // its status is known.
        val record = Control.instance().getRecord(conidEx)
        val status = OrderUiUtils.getContractDescription(record)
        return if (status.length > 0) {
            // Once the status is known the subscription is dropped, and the update is sent only
            // when unsubscribe returns true; the other branch subscribes the same way.
            // pendingRecords tracks which records are still subscribed.
            if (record.unsubscribe(conditionsListener, true)) {
                Control.instance().sendRecordsUpdate(record)
            }
            pendingRecords.remove(record)
            status
        } else {
            if (record.subscribe(conditionsListener, true)) {
                Control.instance().sendRecordsUpdate(record)
            }
            pendingRecords.add(record)
            null
        }
    }

    /**
     * Unsubscribes every pending record, sends one list holding those whose unsubscribe returned
     * true, and clears the set in every case.
     */
    private fun submitPendingRecords() {
        if (pendingRecords.isNotEmpty()) {
            val records = pendingRecords
                .filter { record -> record.unsubscribe(conditionsListener, true) }
                .toList()

            if (records.isNotEmpty()) {
                Control.instance().sendRecordsList(records)
            }
            pendingRecords.clear()
        }
    }

    /**
     * States with no event are ignored; after refreshing, the view model is asked to clear the
     * event.
     */
    private fun handleConditionEvent(event: ConditionsViewModelBase.UiState) {
        when {
            event.event != null -> {
                refreshConditions()
                conditionsViewModel.clearUpdateEvent()
            }
        }
    }

    /**
     * Only the CONDITIONS_RESULT code is handled; any other result, including a cancel, is
     * ignored. The JSON extra is read at once, while the modified flag and the new value are
     * applied in a posted task, setModified first. A result without extras sets the value to null,
     * clearing the conditions.
     */
    private fun onConditionsResult(result: ActivityResult) {
        if (ActivityRequestCodes.CONDITIONS_RESULT != result.resultCode) {
            return
        }

        var conditionsJson: String? = null
        if (result.data != null &&
            result.data!!.getExtras() != null) {
            conditionsJson = result.data!!.getExtras()!!.getString("atws.act.order.orderData.conditions.json")
        }

        logger.debug("result:: $conditionsJson")
        BaseTwsPlatform.post {
            if (result.data != null &&
                result.data!!.getExtras() != null &&
                result.data!!.getExtras()!!.getBoolean("atws.act.order.orderData.conditions.wasModified")) {
                setModified(true)
            }
            setConditionValue(conditionsJson)
        }
    }

    private fun onAddClick(view: View) {
        openConditionsScreen()
    }

    private fun onEditClick(view: View) {
        openConditionsScreen()
    }

    /**
     * Changing conditions is left to the activity callbacks rather than the conditions screen.
     */
    private fun onChangeClick(view: View) {
        editProvider.onChangeRequested()
    }

    private fun onInfoClick(view: View) {
        onHeaderClick()
    }

    private fun onOutsideClick(view: View) {
        onHeaderClick()
    }

    /**
     * Only ">=" and "<=" become symbols; other operators pass through unchanged and null becomes
     * empty text. Example: ">=" shows as "≥".
     */
    private fun formatOperator(valueOp: String?): String {
        return when (valueOp) {
            ">=" -> "≥"
            "<=" -> "≤"
            else -> valueOp ?: ""
        }
    }

    /**
     * ORDER_ENTRY enables input, the divider and the larger text; ORDER_PREVIEW uses the compact
     * text size, smaller margins and the preview box background.
     */
    enum class DisplayMode {
        ORDER_ENTRY,
        ORDER_PREVIEW
    }

    companion object {

        /**
         * Visibility follows the intro's badgeCanBeShown.
         */
        private fun updateBadge(view: View) {
            BaseUIUtil.setVisibleOrGone(view, OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown())
        }
    }
}
