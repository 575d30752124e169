package impactorder

import atws.impact.orders.ImpactFocusedOrderEditFragment
import atws.shared.util.BaseUIUtil
import control.Record
import control.RecordListener

/**
 * Passes the record updates of the focused order screen to the screen on the UI thread while it
 * is enabled. Updates that come in faster than the screen takes them are folded: only the latest
 * record is passed on. reset() drops an update that is still waiting.
 */
class ImpactEventHelper(private val fragment: ImpactFocusedOrderEditFragment) {

    @Volatile
    var enabled: Boolean = false

    @Volatile
    private var pending: Record? = null

    val listener: RecordListener = object : RecordListener {
        override fun onRecordChanged(record: Record) {
            if (!enabled) {
                return
            }
            val alreadyPosted = synchronized(this@ImpactEventHelper) {
                val posted = pending != null
                pending = record
                posted
            }
            if (!alreadyPosted) {
                BaseUIUtil.runOnUiThread { deliver() }
            }
        }
    }

    private fun deliver() {
        val record = synchronized(this) {
            val taken = pending
            pending = null
            taken
        } ?: return
        if (enabled && fragment.isAdded) {
            fragment.handleRecordUpdate(record)
        }
    }

    fun reset() {
        pending = null
    }
}
