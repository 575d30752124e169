/*
 * Suppresses repeated launches of the same activity component within 500 ms. shouldDebounce takes
 * the Intent's component and passes it to isDebounced, which, under a lock, keeps only the most
 * recently accepted component and its time.
 */
package atws.activity.base

import android.content.Intent
import app.logging.Logger
import utils.PrefixedLogger2
import java.util.HashMap
import kotlin.math.abs

class DebouncedIntentManager {
    private val lastIntentTimes = HashMap<Any, Long>()
    private val lock = Any()

    /**
     * Accepting a component clears the map, so the quick sequence A, B, A all passes. A suppressed
     * call does not refresh the time: accepted at 0 ms, suppressed at 300 ms, accepted again at
     * 600 ms.
     */
    private fun isDebounced(intent: Any): Boolean {
        val currentTime = System.currentTimeMillis()
        synchronized(lock) {
            val lastTime = lastIntentTimes[intent]
            return if (lastTime != null && abs(currentTime - lastTime) <= 500) {
                true
            } else {
                lastIntentTimes.clear()
                lastIntentTimes[intent] = currentTime
                false
            }
        }
    }

    fun shouldDebounce(intent: Intent?): Boolean {
        // Intents without a component are never debounced.
        val component = intent?.component ?: return false
        val shouldDebounce = isDebounced(component)
        if (shouldDebounce) {
            logger.debug("Debounced intent. Calls of ${intent?.component} too close in time")
        }
        return shouldDebounce
    }

    companion object {
        private val logger: Logger = PrefixedLogger2("DebouncedIntentManager")
    }
}
