/*
 * Runs the order-conditions editing screen. A RecyclerView of condition cells is fed by an
 * OrderConditionsSubscription whose stateFlow is collected while the view is started and drawn by
 * renderState. Each one-shot event in that state (snackbar, picker, dialog, contract search) is
 * acted on and then cleared through the matching subscription call. Answers from the child dialogs
 * and the contract search return through fragment-result listeners and an activity-result
 * launcher, which call back into the same subscription. The Done button and the back callback pass
 * through confirmation dialogs, and submitOrderConditions puts the conditions on the activity
 * result as JSON before finishing the activity.
 */
package atws.activity.orders.orderconditions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.contracts.SecurityType
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.options.OptionsUtils
import atws.shared.ui.TwsToolbar
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import atws.shared.util.SelectContractIntents
import com.google.gson.GsonBuilder
import kotlinx.coroutines.launch
import resources.StringResources
import utils.DatePickerDialogFragment
import utils.DatePickerParams
import utils.DatePickerResult
import utils.DismissibleSnackbar
import utils.TimePickerDialogFragment
import utils.TimePickerDialogFragmentParams
import utils.TimePickerDialogFragmentResult
import utils.UiUtils
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Generic over the subscription type so subclasses can supply their own subscription; the base
 * createSubscription builds a plain OrderConditionsSubscription and casts it to T, so a subclass
 * that needs another T overrides createSubscription.
 */
open class OrderConditionsFragment<T : OrderConditionsSubscription> : BaseFragment<T>(), ConfigMenuSupport {
    /**
     * The five snackbars are built in onViewReady, each with its own dismiss key from the
     * companion and btnDone as its view argument; renderState and resultLauncher use them, so they
     * are valid only once the view is ready.
     */
    private lateinit var maxConditionsReachedSnackbar: DismissibleSnackbar
    private lateinit var notAllFieldsFilledSnackbar: DismissibleSnackbar
    private lateinit var failedToAddConditionSnackbar: DismissibleSnackbar
    private lateinit var standaloneLteTimeConditionErrorSnackbar: DismissibleSnackbar
    private lateinit var timeInThePastWasPickedSnackbar: DismissibleSnackbar

