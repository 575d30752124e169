/*
 * Keeps the screen state for the orders of a one-cancels-another group, and the market data and
 * previews those orders need. refreshOrders reads the group's orders from OcaGroupManager into
 * viewState, requests each contract's logo, and marks the group modified when the manager is not
 * synced. onSubscribe attaches orderRecordListener to each order's record and sends a submit
 * preview for each order. Preview replies come back through previewListener on the UI thread, and
 * applyOrderDescriptions writes them into the matching order. Each refresh and each matching logo
 * load posts a new ordersUpdatedEvent, which the view clears with clearOrdersUpdatedEvent.
 */
package app.oca

import app.contracts.ContractOpener
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.nav.AppFacade
import android.app.Activity
import atws.activity.base.BaseFragmentHost
import atws.activity.orders.AttachedOrderType
import atws.shared.activity.base.BaseSubscription
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import control.AllowedFeatures
import control.Control
import control.ContractProvider
import control.Record
import order.state.OrderPreview
import order.state.PreviewCallback
import order.state.PreviewForwarder
import state.ObservableState
import state.StateFactory
import control.RecordListener
import java.util.concurrent.ConcurrentHashMap
import utils.JsonUtils

class OneCancelsAnotherOrderSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {

    companion object {

        /**
         * Fields that every order record is asked for, merged with the features ContractOpener
         * creates.
         */
        private val DEFAULT_FIELDS = FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag19,
            MarketDataField.tag470,
            MarketDataField.tag162,
            MarketDataField.tag478,
            MarketDataField.tag18,
            MarketDataField.tag135,
            MarketDataField.tag447,
        ).merge(ContractOpener.createFeatures())

        /**
         * getContractInfo adds these to DEFAULT_FIELDS only when OCA market data is allowed.
         */
        private val EXTRA_FIELDS = FlagSet(
            MarketDataField.tag0,
            MarketDataField.tag2,
            MarketDataField.tag46,
            MarketDataField.tag48,
        )

