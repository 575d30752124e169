package keyvalue

/**
 * Reads the "key:flag" pieces of a stored list, where the flag is 1 or 0.
 */
object KeyValueParser {

    /**
     * "id:1" gives ("id", true) and "id:0" gives ("id", false); a piece without a key or without
     * a 0/1 flag gives null.
     */
    @JvmStatic
    fun toKeyValuePair(text: String): Pair<String, Boolean>? {
        val separator = text.lastIndexOf(':')
        if (separator <= 0) {
            return null
        }
        val key = text.substring(0, separator).trim()
        return when (text.substring(separator + 1).trim()) {
            "1" -> key to true
            "0" -> key to false
            else -> null
        }
    }
}
