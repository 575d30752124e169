/*
 * Models the backend's list of watchlists and converts it to and from JSON shaped as a
 * "watchlists" array of objects with "id", "name" and "hash". toJson and parse use the same keys,
 * so a stored response parses back to an equal list.
 */
package watchlist

import org.json.JSONArray
import org.json.JSONObject
import utils.mapObjects

data class WatchlistListResponse(
    val watchlists: List<Watchlist>
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        val jsonArray = JSONArray()
        watchlists.forEach {
            jsonArray.put(it.toJson())
        }
        json.put("watchlists", jsonArray)
        return json
    }

    companion object {

        fun parse(jsonObject: JSONObject): WatchlistListResponse {
            // getJSONArray, getString and getInt throw JSONException on a missing or mistyped key,
            // so parse yields either the whole list or an exception.
            val wls = jsonObject.getJSONArray("watchlists")
            return WatchlistListResponse(wls.mapObjects { Watchlist.parse(it) })
        }
    }

    data class Watchlist(val id: String, val name: String, val hash: Int) {

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("id", id)
                put("name", name)
                put("hash", hash)
            }
        }

        companion object {

            fun parse(jsonObject: JSONObject): Watchlist {
                return Watchlist(
                    id = jsonObject.getString("id"),
                    name = jsonObject.getString("name"),
                    hash = jsonObject.getInt("hash")
                )
            }
        }
    }
}