        private val LOGO_TYPE = CompanyLogoManager.CompanyLogoType.MARK_SMALL

    }

    /**
     * Contract ids whose fallback logo request by id has already been sent, so a missing logo is
     * requested only once per id until onUnsubscribe clears the map.
     */
    private val logoRequested = ConcurrentHashMap<Int, Boolean>()

    private val viewState = StateFactory.mutableStateOf(OneCancelsAnotherViewState(orders = emptyList(), isModified = false, ordersUpdatedEvent = null))

    init {
        // When a logo file loads, its encoded name is compared with the logo URL of each current
        // order. On the first match a fresh ordersUpdatedEvent is posted and the loop stops, so
        // one load yields at most one event.
        CompanyLogoManager.getInstance().addListener { fileName, symbol ->
            val encodedFileName = CompanyLogoManager.encodeName(fileName)
            viewState.value.orders.forEach { order ->
                // check if relates to any of orders
                val url = CompanyLogoManager.getInstance().getLogoUrl(
                        order.primaryQuote.contract().conid(),
                        LOGO_TYPE,
                        ThemeUtils.getThemeType(AppFacade.getPlatformAccess().instance()).idForLogo
                )
                if (url == encodedFileName) {
                    viewState.value = viewState.value.copy(ordersUpdatedEvent = EmptyHolder())
                    return@addListener
                }
            }

        }
    }

    /**
     * Records of the current orders, collected in onSubscribe and emptied in onUnsubscribe.
     */
    private val records = mutableSetOf<Record>()
    /**
     * Attached to each order record: it forwards record changes to the bound fragment when that
     * fragment implements RecordListener, and tells the record which fields to fetch.
     */
    private val orderRecordListener = object : ContractProvider {
        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            // calling the outer interface in case of this listener.
            val listener = fragment()
            if (listener is RecordListener) {
                listener.onRecordUpdate(record)
            }
        }

        override fun getContractInfo(): FlagSet {
            val flags = FlagSet(DEFAULT_FIELDS)
            if (AllowedFeatures.isOcaMarketDataAllowed()) {
                flags.merge(EXTRA_FIELDS)
            }
            return flags
        }
    }

    /**
     * Clears logoRequested so logos can be requested again, detaches the listener from every
     * record, and sends only the records whose unsubscribe returned true.
     */
    override fun onUnsubscribe() {
        logoRequested.clear()

        val orderRecords = records.mapNotNull { record -> filterDetachedRecords(record, orderRecordListener) }
        removeRecords(orderRecords)
        records.clear()
    }

    override fun onSubscribe() {
        // Runs first so that the records and previews are built from the group's current orders
        // rather than from the earlier state.
        refreshOrders()

        records.addAll(viewState.value.orders.map { order ->
            Control.getInstance().getRecord(order.primaryQuote.contract())
        })

        // Keeps only the records whose subscribe call returned true and sends them as one list.
        val orderRecords = records.mapNotNull { record -> filterAttachedRecords(record, orderRecordListener) }
        removeRecords(orderRecords)

        subscribePreviews()
    }

    fun subscribePreviews() {
        for (order in viewState.value.orders) {
            // An order gets a preview when its submitId or its errorCode is empty. The value
            // sendMessage returns is stored in errorCode, and previewListener matches each reply
            // against it.
            if (StringUtils.isEmpty(order.submitId) || StringUtils.isEmpty(order.errorCode)) {
                val preview = OrderPreview.newSubmitMessageFromOrder(order.order)
                order.errorCode = Control.getInstance().sendMessage(preview, PreviewForwarder(previewListener))
            }
        }
    }

    fun removeRecords(list: List<Record>) {
        // An empty list sends nothing.
        if (list.isNotEmpty()) {
            Control.getInstance().sendRecordsList(list)
        }
    }

    fun filterDetachedRecords(record: Record, listener: ContractProvider): Record? {
        // Returns the record when unsubscribe reports true and null otherwise, so that mapNotNull
        // keeps only those records.
        return if (record.unsubscribe(listener, true)) {
            record
        } else null
    }

    fun filterAttachedRecords(record: Record, listener: ContractProvider): Record? {
        return if (record.subscribe(listener, true)) {
            record
        } else null
    }

    override fun bindActivity(activity: Activity) {
    }

    override fun bindFragment(fragment: BaseFragmentHost) {
        super.bindFragment(fragment)
        // Re-reads the group after the base binding so the newly bound fragment starts from the
        // current orders.
        refreshOrders()
    }

    override fun unbindActivity(activity: Activity) {
    }

    /**
     * The screen shows again, e.g. back from the ticket that staged the group's other order: the
     * data stay subscribed meanwhile, so the rows are read from the group again here.
     */
    override fun onFragmentResumed(host: BaseFragmentHost) {
        refreshOrders()
    }

    /**
     * Writes each description of a preview into the order. A profit taker fills cancelId and
     * modifyId, a stop loss fills stateId and statusId, and a null bracket type fills submitId and
     * fillId; any other type is skipped. If either argument is null, nothing happens.
     */
    private fun applyOrderDescriptions(preview: OneCancelsAnotherPreview?, order: OcaOrder?) {
        preview ?: return
        order ?: return

        preview.descriptions.forEach { orderDescription ->
            val bracketType = AttachedOrderType.getById(orderDescription.bracketType ?: "")
            // A missing desc is shown as a dash.
            val description = orderDescription.desc ?: "—"
            val pricesStatus = orderDescription.prcs

            when (bracketType) {
                AttachedOrderType.PROFIT_TAKER -> {
                    order.cancelId = description
                    order.modifyId = pricesStatus
                }

                AttachedOrderType.STOP_LOSS -> {
                    order.stateId = description
                    order.statusId = pricesStatus
                }

                null -> {
                    order.submitId = description
                    order.fillId = pricesStatus

                }
            }
        }
        // Posts a fresh state with a new ordersUpdatedEvent after the writes.
        refreshOrders()
    }

    fun getViewState(): ObservableState<OneCancelsAnotherViewState> {
        return viewState
    }

    /**
     * Handles preview replies on the UI thread. A non-null reply's JSON payload is parsed and
     * applied to the order whose errorCode equals the reply's primary text. Errors are only
     * logged.
     */
    private val previewListener = object : PreviewCallback {
        override fun onResult(preview: OrderPreview.PreviewMessage?) {
            BaseUIUtil.runOnUiThread {
                logger().log(".onOrderPreviewData: $preview")
                if (preview != null) {
                    val payload: String = preview.jsonPayload()
                    val rules = JsonUtils.fromJson(payload, OneCancelsAnotherPreview::class.java)
                    // When no order matches, this is null, and applyOrderDescriptions ignores it.
                    val child = viewState.value.orders
                            .find { order -> StringUtils.equals(preview.getPrimaryText(), order.errorCode) }
                    applyOrderDescriptions(rules, child)
                }
            }
        }

        override fun onError(errorMessage: String?) {
            BaseUIUtil.runOnUiThread {
                logger().err(errorMessage)
            }
        }

    }

    fun removeOrder(localOrderId: String) {
        // The manager is changed first so that the refresh reads the group without this order.
        OcaGroupManager.getInstance().removeChild(localOrderId)
        refreshOrders()
    }

    private fun refreshOrders() {

        val list = OcaGroupManager.getInstance().orders()


        list.forEach { order ->

            val companyName = order.primaryQuote.contract().conid()
            val primarySecType = order.primaryQuote.secType
            // A null loadedLogo for an id not yet in logoRequested marks the id and then requests
            // the logo by id with the current theme's logo id. Later misses for the same id are
            // skipped.
            CompanyLogoManager.getInstance().requestLogoByName(companyName, LOGO_TYPE, "oca subscription") { loadedLogo ->
                if (loadedLogo == null && !logoRequested.getOrDefault(companyName, false)) {
                    logoRequested[companyName] = true

                    val logoId = ThemeUtils.getThemeType(AppFacade.getPlatformAccess().instance()).idForLogo
                    CompanyLogoManager.getInstance().requestLogoForId(order.primaryQuote, LOGO_TYPE, logoId)
                }
            }
        }

        // isModified is true whenever the group manager reports it is not synced. Each refresh
        // also posts a new ordersUpdatedEvent.
        viewState.value = viewState.value.copy(orders = list,
                isModified = !OcaGroupManager.getInstance().isSynced(),
                ordersUpdatedEvent = EmptyHolder())
    }

    fun isModified(): Boolean {
        return viewState.value.isModified
    }

    fun refreshModified() {
        // Recomputes only the modified flag and leaves the orders and the pending event unchanged.
        viewState.value = viewState.value.copy(isModified = !OcaGroupManager.getInstance().isSynced())
    }

    fun clearOrdersUpdatedEvent() {
        // Sets the field on the current state in place rather than assigning a new state.
        viewState.value.ordersUpdatedEvent = null
    }

    override fun loggerName() = "OneCancelsAnotherOrderSubscription"
}
