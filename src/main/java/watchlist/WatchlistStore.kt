/*
 * Keeps an ordered, mutable copy of the user's watchlists, loaded from persistent settings as JSON
 * written by WatchlistListResponse.toJson. moveToFront persists at once; removeMatching and
 * updateFrom change only memory until save is called.
 */
package watchlist

import atws.shared.persistent.PersistentSettings
import org.json.JSONObject
import utils.associateMutable
import utils.moveElement

class WatchlistStore(val userPersistentStorage: PersistentSettings) {

    val watchlists: MutableList<WatchlistListResponse.Watchlist> =
        userPersistentStorage.storedWatchlists()?.let {
            WatchlistListResponse.parse(JSONObject(it)).watchlists.toMutableList()
        } ?: mutableListOf()

    fun moveToFront(watchlistId: String) {
        val index = watchlists.indexOfFirst { wl -> wl.id == watchlistId }
        if (index == -1) {
            return
        }
        watchlists.moveElement(index, 0)
        save()
    }

    /**
     * This does not save, unlike moveToFront.
     */
    fun removeMatching(watchlistId: String): Boolean {
        return watchlists.removeIf { wl -> wl.id == watchlistId }
    }

    fun save() {
        userPersistentStorage.storeWatchlists(WatchlistListResponse(watchlists).toJson().toString())
    }

    // Refreshes known watchlists in place, drops those missing from the response and puts new ones first
    fun updateFrom(watchlistListResponse: WatchlistListResponse) {
        // Example: stored [A, B, C], response [C', D]: A and B stay in toFlush and are removed, C
        // becomes C' in place, and D is inserted at the front, giving [D, C'].
        val old = watchlists.associateMutable { it.id to it }

        val toFlush = old.toMutableMap()
        val toAddFirst = mutableListOf<WatchlistListResponse.Watchlist>()

        watchlistListResponse.watchlists.forEach { wl ->
            if (!old.containsKey(wl.id)) {
                toAddFirst.add(wl)
            } else {
                old[wl.id] = wl
            }
            toFlush.remove(wl.id)
        }
        // Walking backwards keeps the remaining indices valid while removeAt shifts later
        // elements.
        for (i in watchlists.indices.reversed()) {
            val wl = watchlists[i]
            when {
                toFlush[wl.id] != null -> watchlists.removeAt(i)
                else -> watchlists[i] = old[wl.id]!!
            }
        }

        watchlists.addAll(0, toAddFirst)
    }
}
