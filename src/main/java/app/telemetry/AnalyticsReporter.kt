package app.telemetry

import control.Control

/**
 * Telemetry events of the impact option screens.
 */
object AnalyticsReporter {
    private const val OPTIONS_SCREEN = "ImpactOptions"

    /**
     * The option chain (or the options wizard) was opened.
     */
    @JvmStatic
    fun reportOptionsOpened() {
        Control.getInstance().parametersSink.sendEventOpen(OPTIONS_SCREEN, null)
    }

    /**
     * The user tapped the option trading permission offer.
     */
    @JvmStatic
    fun reportTradingPermissionTapped() {
        Control.getInstance().parametersSink.sendEventKind("click", OPTIONS_SCREEN, "trading_permission", "request")
    }
}
