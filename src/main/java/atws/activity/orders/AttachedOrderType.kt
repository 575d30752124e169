/*
 * Maps attached order codes to enum values and their icons. getById scans the entries in order and
 * returns null for an unknown or null code: "SL" gives STOP_LOSS, and "TP" gives null.
 */
package atws.activity.orders

import app.resources.ResourceIds

/**
 * Set of order types.
 */
enum class AttachedOrderType(val id: String, val iconResId: Int) {
    PROFIT_TAKER("PT",ResourceIds.profitTakerIcon), // Profit taker
    STOP_LOSS("SL",ResourceIds.stopLossIcon); // Stop loss order

    companion object {
        @JvmStatic
        fun getById(id: String?): AttachedOrderType? {
            for (type in entries) {
                if (type.id == id) {
                    return type
                }
            }
            return null
        }
    }
}
