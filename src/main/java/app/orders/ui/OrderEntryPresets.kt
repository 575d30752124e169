package app.orders.ui

import android.os.Bundle
import atws.shared.activity.orders.OrderIntentArgs
import atws.shared.activity.orders.OrderValueKey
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

    fun getPresetOrderType(): String? = getOrderParams()?.getCode()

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

    /** The price the ticket starts with (0 when none was given). */
    fun getInitialValue(): Double = getOrderPreset() ?: 0.0

    fun record(): Record = getRecord()

    /** The ticket was opened to preview the order. */
    fun isPreview(): Boolean = data.getBoolean(PREVIEW, false)

    /** The ticket was opened in the advanced (full) order entry mode. */
    fun isAdvanced(): Boolean = data.getBoolean(ADVANCED, false)

    /** The order reference the caller tags the order with. */
    fun getOrderReference(): String? = data.getString(ORDER_REFERENCE)

    /** The preview may refresh its market data snapshot. */
    fun isSnapshotRefreshAllowed(): Boolean = data.getBoolean(SNAPSHOT_REFRESH, false)

    /** An existing order is opened (it has an order id). */
    fun isOrderActive(): Boolean = hasOrderId()

    /** The order rules came with the intent already. */
    fun isRulesLoaded(): Boolean = data.getBoolean(RULES_LOADED, false)

    /** The ticket was opened with unsaved changes. */
    fun isDirty(): Boolean = data.getBoolean(DIRTY, false)

    /** The message the ticket shows when opened. */
    fun getMessage(): String? = data.getString(MESSAGE)

    /** The record the ticket was opened from before this contract. */
    fun getLastRecord(): Record? = getParentRecord()

    fun getSymbolText(): String? = getSymbol()

    /** The order value the ticket was opened for; an empty key when none was given. */
    fun getOrderValueKey(): OrderValueKey = data.getSerializable(ORDER_VALUE_KEY) as OrderValueKey? ?: OrderValueKey(null, false)

    /** The ticket's controls take input; absent means enabled. */
    val isEnabled: Boolean
        get() = data.getBoolean(ENABLED, true)

    /**
     * Derived from the record's account, not from an intent extra.
     */
    override val isFaOrder: Boolean
        get() = ExchangeUtils.isFa(record.account)

    private companion object {
        // Extra keys chosen here, after OrderIntentArgs' "atws.act.order." extras.
        const val PREVIEW = "atws.act.order.preview"
        const val ADVANCED = "atws.act.order.advanced"
        const val ORDER_REFERENCE = "atws.act.order.orderReference"
        const val SNAPSHOT_REFRESH = "atws.act.order.snapshotRefresh"
        const val ENABLED = "atws.act.order.enabled"
        const val RULES_LOADED = "atws.act.order.rulesLoaded"
        const val DIRTY = "atws.act.order.dirty"
        const val MESSAGE = "atws.act.order.message"
        const val ORDER_VALUE_KEY = "atws.act.order.orderValueKey"
    }
}
