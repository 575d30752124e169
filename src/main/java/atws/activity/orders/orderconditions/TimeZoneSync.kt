/*
 * Gets the time zone for a contract and answers the listener at most once per instance. start asks
 * OrderUiUtils.helper for it and arms a 3000 ms timer, and whichever comes first wins. On timeout,
 * the device default zone is sent and the contract is kept in a shared pending set, so later
 * starts for that contract report the default at once.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import utils.OrderUiUtils
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

class TimeZoneSync(
    private val contractConIdEx: String,
    private val listener: TimeZoneListener
) {
    private var timeZoneSent = false
    private var timer: Timer? = null
    private val timeZone = OrderConditionsAsyncInitialParams(TimeZone.getDefault().id)

    /**
     * A TimerTask can be scheduled only once, so start must run only once per instance.
     */
    private val timeoutTask = object : TimerTask() {
        override fun run() {
            BaseTwsPlatform.post(::onTimeout)
        }

        private fun onTimeout() {
            timer?.cancel()
            if (!timeZoneSent) {
                timeZoneSent = true
                pendingContracts.add(contractConIdEx)
                listener.onTimeZone(timeZone)
            }
        }
    }

    fun start() {
        if (pendingContracts.contains(contractConIdEx)) {
            timeZoneSent = true
            listener.onTimeZone(timeZone)
        }
        timer = Timer().also { it.schedule(timeoutTask, 3000) }
        OrderUiUtils.helper.requestTimeZone(contractConIdEx, ::onTimeZoneChanged)
    }

    private fun onTimeZoneChanged(timeZoneString: String) {
        if (!timeZoneSent) {
            timeZoneSent = true
            timeoutTask.cancel()
            timer?.cancel()
            listener.onTimeZone(OrderConditionsAsyncInitialParams(timeZoneString))
        }
    }

    companion object {
        private val pendingContracts = mutableSetOf<String>()

        @JvmStatic
        fun clearPending() {
            pendingContracts.clear()
        }
    }

    interface TimeZoneListener {
        fun onTimeZone(timeZone: OrderConditionsAsyncInitialParams)
    }
}
