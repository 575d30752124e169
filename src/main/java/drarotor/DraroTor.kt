/*
 * Keeps string, string-set, int and boolean values in four in-memory maps keyed by string, shared
 * through one object and not persisted by this code. Missing strings and ints read as null, and
 * missing booleans read as false. clearAll empties all four maps at once.
 */
package drarotor

internal object DraroTor {
    private val stringValues: MutableMap<String, String> = HashMap()
    private val stringSetValues: MutableMap<String, MutableSet<String>> = HashMap()
    private val intValues: MutableMap<String, Int> = HashMap()
    private val boolValues: MutableMap<String, Boolean> = HashMap()

    @JvmStatic
    fun getString(key: String): String? {
        return stringValues[key]
    }

    @JvmStatic
    fun putString(key: String, value: String) {
        stringValues[key] = value
    }

    @JvmStatic
    fun getStringSet(key: String): MutableSet<String> {
        // Creates and stores an empty set on first read and returns the stored set itself, so any
        // changes the caller makes are kept.
        return stringSetValues.getOrPut(key) { mutableSetOf() }
    }

    @JvmStatic
    fun getInt(key: String): Int? {
        return intValues[key]
    }

    @JvmStatic
    fun putInt(key: String, value: Int) {
        intValues[key] = value
    }

    @JvmStatic
    fun getBoolean(key: String): Boolean {
        return boolValues[key] ?: false
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        boolValues[key] = value
    }

    @JvmStatic
    fun clearAll() {
        boolValues.clear()
        intValues.clear()
        stringValues.clear()
        stringSetValues.clear()
    }
}
