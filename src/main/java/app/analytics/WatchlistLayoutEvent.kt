/*
 * Reports which watchlist layout is in use. trackView returns early when hasBeenTracked reports
 * the companion's class as already tracked; otherwise it builds one WatchlistLayoutEvent and
 * passes it to sendEvent under that same class.
 */
package app.analytics

import atws.activity.quotes.simplified.SimplifiedWatchlistFragment
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import telemetry2.TelemetryEvent

class WatchlistLayoutEvent(
    component: String,
    action: String,
    @SerializedName("mode") @Expose private val mode: String
) : TelemetryEvent(component, action) {

    companion object {

        @JvmStatic
        fun trackView() {
            if (TelemetryEvent.hasBeenTracked(Companion::class.java)) return
            TelemetryEvent.sendEvent(createEvent(createSimplifiedWatchlist = SimplifiedWatchlistFragment.useSimplifiedWatchlist()), Companion::class.java)
        }

        private fun createEvent(createSimplifiedWatchlist: Boolean): WatchlistLayoutEvent {
            // The mode is "list" when the simplified watchlist is in use and "table" otherwise.
            // The component and action strings are fixed.
            return WatchlistLayoutEvent("watchlist_view", "instrument_list_layout", mode = if (createSimplifiedWatchlist) "list" else "table")
        }
    }
}
