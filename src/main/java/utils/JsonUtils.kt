package utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extension to convert elements to key-value pairs in a map with preserved order
 */
inline fun <T, K, V> Iterable<T>.associateToLinkedMap(transform: (T) -> Pair<K, V>): Map<K, V> = associateTo(LinkedHashMap(), transform)

/**
 * Calls [action] for each element, from the last one to the first one.
 */
inline fun <T> List<T>.forEachReversed(action: (T) -> Unit): Unit {
    for (index in this.indices.reversed()) {
        action(get(index))
    }
}

inline fun <T> JSONArray.mapObjects(reversed: Boolean = false, transform: (JSONObject) -> T): List<T> {
    val res = ArrayList<T>(length())
    // For length 3, reversed visits 2, 1, 0. Each element must be an object, or getJSONObject
    // throws JSONException.
    val range = if (reversed) (length() - 1) downTo 0 else 0 until length()
    for (i in range) {
        val item = getJSONObject(i)
        res.add(transform(item))
    }
    return res
}

/**
 * Unlike optString, a missing key or a value that cannot be coerced gives null instead of a
 * default.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        getString(key)
    } catch (e: JSONException) {
        null // we assume only this exception can happen
    }
}

fun JSONObject.optIntOrNull(key: String): Int? {
    return try {
        getInt(key)
    } catch (e: JSONException) {
        null // we assume only this exception can happen
    }
}

fun JSONObject.optDoubleOrNull(key: String): Double? {
    return try {
        getDouble(key)
    } catch (e: JSONException) {
        null // we assume only this exception can happen
    }
}

fun JSONObject.optBooleanOrNull(key: String): Boolean? {
    return try {
        getBoolean(key)
    } catch (e: JSONException) {
        null // we assume only this exception can happen
    }
}

/**
 * The comparator receives the elements, not the sort values, so it must order them consistently
 * with sortValueFor.
 */
fun <T : Any, K : Comparable<*>> nullsLastComparator(comparator: Comparator<T>,  sortValueFor: (T) -> K?): Comparator<T> {
    return Comparator { o1, o2 ->
        val v1 = sortValueFor(o1)
        val v2 = sortValueFor(o2)

        when {
            v1 === v2 -> 0  // covers both v1 == null && v2 == null, and identity returning 0,
            // A null value sorts after any non-null one. With natural order, values 3, null, 1
            // sort as 1, 3, null.
            v1 == null -> 1
            v2 == null -> -1
            else -> {
                // when sort value type is known to be `Comparable<T>` we could evaluate `compareBy(sortValueFor)`
                comparator.compare(o1, o2)
            }
        }
    }
}
