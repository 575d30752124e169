/*
 * Keeps per-type usage counters in one JSON object saved through the current user's
 * PersistentSettings. Each counter sits under its type name plus "_COUNTER" as an object with a
 * count "v" and a processed flag "p". Every public call reads the current storage, gets the object
 * through loadCounters, lets the CounterType read or change it, and writes the whole object back
 * as text after each change. With no current storage, reads fall back to 0 or true and changes are
 * skipped.
 */
package atws.shared.app

import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.UserPersistentStorage
import app.logging.StringUtils
import control.Control
import org.json.JSONException
import org.json.JSONObject
import utils.CommonUtils2

object CounterMgr {
    /**
     * The parsed counters are shared by all calls and are not keyed by storage, so clearCache must
     * run before another storage's counters can be read.
     */
    private var cachedJson: JSONObject? = null

    @JvmStatic
    fun getCount(counterType: CounterType): Int {
        return UserPersistentStorage.current()?.let {
            counterType.count(loadCounters(it))
        } ?: 0
    }

    @JvmStatic
    fun increment(counterType: CounterType) {
        UserPersistentStorage.current()?.let { pt ->
            loadCounters(pt).run {
                counterType.increase(this)
                pt.saveCountersJson(this.toString())
            }
        }
    }

    @JvmStatic
    fun markProcessed(counterType: CounterType, f: Boolean) {
        UserPersistentStorage.current()?.let { pt ->
            loadCounters(pt).run {
                counterType.processed(this, f)
                pt.saveCountersJson(this.toString())
            }
        }
    }

    @JvmStatic
    fun isProcessed(counterType: CounterType): Boolean {
        return UserPersistentStorage.current()?.let { pt ->
            counterType.processed(loadCounters(pt))
        } ?: true
    }

    @JvmStatic
    fun clearCache() {
        cachedJson = null
    }

    @JvmStatic
    fun resetCounter(counterType: CounterType) {
        UserPersistentStorage.current()?.let { pt ->
            loadCounters(pt).run {
                counterType.reset(this, pt)
                pt.saveCountersJson(this.toString())
            }
        }
    }

    fun loadCounters(pt: PersistentSettings): JSONObject {
        // Changes made through the returned object land in the cache at once, so the cache and the
        // saved text stay alike.
        cachedJson?.let { return it }

        val jsonString = pt.countersJson()
        // Empty text and text that fails to parse both start from an empty object; the parse error
        // is only logged.
        cachedJson = try {
            if (StringUtils.isNotEmpty(jsonString)) JSONObject(jsonString) else JSONObject()
        } catch (e: JSONException) {
            CommonUtils2.logException(e)
            JSONObject()
        }
        return cachedJson!!
    }

    enum class CounterType(val maximumValue: Int) {
        LOGIN(Int.MAX_VALUE),
        ORDER_SUBMIT(6) {
            override fun increase(root: JSONObject) {
                increase(root, Control.instance().orderSubmitProcessed())
            }
        };

        open fun reset(root: JSONObject, storage: PersistentSettings) {
            root.remove(counterName)
        }

        val counterName: String
            get() = name + "_COUNTER"

        companion object {
            private const val VALUE = "v"
            private const val PROCESSED = "p"
        }

        open fun increase(root: JSONObject) {
            increase(root, false)
        }

        /**
         * Sets the flag, then adds one, keeping the new count only while it stays within
         * maximumValue. For example, an ORDER_SUBMIT count of 6 computes 7, which is dropped, so
         * the count stays 6. A missing counter is created with count 1.
         */
        fun increase(root: JSONObject, f: Boolean) {
            root.optJSONObject(counterName)?.let { counter ->
                counter.put(PROCESSED, f)
                val value = counter.getInt(VALUE) + 1
                if (maximumValue >= value) counter.put(VALUE, value)
            } ?: registerNew(root, f)
        }

        fun processed(root: JSONObject): Boolean {
            // A counter never created counts as processed.
            return root.optJSONObject(counterName)?.optBoolean(PROCESSED) ?: true
        }

        fun processed(root: JSONObject, f: Boolean) {
            root.optJSONObject(counterName)?.put(PROCESSED, f)
        }

        fun count(root: JSONObject): Int {
            return root.optJSONObject(counterName)?.optInt(VALUE) ?: 0
        }

        @Throws(JSONException::class)
        fun registerNew(root: JSONObject, f: Boolean): JSONObject {
            return JSONObject().also { counter ->
                counter.put(PROCESSED, f)
                counter.put(VALUE, 1)
                root.put(counterName, counter)
            }
        }
    }
}
