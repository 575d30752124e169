package app.sched

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.core.LiveDataUtils

/**
 * Tracks document brightness warnings.
 *
 * Requires 3 consecutive readings of TOO_DARK or TOO_BRIGHT before publishing
 * a value.
 */
internal class DocumentBrightnessMonitor {

    companion object {
        private const val REQUIRED_CONSECUTIVE = 3
    }

    /**
     * Holds no value until the first persistent warning. reset() never clears it.
     */
    private val brightnessLiveData = MutableLiveData<Boolean?>()
    private var consecutiveCount = 0
    private var lastWarning: UserAction.Document? = null

    /**
     * Called each frame to update brightness state.
     */
    fun updateBrightness(warnings: List<UserAction>) {
        // When a frame has both warnings, TOO_BRIGHT takes precedence.
        if (warnings.contains(UserAction.Document.TOO_BRIGHT)) {
            // Switching from one warning kind to the other restarts the count at 1.
            if (UserAction.Document.TOO_BRIGHT != lastWarning) {
                reset()
                lastWarning = UserAction.Document.TOO_BRIGHT
            }
            consecutiveCount++

            // Require 3 consecutive warnings, then publish false
            if (consecutiveCount >= REQUIRED_CONSECUTIVE) {
                // The count is reset right after publishing. A warning that lasts for many frames
                // therefore republishes on frames 3, 6, 9, and so on.
                LiveDataUtils.postOrSetValue(brightnessLiveData, false)
            } else {
                // Returning early keeps the partial count for the next frame.
                return
            }
        } else if (warnings.contains(UserAction.Document.TOO_DARK)) {
            if (UserAction.Document.TOO_DARK != lastWarning) {
                reset()
                lastWarning = UserAction.Document.TOO_DARK
            }
            consecutiveCount++

            // Require 3 consecutive warnings, then publish true
            if (consecutiveCount >= REQUIRED_CONSECUTIVE) {
                LiveDataUtils.postOrSetValue(brightnessLiveData, true)
            } else {
                return
            }
        }
        // Reset after publishing, or when neither warning is present
        reset()
    }

    /**
     * Emits true after a persistent TOO_DARK warning, false after a persistent TOO_BRIGHT warning.
     */
    fun getBrightnessLiveData(): LiveData<Boolean?> {
        return brightnessLiveData
    }

    /**
     * Clears only the counting state; the published brightness value stays.
     */
    fun reset() {
        consecutiveCount = 0
        lastWarning = null
    }
}
