package atws.shared.activity.orders

import android.content.Intent
import android.os.Bundle
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import control.Control
import control.EventContractData
import control.ExchangeUtils
import control.Record
import control.TradeAction
import orders.OrderTypeToken

/**
 * What an order ticket was opened with: the extras of its intent (the fragment arguments), read
 * through named getters. The contract, side, order id and event side can change while the ticket
 * is open; they are written back into the same bundle, so the screen's restart intent carries them.
 */
open class OrderIntentArgs(val data: Bundle) {

    /**
     * The arguments as an intent, for the callers that read them as intent extras.
     */
    @get:JvmName("intentValue")
    val intent: Intent = Intent().putExtras(data)

    fun getIntent(): Intent = intent

    /**
     * The record of the contract the ticket trades.
     */
    @get:JvmName("recordValue")
    val record: Record
        get() = getRecord()

    /**
     * An order for an FA account (an allocation group or profile), from the account extra.
     */
    open val isFaOrder: Boolean
        get() = ExchangeUtils.isFa(data.getString(ACCOUNT))

    fun getArgs(): ContractSelectedParcelable? = data.getParcelable(CONTRACT)

    fun getRecord(): Record = checkNotNull(getArgs()) { "order ticket opened without contract" }.toRecord()

    /**
     * The record the order was opened on: the combo's record when the ticket was opened from a
     * combo, else the contract's.
     */
    fun getSelectedRecord(): Record {
        val comboConid = data.getString(COMBO_CONID)
        return if (StringUtils.isNotEmpty(comboConid)) Control.getInstance().getRecordByConid(comboConid) else getRecord()
    }

    /**
     * For an event contract with a chosen side, the record of that side's instrument; otherwise the
     * selected record.
     */
    fun getRecordForSide(): Record? {
        val record = getSelectedRecord()
        val side = getEventSide() ?: return record
        val eventData = record.getEventContractData() ?: return record
        val instrument = if (side == EventContractData.Side.YES) eventData.yesInstrument else eventData.noInstrument
        return if (instrument != null) Control.getInstance().getRecord(instrument) else record
    }

    fun getEffectiveRecord(): Record? = getRecordForSide()

    /**
     * The record of the contract shown before the ticket switched to its overnight variant.
     */
    fun getParentRecord(): Record? = data.getParcelable<ContractSelectedParcelable>(PREVIOUS_CONTRACT)?.toRecord()

    /**
     * The id of the order being modified; null (or 0 in older intents) for a new order.
     */
    fun getOrderId(): Long? = if (data.containsKey(ORDER_ID)) data.getLong(ORDER_ID) else null

    fun setOrderId(orderId: Long?) {
        if (orderId != null) {
            data.putLong(ORDER_ID, orderId)
            intent.putExtra(ORDER_ID, orderId)
        } else {
            data.remove(ORDER_ID)
            intent.removeExtra(ORDER_ID)
        }
    }

    fun hasOrderId(): Boolean = getOrderId().let { it != null && it != 0L }

    /**
     * The buy/sell code; UNKNOWN's code when the intent names no side.
     */
    fun getOrderSide(): Char = data.getChar(SIDE, TradeAction.UNKNOWN.code)

    fun getEventSide(): EventContractData.Side? = EventContractData.Side.side(data.getString(EVENT_SIDE))

    fun setEventSide(side: EventContractData.Side?) {
        data.putString(EVENT_SIDE, side?.codeName)
        intent.putExtra(EVENT_SIDE, side?.codeName)
    }

    fun isOrderClose(): Boolean = data.getBoolean(CLOSE, false)

    /**
     * An order that only becomes active with its parent: a child of an attached (bracket) order.
     */
    fun isConditionalOrder(): Boolean = data.getParcelable<OrderDataParcelable>(ORDER_DATA)?.getParentOrderId() != null

    /**
     * No account was given: the account row shows a placeholder until one is chosen.
     */
    fun isAccountPlaceholder(): Boolean = StringUtils.isEmpty(data.getString(ACCOUNT)) && data.getSerializable(ACCOUNT_DATA) == null

    /**
     * The key of the traded contract: the combo's conid when opened from a combo, else the record's.
     */
    fun getContractKey(): String? = data.getString(COMBO_CONID)?.takeIf { it.isNotEmpty() } ?: getRecord().getConidExchange()

    /**
     * The order type the ticket was asked to start with.
     */
    fun getOrderParams(): OrderTypeToken? = data.getString(ORDER_TYPE)?.let { OrderTypeToken.fromCode(it) }

    /**
     * The price the ticket starts with: an existing order's price, else the initial price.
     */
    fun getOrderPreset(): Double? = when {
        data.containsKey(DOMINANT_PRICE) -> data.getDouble(DOMINANT_PRICE)
        data.containsKey(INITIAL_PRICE) -> data.getDouble(INITIAL_PRICE)
        else -> null
    }

    /**
     * The size the ticket starts with; 0 when none was given.
     */
    fun getPresetSize(): Double = data.getDouble(SIZE, 0.0)

    fun getWebDrivenExtras(): BaseOrderFragment.OrderStatePair? =
        data.getSerializable(WEB_DRIVEN_EXTRAS) as BaseOrderFragment.OrderStatePair?

    private companion object {
        const val CONTRACT = "atws.contractdetails.data"
        const val PREVIOUS_CONTRACT = "atws.contractdetails.data.previous"
        const val COMBO_CONID = "atws.activity.order.open.combo.conid"
        const val ORDER_ID = "atws.act.order.orderId"
        const val ORDER_DATA = "atws.act.order.orderData"
        const val ORDER_TYPE = "atws.act.order.orderType"
        const val SIDE = "atws.act.contractdetails.orderSide"
        const val EVENT_SIDE = "atws.act.contractdetails.orderEventSide"
        const val CLOSE = "atws.act.contractdetails.orderClose"
        const val SIZE = "atws.act.contractdetails.orderSize"
        const val ACCOUNT = "atws.act.order.account"
        const val ACCOUNT_DATA = "atws.act.order.account.data"
        const val DOMINANT_PRICE = "atws.act.order.dominant_price"
        const val INITIAL_PRICE = "atws.act.order.initial_dominant_price"
        const val WEB_DRIVEN_EXTRAS = "atws.act.order.webDrivenExtras"
    }
}
