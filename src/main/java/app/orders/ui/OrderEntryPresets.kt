package app.orders.ui

import android.os.Bundle
import atws.shared.activity.orders.OrderIntentArgs
import control.ExchangeUtils
import control.Record
import orders.OrderTypeToken

class OrderEntryPresets(data: Bundle) : OrderIntentArgs(data) {
    /**
     * Falls back to false when the extra is absent.
     */
    fun shouldIgnorePresetErrors(): Boolean =
        intent.getBooleanExtra("atws.activity.order.entry.ignore.presets.errors", false)

    fun getSide(): Char = getOrderSide()

    fun side(): Char = getOrderSide()

    fun isPositionClose(): Boolean = isOrderClose()

    fun isClosePosition(): Boolean = isOrderClose()

    fun getPresetQuantity(): Double = getPresetSize()

    fun getPresetOrderType(): OrderTypeToken? = getOrderParams()

    /** The record of the contract the ticket trades, under the names the focused editor reads it. */
    fun getContractRecord(): Record = getRecord()

    fun getContractInfo(): Record = getRecord()

    fun contract(): Record = getRecord()

    fun contractInfo(): Record = getRecord()

    fun getSymbol(): String? = getRecord().getSymbol()

    /** The record the order goes to: the event contract side's instrument when one is chosen. */
    fun getTargetRecord(): Record? = getRecordForSide()

    fun getUnderlyingRecord(): Record? = getParentRecord()

    /** Where the ticket was opened from. */
    fun getOrigin(): String? = data.getString("atws.act.contractdetails.orderOrigin")

    fun getSource(): String? = getOrigin()

    /**
     * Derived from the record's account, not from an intent extra.
     */
    override val isFaOrder: Boolean
        get() = ExchangeUtils.isFa(record.account)
}
