/*
 * Shows an alert's conditions as numbered rows grouped into sections, and opens the alert editor
 * from an edit button. Conditions arrive through initBinding, setItems or applyRecord. Each change
 * replaces the list, asks the activity-scoped RaldeViaViewModel to queue order-rules requests, and
 * rebuilds the rows. Row text comes from getConditionText, which formats prices from the view
 * model's responses and names contracts from records; records without a description are subscribed
 * through recordListener, so a record update triggers another rebuild. The view model state is
 * collected while the host is STARTED; its events rebuild the list and finish an edit that was
 * waiting for requests.
 */
package app.raldevia

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.alert.AlertInfo
import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.nav.AppFacade
import resources.StringResources
import alerts.AlertTriggerMethod
import alerts.ConditionType
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.app.R
import atws.shared.activity.alerts.AlertActivityView
import atws.shared.activity.alerts.AlertConditionMapper
import atws.shared.activity.alerts.AlertConditionType
import atws.shared.activity.alerts.RaldeViaViewModel
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.alerts.AlertDetailBase
import atws.shared.activity.alerts.AlertEntryBase
import atws.shared.activity.alerts.AlertItemAdapter
import atws.shared.activity.alerts.AlertParcelable
import atws.shared.activity.orders.ConditionsViewModelBase.UiState
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderParamItem
import atws.shared.app.BaseTwsPlatform
import atws.shared.util.BaseUIUtil
import control.Record
import control.ContractProvider
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.CommonUtils2
import utils.DateUtils2
import utils.OrderUiUtils
import utils.PipeVector
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * dataHolder supplies the account id passed to the editor. provider supplies the activity,
 * lifecycle owner, extras, launcher and progress helper.
 */
