/*
 * Sends a quote details event, once while its suppression key is unset, recording whether the web
 * app or native full chart was shown.
 */
package telemetry2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FullChartTelemetryEvent(component: String, action: String, @Expose @SerializedName("full_chart") private val fullChart: String) : TelemetryEvent(component, action) {
    companion object {
        @JvmStatic
        fun sendFullChartTelemetry(isWebapp: Boolean) {
            // Inside the companion, javaClass is the companion's class, so that name is both
            // checked here and stored by sendEvent.
            if (isSuppressed(javaClass)) {
                return
            }

            sendEvent(createEvent(isWebapp), javaClass)
        }

        private fun createEvent(isWebapp: Boolean): FullChartTelemetryEvent {
            return FullChartTelemetryEvent("quote.details.screen", "full_chart_telemetry", if (isWebapp) "webapp_chart" else "native_chart")
        }
    }
}
