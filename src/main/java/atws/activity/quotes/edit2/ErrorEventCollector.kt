/*
 * Shows each non-null error event's message as a long toast, after first clearing that event from
 * the fragment's subscription; a null event does nothing.
 */
package atws.activity.quotes.edit2

import android.widget.Toast

class ErrorEventCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(event: WatchlistEditorSubscription.ErrorEvent?) {
        if (event != null) {
            fragment.subscription.clearErrorEvent()

            Toast.makeText(fragment.requireContext(), event.message, Toast.LENGTH_LONG).show()
        }
    }
}
