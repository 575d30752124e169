/*
 * Holds A/B feature flags received as JSON and tells registered FeaturesHelper listeners when a
 * load ends. abFeaturesCallback parses a reply into key/value pairs, merges them into an in-memory
 * map, and stores the raw text and the time of receipt in ConfigStorage. clearFeatures empties
 * both stores.
 */
package atws.shared.app

import atws.shared.persistent.ConfigStorage
import app.logging.StringUtils
import app.locale.LanguageManager as AndroidLanguageManager
import org.json.JSONObject
import utils.FeaturesHelper
import utils.ListenerRegistry
import utils.StringCallback
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object RestFeaturesHelper : ListenerRegistry<FeaturesHelper.Listener>("RestFeaturesHelper->") {

    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
    private val ISO_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AndroidLanguageManager.getAppLocale())
    private val features = ConcurrentHashMap<String, String>()
    val abFeaturesCallback = object : StringCallback {
        override fun onError2(msg: String) {
            logger.err("Failed to load AB features, reason: $msg")
            // A failed load sets the stored time to zero and still notifies listeners.
            busy.set(false)
            ConfigStorage.instance.setAbFeaturesTime(0)
            notifyListeners(true)
        }

        override fun onResult(data: Any?) = handleResult(data as ByteArray?)
        private fun handleResult(data: ByteArray?) {
            val subs = data?.let { String(it, Charset.defaultCharset()) }
            logger.log("received A/B features (raw):${subs ?: "Null"}", true)

            // With no reply body only the listeners are notified; busy and suspended stay
            // unchanged.
            if (subs != null) {
                val abFeatures = parseFeatures(subs)
                if (!StringUtils.isEmpty(abFeatures)) {
                    features.putAll(abFeatures)
                    ConfigStorage.instance.setAbFeaturesTime(System.currentTimeMillis())
                    logger.log("received A/B features (parsed):")
                    abFeatures.entries.forEach { (key, v) -> logger.log("\t$key = $v") }
                }
                busy.set(false)
                // The raw text is stored even when it yields no features, while the time is
                // recorded only for a non-empty result.
                ConfigStorage.instance.setAbFeatures(subs)
                suspended = true
            }
            notifyListeners(true)
        }
    }

    fun clearFeatures() {
        ConfigStorage.instance.run {
            setAbFeatures("")
            setAbFeaturesTime(0)
        }
        features.clear()
        suspended = false
        removeInactiveListeners()
    }

    /**
     * Reads the object at context.features; for example, {"context":{"features":{"x":"1"}}} gives
     * x=1. Any error is logged and leaves the map as filled so far, so a bad reply gives an empty
     * or partial map.
     */
    fun parseFeatures(jsonStr: String): Map<String, String> {
        return mutableMapOf<String, String>().also { map ->
            try {
                JSONObject(jsonStr).getJSONObject("context").getJSONObject("features").also { nestedJsonObject ->
                    nestedJsonObject.keys().forEach { key ->
                        map[key] = nestedJsonObject.getString(key)
                    }
                }
            } catch (t: Throwable) {
                logger.err("Failed to parse $jsonStr", t)
            }
        }
    }
}
