/*
 * One-shot telemetry base: sendEvent passes the event to the parameters sink, then stores true
 * under the given class name. isSuppressed reads that same key, so senders can skip later events.
 */
package telemetry2

import control.Control
import drarotor.DraroTor

abstract class TelemetryEvent(val component: String, val action: String) {
    companion object {
        fun isSuppressed(classRef: Class<*>): Boolean = DraroTor.getBoolean(classRef.name)

        /** Whether an event of the class was sent already (and is suppressed since). */
        @JvmStatic
        fun hasBeenTracked(classRef: Class<*>): Boolean = isSuppressed(classRef)

        private fun suppress(classRef: Class<*>) {
            DraroTor.putBoolean(classRef.name, true)
        }

        @JvmStatic
        fun sendEvent(holder: TelemetryEvent, classRef: Class<*>) {
            Control.instance().parametersSink().send(holder)
            suppress(classRef)
        }
    }
}
