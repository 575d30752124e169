package app.camera3

import android.util.Log
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer

/**
 * An [Consumer] of [VideoRecordEvent]s which can be switched off.
 */
class VideoRecordEventConsumer(private val onEvent: (VideoRecordEvent) -> Unit) : Consumer<VideoRecordEvent?> {
    /**
     * @brief Deprecate listener.
     * @detail if it is deprecate, it will not react on the consumed event.
     */

    private var isActive = true

    /**
     * One-way switch: nothing turns it back on, so a deactivated consumer stays silent for good.
     */
    fun deactivate() {
        isActive = false
    }

    /**
     * Null events are dropped without logging. Events arriving after deactivate are logged and
     * dropped.
     */
    override fun accept(value: VideoRecordEvent?) {
        if (value != null) {
            if (isActive) {
                onEvent.invoke(value)
            } else {
                Log.w(TAG, "Observer is inactive. Ignoring event: $value")
            }
        }
    }

    companion object {
        private const val TAG = "VideoRecEventsConsumer"
    }
}