class RaldeViaPanel(ctx : Activity, data : ArrayList<Any>, view: View, firstColumnWidth : Int, callback: OrderParamItem.OrderParamListener, private val dataHolder: AlertEntryBase, private val provider : AlertActivityView) :
    AlertItemAdapter(OrderEditorParams().setActivity(ctx).setItems(data).setView(view).setFirstIndex(firstColumnWidth).setSecondIndex(Int.MAX_VALUE).setListener(callback)) {
    private lateinit var editButton : View
    private lateinit var listContainer : LinearLayout
    /**
     * Working copy of the shown conditions, in display and request order. initBinding assigns it,
     * so that must happen before the init block reads it, or the lateinit access throws.
     */
    private lateinit var conditions: MutableList<AlertParcelable>
    /**
     * Fallback used only when java.time formatting throws; its time zone is set again before each
     * use.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())
    /**
     * Records subscribed while their contract description is still empty. The set ignores
     * duplicates and keeps insertion order; reloadSelection unsubscribes what remains.
     */
    private val pendingRecords = LinkedHashSet<Record>()

    // this listener is subscribed to the contract records for displaying proper symbol from price condition
    private val recordListener = object: ContractProvider {
        override fun getContractInfo(): FlagSet = FlagSet(MarketDataField.tag478, *ConditionCellManager.mktDataFlags())

        // The rebuild is deferred through BaseTwsPlatform.post. It calls updateContractRecord
        // again, which unsubscribes a record once its description is available.
        override fun onRecordChanged(record: Record) = BaseTwsPlatform.post { rebuildConditionList() }
    }

    /**
     * The view model is scoped to the host activity, so it outlives this panel across
     * configuration changes, and the extras seed its saved state.
     */
    private val viewModel: RaldeViaViewModel =
        (provider.activity as FragmentActivity).let { activity -> ViewModelProvider(activity, SavedStateViewModelFactory(activity.application, activity, provider.getExtras())).get(RaldeViaViewModel::class.java) }

    init {
        // Collect the view model state while the host lifecycle is at least STARTED
        val scope = provider.lifecycleOwner
        // collectLatest cancels an unfinished handleResult when a newer state arrives.
        // repeatOnLifecycle stops collecting below STARTED and starts again when the host returns
        // to STARTED.
        scope.lifecycleScope.launch {
            scope.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collectLatest { handleResult(it) }
            }
        }
        // Requests order rules for the initial conditions so price values can be formatted and the
        // editor can launch without waiting.
        viewModel.queueOrderRulesRequests(conditions)
        rebuildConditionList()
    }

    override fun applyRecord(theRecord: Any?) {
        if (theRecord is AlertInfo) {
            // The edit button is shown only when the alert is editable and the panel itself is not
            // enabled.
            editButton.visibility = if (AlertDetailBase.canEdit(theRecord) && !isEnabled) View.VISIBLE else View.GONE
            setConditionsAndRefresh(wrapItems(theRecord.conditions))
        }
    }

    override fun setItems(ci: List<AlertParcelable>) {
        setConditionsAndRefresh(ci)
    }

    /**
     * Builds a new PipeVector on each call, holding each condition's alert data in display order.
     */
    override fun getItems(): PipeVector = PipeVector().apply { addAll(conditions.map { parcelable-> parcelable.getAlertData() }) }

    private fun getConditionText(condition: AlertInfo.Condition) : String {
        // A null type key yields the unknown header. A key that AlertConditionType does not know
        // falls back to the header of the ConditionType with that key, or the unknown header if
        // none matches.
        condition.getType()?.let { ordinal ->
            val task = AlertConditionType.findByConditionTypeKey(ordinal)
            return if (null == task) {
                (ConditionType.getAllTypes().firstOrNull { type -> type.key() == ordinal }?.conditionHeader() ?: ConditionType.CONDITION_UNKNOWN.conditionHeader())
            } else {
                if (AlertConditionType.CONDITION_TRADE == task) {
                    return getTradedOnText(condition)
                } else {
                    var value = when (task) {
                        AlertConditionType.CONDITION_PRICE -> {
                            var price = condition.getValue() ?: "0"

                            // For example, value "12.5" with a response whose priceRules parse it
                            // becomes the parsed fraction followed by the unit name. With no
                            // conidEx, no response, no rules, or a failed parse, "12.5" stays as
                            // is. A missing value becomes "0".
                            price = condition.getConidEx()?.let { conIdEx -> viewModel.getResponse(conIdEx) }?.let { response -> response.priceRules?.let { val fract = it.parse(price); if (null != fract) "${fract.toString()} ${response.unitName ?: ""}" else null } } ?: price
                            BaseUIUtil.wrapWithBidi(price).toString()

                        }
                        AlertConditionType.CONDITION_MARGIN -> BaseUIUtil.wrapWithBidi(condition.getValue()?.let { value -> "$value${task.inputCellUnitString()}" }).toString()
                        AlertConditionType.CONDITION_TIME -> {
                            condition.getValue()?.let {
                                dateStr ->
                                val timeStamp = DateUtils2.parseTimestamp(dateStr).time
                                val tzname = TimeZone.getDefault().id
                                val timeZone = TimeZone.getTimeZone(tzname)
                                val formattedTime =
                                    try {
                                        // LONG localized style with the default locale. Any
                                        // exception from this path switches to the
                                        // SimpleDateFormat fallback.
                                        java.time.Instant.ofEpochMilli(timeStamp)
                                            .atZone(
                                                timeZone.toZoneId()
                                            )
                                            .format(
                                                java.time.format.DateTimeFormatter.ofLocalizedDateTime(
                                                    java.time.format.FormatStyle.LONG
                                                ).withLocale(Locale.getDefault())
                                            )
                                    } catch (e: Exception) {
                                        dateFormat.timeZone = timeZone
                                        dateFormat.format(timeStamp)
                                    }
                                BaseUIUtil.wrapWithBidi(formattedTime).toString()
                            }

                        }
                        else -> ""
                    } ?: ""
                    // Starts from the type's header. Price replaces it with contract and trigger
                    // method, margin and time keep it, and every other type clears it.
                    var prefix = task.conditionCellItemHeader()
                    when (task) {
                        AlertConditionType.CONDITION_PRICE -> {
                            // While the record has no description, this uses the description
                            // stored on the condition. The row is rebuilt once the subscribed
                            // record changes.
                            prefix = (updateContractRecord(condition.getConidEx()) ?: condition.getContractDescription())  +" " + AlertTriggerMethod.getByKey(condition.getTriggerMethod()).displayName()
                        }
                        AlertConditionType.CONDITION_MARGIN, AlertConditionType.CONDITION_TIME -> {
                        }
                        else -> {
                            prefix = ""
                        }
                    }
                    // For example, a price condition gives "<contract> <trigger> ≥ <value>". A
                    // type with an empty prefix starts with a space before the operator.
                    return "$prefix ${toDisplayOperator(condition.getOperator())} $value"

                }
            }
        } ?: return ConditionType.CONDITION_UNKNOWN.conditionHeader()

    }

    /**
     * Build display title for condition with type "Traded on"
     */
    private fun getTradedOnText(condition: AlertInfo.Condition): String {
        // For this type the value holds a security type code, not a price.
        val sectypeStr = condition.getValue()
        var exchange = ""
        condition.getConidEx()?.let {
            // For example, "XYZ@EXCH" gives the symbol "XYZ" and the exchange "EXCH". Without "@"
            // the exchange is empty and is treated as any.
            val symbolAndExchange = it.split("@")
            var symbol = if (symbolAndExchange.size > 0) symbolAndExchange[0] else ""
            val exchangeStr = if (1 < symbolAndExchange.size) symbolAndExchange[1] else ""
            var secType = SecurityType.fromCode(sectypeStr)
            // A known security type is appended to the symbol, for example "XYZ STK". The symbol
            // is then no longer treated as any.
            if (secType != SecurityType.UNKNOWN) {
                symbol += " ${secType.displayName}"
            }
            // Chooses one of four texts depending on whether the symbol and the exchange are empty
            // or "*".
            exchange = when {
                isAnyValue(symbol) && isAnyValue(exchangeStr) -> StringResources.getString(R.string.ANY_IS_TRADED_ON_ANY_EXCHANGE)
                isAnyValue(symbol) && !isAnyValue(exchangeStr) -> String.format(StringResources.getString(R.string.ANY_IS_TRADED_ON_EXCHANGE), exchangeStr)
                !isAnyValue(symbol) && isAnyValue(exchangeStr) -> String.format(StringResources.getString(R.string.CONTRACT_IS_TRADED_ON_ANY_EXCHANGE_V2), symbol)
                else -> String.format(StringResources.getString(R.string.CONTRACT_IS_TRADED_ON_EXCHANGE_V2), symbol, exchangeStr)
            }
        }
        // Empty when the condition has no conidEx.
        return exchange
    }

    private fun onEditAction() {
        // The editor needs every order-rules response. Otherwise a progress indicator is shown,
        // and handleResult launches the editor when the next event arrives.
        if (viewModel.isAllRequestsFinished) {
            launchEditor()
        } else {
            provider.progressHelper().showProgress()
            // Requests are queued again only if none are running, for example after an earlier
            // batch ended without all results.
            if (!viewModel.isAnyRequestOngoing()) {
                viewModel.queueOrderRulesRequests(conditions)
            }
        }
    }

    /**
     * Returns the record's contract description, or null while it is unknown. Subscribing and
     * unsubscribe changes are sent only when the record reports that its subscription state
     * changed.
     */
    private fun updateContractRecord(conidEx: String?): String? {
        conidEx?.let { conIdExVal->
            val record = control.Control.instance().getRecordByConid(conIdExVal)
            val contractDesc = OrderUiUtils.helper.getContractDescription(record)
            if (contractDesc.isNotEmpty()) {
                if (record.unsubscribe(recordListener, true)) {
                    control.Control.instance().sendRecordsUpdate(record)
                }
                pendingRecords.remove(record)
                return contractDesc
            } else {
                if (record.subscribe(recordListener, true)) {
                    control.Control.instance().sendRecordsUpdate(record)
                }
                pendingRecords.add(record)
            }
        }
        return null
    }

    /**
     * An empty symbol or "*" means any contract or any exchange.
     */
    private fun isAnyValue(symbol: String?) = StringUtils.isEmpty(symbol) || StringUtils.isEqual(
        "*", symbol)

    private fun handleResult(result: UiState) {
        // Only states that carry an event are acted on. The event is cleared afterwards so the
        // same state does not rebuild the list or launch the editor a second time.
        result.event?.let {
            // Conditions updated, rebuild UI
            rebuildConditionList()
            // Check if editor was waiting
            if (provider.progressHelper().isProgressShown()) {
                // A visible progress indicator means onEditAction is waiting. The editor launches
                // only if all requests finished; otherwise an error toast is shown.
                provider.progressHelper().hideProgress()
                if (viewModel.isAllRequestsFinished) {
                    // Editor can be launched
                    launchEditor()
                } else {
                    // Edit error occurred, do not launch editor
                    Toast.makeText(provider.activity, StringResources.getString(R.string.ALERT_CONDITIONS_EDIT_ERROR_OCCURRED), Toast.LENGTH_SHORT).show()
                }
            }
            // The event is consumed, clear it
            viewModel.clearUpdateEvent()
        }
    }

    override fun initBinding(activity: Activity?, list: List<*>?) {
        super.initBinding(activity, list)
        editButton = rootView.findViewById<View>(R.id.btnEdit)
        this.listContainer = rootView.findViewById<LinearLayout>(R.id.conditionsListPanel)
        // Creates a new list here, so later calls to setConditionList only clear and refill it.
        conditions = ArrayList<AlertParcelable>()
        // Elements are assumed to be AlertParcelable; a different element type fails only where it
        // is used.
        @Suppress("UNCHECKED_CAST")
        setConditionList(list as List<AlertParcelable>?)
        editButton.setOnClickListener { onEditAction() }
    }

    fun setConditionList(list: List<AlertParcelable>?) {
        conditions.clear()
        // A null list leaves the conditions empty.
        list?.let { conditions.addAll(it) }
    }

    fun setConditionsAndRefresh(list: List<AlertParcelable>?) {
        setConditionList(list)
        // Queued before the rebuild, so the price rows use whatever responses the view model
        // already holds.
        viewModel.queueOrderRulesRequests(conditions)
        rebuildConditionList()
    }


    private fun launchEditor() {
        // Price values are rewritten with the order-rules results keyed by conIdEx before they are
        // passed to the editor.
        val updatedConditions = AlertConditionMapper.updatePriceValues(conditions, viewModel.getConIdExToOrderRulesResultMap())
        AppFacade.mainIntents().requestAlertAction(provider.activity, provider.launcher, AlertData.Builder().setOrders(updatedConditions).build(), dataHolder.account.id, true, false)
    }

    private fun commitPendingRecords() {
        if (pendingRecords.isNotEmpty()) {
            // Unsubscribes every pending record. Only those whose unsubscribe returned true are
            // sent, as one batch. The set is cleared in either case.
            pendingRecords
                .filter { record -> record.unsubscribe(recordListener, true) }
                .toList()
                .takeIf { it.isNotEmpty() }
                ?.let { nextList -> control.Control.instance().sendRecordsList(nextList) }
            pendingRecords.clear()
        }
    }

    /**
     * Releases record subscriptions, then persists the view model state.
     */
    override fun reloadSelection() {
        commitPendingRecords()
        viewModel.saveState()
    }

    private fun rebuildConditionList() {
        // Rows are rebuilt from scratch on each call, so repeated calls do not duplicate views.
        listContainer.removeAllViews()
        val inflater = LayoutInflater.from(listContainer.context)
        var conditionNumber = 1
        var sectionContainer : ViewGroup? = null

        fun addConditionRow(condition: AlertInfo.Condition, logicalBind: String, forceDirty: Boolean) {
            // A new section starts for the first row, or for a row bound by "n" or "o" unless
            // forceDirty keeps it in the current section.
            if (null == sectionContainer || (!forceDirty && (CommonUtils2.equalsIgnoreCase("n", logicalBind) || CommonUtils2.equalsIgnoreCase("o", logicalBind)))) {

                // A header view separates sections. The first section gets no header.
                if (null != sectionContainer) {
                    val inflaterView = inflater.inflate(R.layout.order_entry_condition_section_header, null)
                    val titleView = inflaterView.findViewById<TextView>(R.id.tvSectionHeader)
                    titleView.paint.textSize = StringResources.getDimension(R.dimen.general_large_text_size).toFloat()
                    val params = titleView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.setMargins(0, BaseUIUtil.convertDpToPx(8), 0, BaseUIUtil.convertDpToPx(8))
                    titleView.setLayoutParams(params)
                    listContainer.addView(inflaterView)
                }

                val containerViewGroup = inflater.inflate(R.layout.order_entry_condition_container, null) as ViewGroup

                containerViewGroup.background = androidx.appcompat.content.res.AppCompatResources.getDrawable(inflater.context, R.drawable.orders_conditions_list_background)
                sectionContainer = containerViewGroup
                listContainer.addView(sectionContainer)

                // Numbering restarts at 1 in each section.
                conditionNumber = 1
            }
            val description = getConditionText(condition)
            val view = inflater.inflate(R.layout.order_entry_condition_row, null)
            val tvNumber = view.findViewById<TextView>(R.id.tvRowNumber)
            val tvDescription = view.findViewById<TextView>(R.id.tvConditionDescription)
            val size = StringResources.getDimension(R.dimen.general_large_text_size).toFloat()
            tvNumber.paint.textSize = size
            tvDescription.paint.textSize = size
            tvNumber.text = "$conditionNumber. "

            val data = StringBuilder("")
            // Rows after the first start with AND when their bind is "a", and with OR otherwise.
            if (conditionNumber != 1) {
                data.append(StringResources.getString(if (CommonUtils2.equalsIgnoreCase("a", logicalBind)) R.string.AND else R.string.OR) ).append(" ")
            }
            data.append(description)

            conditionNumber++
            tvDescription.text = data
            // Every row uses the same bold state, taken from hasPendingChange().
            BaseUIUtil.setBoldOrNormal(tvDescription, hasPendingChange())
            sectionContainer?.addView(view)
        }

        val minimalGroup = arrayListOf<AlertInfo.Condition>()
        // A condition's logicBind links it to the next condition, so each row reads the bind of
        // the condition before it.
        val savedConditions: List<AlertInfo.Condition> = conditions.map { conditionItem -> conditionItem.getAlertData() }
        savedConditions.forEachIndexed { index, condition ->
            val logicalBind = if (index > 0) conditions[index - 1].getAlertData().logicBind else "n"
            // After an "a" bind the row continues the current section with AND.
            if ("a".equals(logicalBind, true)) {
                addConditionRow(condition, logicalBind ?: "n", false)
            } else if ("n".equals(logicalBind, true) || "o".equals(logicalBind, true)) {
                // Check upper bound
                if (conditions.size >= (index + 1)) {
                    // Do not close the section if the condition is joined by AND
                    if ("a".equals(conditions[index].getAlertData().logicBind, true)) {
                        // A condition that starts an AND chain (own bind "a") opens a new section,
                        // because its incoming bind is "n" or "o".
                        addConditionRow(condition, logicalBind ?: "n", false)
                    } else {
                        // Standalone conditions are held back and shown after all AND chains.
                        minimalGroup.add(condition)
                    }
                } else {
                    minimalGroup.add(condition)
                }
            } else {
                // A null or unrecognised bind also makes the condition standalone.
                minimalGroup.add(condition)
            }
        }
        // For example, with binds a, n, o, n on A, B, C, D, the first section is "1. A", "2. AND
        // B". A second section is "1. C", "2. OR D": only its first row opens a section, and the
        // rest stay in it.
        minimalGroup.forEachIndexed { index, condition ->
            addConditionRow(condition, "n", index != 0)
        }
    }

    /**
     * Only ">=" and "<=" are mapped to symbols. Other operators pass through unchanged, and null
     * becomes empty.
     */
    fun toDisplayOperator(operator: String?): String {
        return when (operator) {
            ">=" -> "≥"
            "<=" -> "≤"
            else -> operator ?: ""
        }
    }

}
