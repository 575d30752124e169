/*
 * A non-null no-changes event is cleared from the subscription, then finishes the fragment's host
 * activity; a null event leaves everything as is.
 */
package atws.activity.quotes.edit2

class NoChangesEventCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(event: WatchlistEditorSubscription.NoChangesEvent?) {
        if (event != null) {
            fragment.subscription.clearNoChangesEvent()
            fragment.requireActivity().finish()
        }
    }
}