    /**
     * View references bound in onViewReady before state collection starts, which is what lets
     * renderState use them without checks.
     */
    private lateinit var adapter: OrderConditionsAdapter
    private lateinit var rvList: RecyclerView
    private lateinit var bottomPanel: View
    private lateinit var separator: View
    private lateinit var btnDone: Button
    private lateinit var progressBar: ProgressBar

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_conditions, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Without a context nothing below runs: no listeners, views, snackbars or state collection
        // are set up.
        val ctx = context ?: return
        // Discard dialog answer: renderState put the cell id into the EXTRA bundle, and on result
        // code 1 that id is looked up as a selectable cell and removed by its conditionItemRefId.
        // A missing key or an unknown id silently ends the chain.
        childFragmentManager.setFragmentResultListener(DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            if (1 == bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
                bundle.getBundle("EXTRA")
                    ?.getString("EXTRA")
                    ?.let { getOrCreateSubscription().findSelectableCellItem(it) }
                    ?.let { getOrCreateSubscription().onConditionCellRemoved(it.conditionItemRefId, false) }
            }
        }
        // Disclaimer raised by confirmAndSubmit; only result code 1 goes on to submitAndFinish,
        // any other answer leaves the screen open.
        childFragmentManager.setFragmentResultListener(MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            if (1 == bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
                submitAndFinish()
            }
        }
        // Going-back dialog from backPressedCallback: the callback is disabled before the back
        // press is re-dispatched, so the press reaches the next handler instead of reopening this
        // dialog.
        childFragmentManager.setFragmentResultListener(CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            if (1 == bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
                backPressedCallback.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
        // Price method sheet answer; both the cell id and the selected method id must be present
        // or nothing is forwarded.
        childFragmentManager.setFragmentResultListener("PriceMethodSelectorBottomSheetDialogFragment", this) { _, bundle ->
            bundle.getString("ITEM_ID")?.let { refId ->
                bundle.getString("SELECTED_PRICE_METHOD_ID")?.let { priceMethodId ->
                    getOrCreateSubscription().onPriceMethodSelected(refId, priceMethodId)
                }
            }
        }
        // Date picker answer: the cell ref id comes back in the EXTRA bundle attached by
        // showDatePicker, and the picked year, month and day become a LocalDate for that cell.
        childFragmentManager.setFragmentResultListener("DatePickerDialogFragment", this) { _, result ->
            (result.getParcelable("RESULT_KEY") as? DatePickerResult)?.let { datePickerResult ->
                result.getBundle("EXTRA")?.getString("CELL_REF_ID_EXTRA_KEY")?.let { refId ->
                    LocalDate.of(datePickerResult.year, datePickerResult.monthValue, datePickerResult.dayOfMonth).let {
                        getOrCreateSubscription().onDateSelected(refId, it)
                    }
                }
            }
        }

        // Time picker answer, paired with its cell the same way; only hour and minute are read, so
        // the LocalTime has zero seconds.
        childFragmentManager.setFragmentResultListener("TimePickerDialogFragment", this) { _, result ->
            (result.getParcelable("RESULT_KEY") as? TimePickerDialogFragmentResult)?.let { timePickerResult ->
                result.getBundle("EXTRA")?.getString("CELL_REF_ID_EXTRA_KEY")?.let { refId ->
                    LocalTime.of(timePickerResult.hourOfDay, timePickerResult.minute).let {
                        getOrCreateSubscription().onTimeSelected(refId, it)
                    }
                }
            }
        }

        rvList = view.findViewById(R.id.rvList)
        bottomPanel = view.findViewById(R.id.bottomPanel)
        separator = view.findViewById(R.id.separator)
        btnDone = view.findViewById(R.id.btnDone)
        progressBar = view.findViewById(R.id.progressBar)
        // btnDone is passed to every snackbar, so it must be found before any of them is built.
        maxConditionsReachedSnackbar = DismissibleSnackbar(
            DISMISS_KEY_MAX_CONDITIONS_REACHED_SNACKBAR,
            this,
            btnDone,
            StringResources.getString(R.string.MAX_NUMBER_OF_CONDITIONS_REACHED),
        )
        // The text comes from the open getEmptyFieldsErrorMessage, so a subclass override applies;
        // it is read once, when the view is created.
        notAllFieldsFilledSnackbar = DismissibleSnackbar(
            DISMISS_KEY_NOT_ALL_FIELDS_FILLED_SNACKBAR,
            this,
            btnDone,
            getEmptyFieldsErrorMessage(),
        )
        standaloneLteTimeConditionErrorSnackbar = DismissibleSnackbar(
            DISMISS_KEY_STANDALONE_LTE_TIME_CONDITION_ERROR_SNACKBAR,
            this,
            btnDone,
            StringResources.getString(R.string.STANDALONE_BEFORE_TIME_CONDITION_NOT_ALLOWED),
        )


        // Tied to viewLifecycleOwner, so the callback is unregistered when the view is destroyed,
        // while the callback object itself lives with the fragment.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backPressedCallback)

        failedToAddConditionSnackbar = DismissibleSnackbar(
            DISMISS_KEY_FAILED_TO_ADD_CONDITION_SNACKBAR,
            this,
            btnDone,
            StringResources.getString(R.string.FAILED_TO_ADD_CONDITION)
        )
        // This message is HTML and is parsed in legacy mode (flag 0); this snackbar is also the
        // only one given the two extra numeric arguments.
        val htmlTimePickerMessage = Html.fromHtml(StringResources.getString(R.string.SELECTED_DATE_AND_TIME_OCCUR_IN_THE_PAST), 0)
        timeInThePastWasPickedSnackbar =
            DismissibleSnackbar(DISMISS_KEY_TIME_IN_THE_PAST_WAS_PICKED, this, btnDone, htmlTimePickerMessage, 6_000, 0)

        // When animating, change animations are switched off so a cell updated in place is not
        // cross-faded; when useListAnimations is false every item animation is off.
        if (getOrCreateSubscription().getParams().useListAnimations) {
            rvList.itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
        } else {
            rvList.itemAnimator = null
        }
        // The adapter gets the same subscription instance the fragment uses, so cell edits and
        // renderState work on one shared state.
        adapter = createAdapter(ctx)

        btnDone.setOnClickListener {
            UiUtils.hideKeyboard(activity)
            onSubmitClicked(backPressedCallback)
        }

        rvList.adapter = adapter
        // Tapping the root view or the host toolbar hides the keyboard; the toolbar is looked up
        // on the activity, so nothing is set if that id is absent.
        view.setOnClickListener { UiUtils.hideKeyboard(activity) }
        activity?.findViewById<TwsToolbar>(R.id.twsToolbar0)?.setOnClickListener {
            UiUtils.hideKeyboard(activity)
        }

        // The collect stops below STARTED and restarts on each return to STARTED, so any event not
        // yet cleared is handled again when the screen comes back.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().stateFlow.collect { viewState ->
                    renderState(viewState)
                }
            }
        }
    }

    /**
     * Back shows a warning only when the screen started with an empty list and the subscription
     * reports changes. The ready flag picks the dialog id and text: ready uses
     * getBackDialogId(true) with the selected-conditions text, not ready uses
     * getBackDialogId(false) with the changes text. When tryShow returns true the press is
     * consumed and the answer arrives at the CHANGES_WILL_BE_LOST listener; otherwise the press
     * goes through at once.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val state = getOrCreateSubscription().stateValue
            val showWarning = state.startedWithEmptyList && getOrCreateSubscription().hasChanges()

            if (showWarning) {
                val isScreenReady = state.isScreenReadyToDisplay
                if (TwsDialogFragment.tryShow(
                        childFragmentManager,
                        TwsDialogFragmentParams(
                            id = getBackDialogId(isScreenReady).toString(),
                            isSuppressible = true,
                            dialogTitle = StringResources.getString(R.string.ARE_YOU_SURE_YOU_WANT_TO_GO_BACK),
                            desc = StringResources.getString(
                                if (isScreenReady) R.string.YOUR_SELECTED_CONDITIONS_WILL_BE_LOST
                                else R.string.YOUR_CHANGES_WILL_BE_LOST
                            ),
                            okText = getBackButtonText(),
                            alternativeOkColorAttr = getErrorColorAttr()
                        ),
                        CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                    )
                ) return
            }
            dispatchBackPressed(this)
        }
    }

    /**
     * Default leave path: disabling the callback before re-dispatching keeps onBackPressed from
     * landing in handleOnBackPressed again. Subclasses may override it to leave another way.
     */
    open fun dispatchBackPressed(callback: OnBackPressedCallback) {
        callback.isEnabled = false
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Applies one state in order: visibility, then each pending event, then background and list.
     * Each handled event is cleared through the subscription right after it is acted on, so the
     * next emission does not repeat it.
     */
    private fun renderState(state: OrderConditionsViewState) {
        val isBottomPanelVisible = isBottomPanelVisible(state)
        // While isScreenReadyToDisplay is false only the progress bar is shown. No pending event
        // is handled or consumed, so events wait until it turns true.
        val isReady = state.isScreenReadyToDisplay
        rvList.setVisibility(if (isReady) View.VISIBLE else View.GONE)
        // Panel, separator and Done button share one rule: ready and isBottomPanelVisible.
        // Example: ready, with condition cells and no market data items, shows all three; ready
        // with no condition cells hides them.
        bottomPanel.setVisibility(if (isReady && isBottomPanelVisible) View.VISIBLE else View.GONE)
        separator.setVisibility(if (isReady && isBottomPanelVisible) View.VISIBLE else View.GONE)
        btnDone.setVisibility(if (isReady && isBottomPanelVisible) View.VISIBLE else View.GONE)
        progressBar.setVisibility(if (isReady) View.GONE else View.VISIBLE)
        if (!isReady) {
            return
        }

        val ctx = context ?: return

        // Event branches are independent, so one state can fire several of them in this order.
        state.showSelectedDateTimeOccurInThePastErrorEvent?.let {
            timeInThePastWasPickedSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearSelectedDateTimeErrorEvent()
        }
        state.closeSoftKeyboardEvent?.let {
            UiUtils.hideKeyboard(activity)
            getOrCreateSubscription().clearOrderRulesUpdatedEvent()
        }
        state.showNotAllCellsFilledErrorEvent?.let {
            notAllFieldsFilledSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearNotAllCellsFilledErrorEvent()
        }
        state.showStandaloneLteTimeConditionErrorEvent?.let {
            standaloneLteTimeConditionErrorSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearStandaloneLteErrorEvent()
        }

        // The cell id is passed in the dialog's EXTRA bundle and returns to the discard listener
        // in onViewReady. When tryShow returns false the cell is removed at once without asking;
        // either way the event is cleared.
        state.showDiscardConditionDialogEvent?.let {
            val childFragmentManager = childFragmentManager
            val bundle = bundleOf("EXTRA" to it.item.id)

            if (TwsDialogFragment.tryShow(
                    childFragmentManager,
                    TwsDialogFragmentParams(
                        id = getDiscardDialogId(),
                        isSuppressible = true,
                        dialogTitle = getDiscardTitle(),
                        desc = StringResources.getString(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST),
                        okText = getContinueText(),
                        alternativeOkColorAttr = getErrorColorAttr()
                    ),
                    DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG,
                    bundle
                )
            ) {
                // do nothing
            } else getOrCreateSubscription().onConditionCellRemoved(it.item.conditionItemRefId, false)
            getOrCreateSubscription().clearRemoveConditionEvent()
        }
        // The picker opens at the cell's stored time, or at the current time in the event's
        // timezone when there is none.
        state.showTimePickerEvent?.let {
            showTimePicker(it.cellRefId, it.time, it.timezone)
            getOrCreateSubscription().clearTimePickerEvent()
        }

        state.showDatePickerEvent?.let {
            showDatePicker(it.cellRefId, it.date, it.timezone)
            getOrCreateSubscription().clearDatePickerEvent()
        }

        state.showPriceTriggerSelectorEvent?.let {
            // Skipped when a sheet with that tag is already attached, so a repeated event does not
            // stack a second sheet; the event is cleared either way.
            if (childFragmentManager.findFragmentByTag("PriceMethodSelectorBottomSheetDialogFragment") == null) {
                PriceMethodSelectorBottomSheetDialogFragment.newInstance(it.cellRefId, it.defaultTriggerMethodId, it.availablePriceTriggerMethodIds).show(childFragmentManager, "PriceMethodSelectorBottomSheetDialogFragment")
            }
            getOrCreateSubscription().clearDiscardDialogEvent()
        }

        // Starts contract search for a condition cell. The item id and condition type go in a
        // bundle extra that resultLauncher reads back from the result, which ties the found
        // contract to the condition being added.
        state.showContractSearchEvent?.let {
            log.debug("showContractSearchEvent")
            val intent = SelectContractIntents.createBaseIntent(requireActivity())
            intent.putExtra("atws.form.selectcontract.returnToParent", true)
            intent.putExtra("atws.activity.intent.query_contract_extra_bundle", bundleOf(
                AVAILABLE_CONDITION_ITEM_ID_KEY to it.itemId,
                AVAILABLE_CONDITION_ITEM_TYPE_KEY to it.conditionTypeKey
            ))
            intent.putExtra("atws.activity.transparent", true)
            // When allowedValues is given the company search is limited to those security types;
            // the secTypeFilter extra below is set every time.
            it.allowedValues?.let { searchDialogSecTypes ->
                intent.putExtra(
                    "atws.form.selectcontract.companySearchSecTypes",
                    SecurityType.joinArray(searchDialogSecTypes.toTypedArray())
                )
            }
            intent.putExtra("atws.form.selectcontract.secTypeFilter", arrayOf(SecurityType.BAG.key()))
            intent.putExtra("atws.selectcontract.title", StringResources.getString(R.string.SEARCH_TITLE_CONDITION))
            intent.putExtra("atws.activity.conidExchange", state.contractConidEx)
            OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION.putIntoIntent(intent)
            resultLauncher.launch(intent)
            getOrCreateSubscription().clearContractSearchEvent()
        }

        // Raised when adding would exceed the condition limit; only the snackbar reacts, the list
        // is unchanged.
        state.attemptToAddConditionOverMaxLimitEvent?.let {
            maxConditionsReachedSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearAttemptToAddEvent()
        }

        // Background is the bg_level_3 theme colour when condition cells exist, else the window
        // background.
        view?.setBackgroundColor(
            BaseUIUtil.getThemeColor(
                ctx,
                if (state.hasConditionCells) R.attr.bg_level_3
                else android.R.attr.windowBackground
            )
        )
        // The whole list from the state is handed to the adapter on every ready state.
        adapter.submitList(state.list)
    }

    /**
     * Registered as a property initializer, as the Activity Result API requires registration
     * before the fragment is created. Only RESULT_OK with data is handled, and both keys of the
     * returned bundle must be present, else the result is dropped silently.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        log.debug("resultLauncher $result.")
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent = result.data ?: return@registerForActivityResult
            val availableConditionItemId = data.getBundleExtra("atws.activity.intent.query_contract_extra_bundle")
                ?.getString(AVAILABLE_CONDITION_ITEM_ID_KEY) ?: return@registerForActivityResult
            val availableConditionItemType = data.getBundleExtra("atws.activity.intent.query_contract_extra_bundle")
                ?.getString(AVAILABLE_CONDITION_ITEM_TYPE_KEY) ?: return@registerForActivityResult
            val conidEx = data.getStringExtra("atws.activity.conidExchange")
            var secType = data.getStringExtra("atws.activity.secType")
            val symbol = data.getStringExtra("atws.activity.shortSymbol")
            // A missing conidEx, or for an INSTRUMENTS_TRADED condition a missing secType or
            // symbol, shows the failure snackbar and adds nothing.
            if (conidEx.isNullOrEmpty()) {
                log.warning("resultLauncher no conIdEx present")
                failedToAddConditionSnackbar.showIfNotDismissed()
            } else if (availableConditionItemType == OrderConditionType.INSTRUMENTS_TRADED.key() &&
                (secType.isNullOrEmpty() || symbol.isNullOrEmpty())
            ) {
                log.warning("resultLauncher instrument traded cell not enough info; conIdEx: $conidEx; secType: $secType; symbol: $symbol")
                failedToAddConditionSnackbar.showIfNotDismissed()
            } else {
                log.debug("resultLauncher tool search result arrived with conIdEx: $conidEx; secType: $secType; symbol: $symbol")
                // Empty strings become null, so other condition types can pass on with only
                // conidEx; for example secType "" and symbol "" become null and null.
                val qualifiedSecType = if (secType.isNullOrEmpty()) null else secType
                val qualifiedSymbol = if (symbol.isNullOrEmpty()) null else symbol
                val searchResult = OrderConditionsToolSearchResultHolder(conidEx, qualifiedSecType, qualifiedSymbol)
                // An item id the subscription no longer knows is ignored.
                getOrCreateSubscription().findConditionById(availableConditionItemId)?.let {
                    getOrCreateSubscription().onAvailableConditionSelected(it, searchResult)
                }
            }
        }
    }

    /**
     * True while not ready, or when condition cells exist, but false whenever the subscription has
     * market data items. renderState also requires ready, so the not-ready true case still hides
     * the panel.
     */
    open fun isBottomPanelVisible(state: OrderConditionsViewState) =
        (!state.isScreenReadyToDisplay || state.hasConditionCells) &&
                !getOrCreateSubscription().hasMarketDataItems()

    override fun onResumeFragment() {
        super.onResumeFragment()

        UiUtils.hideKeyboard(activity)
    }

    /** The Done button: submits when canSubmit allows. */
    open fun onSubmitClicked(callback: OnBackPressedCallback) {
        // Does nothing when canSubmit is false; no message is shown from here.
        if (canSubmit(getOrCreateSubscription().stateValue)) {
            confirmAndSubmit()
        }
    }

    /**
     * Default rule delegates to the subscription's isValid.
     */
    open fun canSubmit(state: OrderConditionsViewState): Boolean = getOrCreateSubscription().isValid()

    /**
     * The disclaimer appears only outside modify mode and when there are changes; then submitting
     * waits for the MODIFICATION_DISCLAIMER listener. Modify mode, no changes, or tryShow
     * returning false submit at once.
     */
    open fun confirmAndSubmit() {
        if (!getOrCreateSubscription().stateValue.isModifyMode && getOrCreateSubscription().hasChanges()) {
            val childFragmentManager = childFragmentManager
            val title = StringResources.getString(R.string.CONDITIONS_WARNING)
            val message = StringResources.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_V2)
            val okText = StringResources.getString(R.string.I_UNDERSTAND_AND_ACCEPT_V2)

            if (TwsDialogFragment.tryShow(
                    childFragmentManager,
                    TwsDialogFragmentParams(
                        id = "207",
                        isSuppressible = true,
                        dialogTitle = title,
                        desc = message,
                        okText = okText
                    ),
                    MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG
                )
            ) return
        }
        submitAndFinish()
    }

    /** Returns the conditions to the caller and closes the screen. */
    open fun submitAndFinish() = submitOrderConditions()

    /**
     * Builds the result intent: the JSON extra only when the condition list is non-empty, and the
     * wasModified flag every time. The result code passed to setResult is
     * ActivityRequestCodes.ORDER_CONDITIONS.
     */
    private fun submitOrderConditions() {
        val activity = activity
        // With no activity the problem is only logged; no result is set and nothing closes.
        if (activity == null) {
            log.warning("FragmentActivity was null inside ${loggerName()}")
        }
        activity?.let { a ->
            val result = ActivityRequestCodes.ORDER_CONDITIONS
            val intent = Intent()
            val message = getOrCreateSubscription().buildOrderConditionsMessage()
            if (message.orderConditions.conditionList.isNotEmpty()) {
                // HTML escaping is off, so characters such as < and = stay literal in the JSON
                // instead of becoming unicode escapes.
                val json = GsonBuilder().disableHtmlEscaping().create().toJson(message)
                intent.putExtra("atws.act.order.orderData.conditions.json", json)
            }
            intent.putExtra("atws.act.order.orderData.conditions.wasModified", getOrCreateSubscription().hasChanges())
            a.setResult(result, intent)
            // The toast appears only when there are changes and the screen is not ready to
            // display.
            if (getOrCreateSubscription().hasChanges() && !getOrCreateSubscription().stateValue.isScreenReadyToDisplay)
                Toast.makeText(a, StringResources.getString(R.string.ORDER_CONDITIONS_UPDATED), Toast.LENGTH_SHORT).show()
            a.finish()
        }
    }

    /**
     * One menu entry opening the conditional-orders help page; its icon comes from the open
     * getMenuIconRes.
     */
    override fun getMenuItems() =
        mutableListOf<PageConfigContext>().apply {
            add(
                PageConfigContext(
                    R.string.ABOUT_CONDITIONAL_ORDERS,
                    PageConfigContext.PageConfigType.ACTION,
                    { openConditionalOrdersHelp() },
                    null,
                    "AboutOrderConditions",
                    getMenuIconRes()
                )
            )
        }

    /**
     * With no stored time the picker starts at the current wall-clock time in timezoneId:
     * device-local now is tagged with the default zone and moved to that zone. Example: device in
     * UTC+2 at 10:00 and timezoneId at UTC-5 gives 03:00. timezoneId must be a valid zone id or
     * ZoneId.of throws.
     */
    private fun showTimePicker(cellRefId: String, time: LocalTime?, timezoneId: String) {
        val hour: Int
        val minute: Int
        if (time != null) {
            hour = time.hour
            minute = time.minute
        } else {
            val marketCurrentTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
                .withZoneSameInstant(ZoneId.of(timezoneId))
            hour = marketCurrentTime.hour
            minute = marketCurrentTime.minute
        }

        TimePickerDialogFragment.showDialog(
            childFragmentManager,
            TimePickerDialogFragmentParams(hour, minute, false),
            bundleOf("CELL_REF_ID_EXTRA_KEY" to cellRefId)
        )
    }

    private fun showDatePicker(cellRefId: String, date: LocalDate?, timezoneId: String) {
        // The market's current date-time, found the same way as in showTimePicker. Example: device
        // in UTC+2 at 01:00 with a UTC-5 market gives 18:00 on the previous day, so that earlier
        // day is the minimum and stays selectable.
        val currentTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
            .withZoneSameInstant(ZoneId.of(timezoneId))
        // The market's current local date-time read as device-local time gives the picker's minimum date
        val minDateMillis = currentTime.withZoneSameLocal(
            ZoneId.of(TimeZone.getDefault().id)
        ).toEpochSecond() * 1000
        val year: Int
        val month: Int
        val day: Int
        // Without a stored date the picker opens on the market's current date, which is also the
        // minimum.
        if (date != null) {
            year = date.year
            month = date.monthValue
            day = date.dayOfMonth
        } else {
            year = currentTime.year
            month = currentTime.monthValue
            day = currentTime.dayOfMonth
        }
        DatePickerDialogFragment.show(
            childFragmentManager,
            DatePickerParams(year, month, day, minDateMillisInDefaultTimeZone = minDateMillis),
            bundleOf("CELL_REF_ID_EXTRA_KEY" to cellRefId)
        )
    }

    /**
     * These open getters hold the texts, dialog ids, icon and colour a subclass may replace; each
     * is read when its dialog, snackbar or menu item is built.
     */
    open fun getEmptyFieldsErrorMessage() = StringResources.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2)

    open fun getDiscardTitle() = StringResources.getString(R.string.DISCARD_ORDER_CONDITION)

    /**
     * The ready and not-ready back dialogs use different ids, so each keeps its own id in the
     * dialog.
     */
    open fun getBackDialogId(isScreenReady: Boolean) = if (isScreenReady) BACK_DIALOG_SCREEN_READY_ID else BACK_DIALOG_SCREEN_NOT_READY_ID

    open fun getDiscardDialogId() = DISCARD_DIALOG_ID

    open fun getContinueText() = StringResources.getString(R.string.CONTINUE)

    /** The confirm button of the go-back dialog. */
    open fun getBackButtonText(): String = getContinueText()

    open fun getMenuIconRes(): Int? = R.drawable.ic_help_cropped

    open fun getErrorColorAttr(): Int? = R.attr.colorError

    override fun loggerName() = "OrderConditionsFragment"

    /**
     * Nothing is prepared at creation; all setup happens in onViewReady.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) = Unit

    override fun shouldShowMenu(): Boolean = true

    /**
     * The adapter is tied to the shared subscription; subclasses may return their own adapter.
     */
    open fun createAdapter(context: Context) = OrderConditionsAdapter(context, getOrCreateSubscription())

    @Suppress("UNCHECKED_CAST")
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): T {
        val json = arguments?.getString("ORDER_CONDITIONS_PARAMS")
            ?: throw IllegalArgumentException("OrderConditionsFragmentParams must be provided")
        val params = GsonBuilder().create().fromJson(json, OrderConditionsFragmentParams::class.java)
        return OrderConditionsSubscription(key, params) as T
    }

    companion object {

        /**
         * Creates the base fragment with the given arguments, which must carry
         * ORDER_CONDITIONS_PARAMS for createSubscription.
         */
        fun <T : OrderConditionsSubscription> newInstance(args: Bundle?): OrderConditionsFragment<T> {
            return OrderConditionsFragment<T>().apply { arguments = args }
        }

        /**
         * Each tag pairs a tryShow call with the fragment-result listener of the same name set in
         * onViewReady.
         */
        private const val MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG = "MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG"
        private const val DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG = "DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG"
        private const val CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"

        /**
         * Dialog ids passed to TwsDialogFragmentParams; the back ids are Ints turned into strings
         * when used.
         */
        private const val BACK_DIALOG_SCREEN_READY_ID = 210
        private const val DISCARD_DIALOG_ID = "211"
        private const val BACK_DIALOG_SCREEN_NOT_READY_ID = 212

        /**
         * Dismiss keys, one for each DismissibleSnackbar, so each is remembered apart from the
         * others.
         */
        private const val DISMISS_KEY_MAX_CONDITIONS_REACHED_SNACKBAR = "max_conditions_reached_snackbar"
        private const val DISMISS_KEY_NOT_ALL_FIELDS_FILLED_SNACKBAR = "not_all_fields_filled_snackbar"
        private const val DISMISS_KEY_FAILED_TO_ADD_CONDITION_SNACKBAR = "failed_to_add_condition_snackbar"
        private const val DISMISS_KEY_STANDALONE_LTE_TIME_CONDITION_ERROR_SNACKBAR = "standalone_lte_time_condition_error_snackbar"
        private const val DISMISS_KEY_TIME_IN_THE_PAST_WAS_PICKED = "time_in_the_past_was_picked_snackbar"

        /**
         * Opens the conditional-orders FAQ page titled with the same string as the menu entry.
         */
        private fun openConditionalOrdersHelp() {
            LinksUtils2.openFaqPage(
                "conditional_mobile",
                StringResources.getString(R.string.ABOUT_CONDITIONAL_ORDERS),
                false
            )
        }

        /**
         * Public keys for the bundle shared between the contract search intent and resultLauncher;
         * both sides must use the same names.
         */
        const val AVAILABLE_CONDITION_ITEM_ID_KEY = "AVAILABLE_CONDITION_ITEM_ID"
        const val AVAILABLE_CONDITION_ITEM_TYPE_KEY = "AVAILABLE_CONDITION_ITEM_TYPE_KEY"

    }
}
