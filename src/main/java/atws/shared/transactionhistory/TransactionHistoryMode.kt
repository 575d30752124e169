/*
 * Lists the transaction-history modes, each with a title string resource, and turns a stored name
 * back into a mode. Bundle lookup and name parsing both fall back to ALL_AVAILABLE, so callers
 * always get a mode.
 */
package atws.shared.transactionhistory

import android.os.Bundle
import app.resources.StringIds

enum class TransactionHistoryMode(val titleStringRes: Int = 0) {
    ALL_AVAILABLE(StringIds.transactionHistoryAllAvailable),
    TRANSFER_HISTORY(StringIds.transactionHistoryTransfers),
    ORDER_MANAGEMENT(StringIds.transactionHistoryOrderManagement);

    companion object {
        @JvmStatic
        val defaultMode: TransactionHistoryMode = ALL_AVAILABLE

        @JvmStatic
        fun getModeFromBundle(bundle: Bundle?): TransactionHistoryMode =
            safeGetModeByName(bundle?.getString("atws.activity.transactionhistory.mode"))

        @JvmStatic
        fun safeGetModeByName(name: String?): TransactionHistoryMode {
            return try {
                // A null name makes !! throw and an unknown name makes valueOf throw; the catch
                // handles both.
                name!!.let { valueOf(it) }
            } catch (ignored: Exception) {
                defaultMode
            }
        }
    }
}
