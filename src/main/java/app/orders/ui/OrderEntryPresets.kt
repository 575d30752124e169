package app.orders.ui

import android.os.Bundle
import atws.shared.activity.orders.OrderIntentArgs
import control.ExchangeUtils

class OrderEntryPresets(data: Bundle) : OrderIntentArgs(data) {
    /**
     * Falls back to false when the extra is absent.
     */
    fun shouldIgnorePresetErrors(): Boolean =
        intent.getBooleanExtra("atws.activity.order.entry.ignore.presets.errors", false)

    /**
     * Derived from the record's account, not from an intent extra.
     */
    override val isFaOrder: Boolean
        get() = ExchangeUtils.isFa(record.account)
}
