/*
 * Keeps an in-memory table of effort score survey configurations keyed by ccid. It also tracks
 * which triggers were answered and keeps a check counter that paces the survey. fetchConfigs
 * empties the table and, when allowed, requests fresh entries, which the callback stores;
 * loadDefaultConfigs adds fixed entries instead. isPending, getConfig and createConfigJson read
 * the table, and reset returns all of this state to its starting values.
 */
package app.ces

import app.locale.LanguageManager
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.ImpactRemoteAPI
import control.AppType
import control.Telemetry
import androidx.fragment.app.FragmentManager
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.CommonUtils2
import utils.ConfigHolder
import utils.StringCallback
import utils.jsonObjectIterator
import java.util.Calendar

object CesConfigManager {

    /** The manager, for Java callers. */
    @JvmField
    val instance = this

    /**
     * Keyed by ccid, and isPending looks triggers up here, so trigger names and ccids share one
     * key space.
     */
    private val configs = mutableMapOf<String, JSONObject>()
    /**
     * Only ever stores true; isPending checks whether the key is present, so any entry means
     * answered.
     */
    private val answeredTriggers = mutableMapOf<String, Boolean>()

    private var firstCheckTimeMs: Long = -1
    private var checkCount: Int = 0


    /**
     * Call to reset state.
     */
    fun reset() {
        configs.clear()
        answeredTriggers.clear()
        firstCheckTimeMs = -1
        checkCount = 0
    }


    /**
     * Builds the request payload from the send time, language, device id and app version. When an
     * id is passed, the stored config for it is added too; if that id was never loaded, getConfig
     * yields null for it.
     */
    fun createConfigJson(config: String? = null): JSONObject = JSONObject().apply {
        put("sstm", System.currentTimeMillis())
        put("lang", LanguageManager.getCurrentLanguageCode())
        val deviceId = Telemetry.getDeviceId()
        put("device", deviceId)
        put("version", ConfigHolder.current().version())
        if (config != null) {
            put("cesConfig", getConfig(config))
        }
    }

    fun showSurveyIfDue(manager: FragmentManager) {
        if (!AppType.impact() && isDueForSurvey()) {
            BaseCustomerEffortScoreBottomSheet.showIfNeeded("593637324", manager)
        }
    }

    /**
     * Get configuration for trigger
     * The configuration has the following entry:
     *    {
     *      "trigger" : { "c" : "", "e" : "" },
     *      "question" : { "tag" : "", "text" : "" },
     *      "aq" : "MAX 3",
     *      "ccid" : "..."
     *    }
     */
    fun getConfig(configId: String): JSONObject? {
        return configs[configId]
    }


    fun loadDefaultConfigs() {
        configs.apply {
            put("367669969", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"place_an_order\",\"text\":\"It was easy to place an order.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669969\"}"))

            put("367669982", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"add_scanner_to_watchlist\",\"text\":\"It was easy to add a new scanner to my watchlist.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669982\"}"))

            put("593637324", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"nav_phase_3\",\"text\":\"It was easy to find this - phase_3.\"},\"aq\":\"MAX 3\",\"ccid\":\"593637324\"}"))
        }
    }


    /**
     * Counts this check and returns true once at least 8 checks were made
     * and more than 4 minutes passed since the first check.
     */
    fun isDueForSurvey(): Boolean {
        val currentTime = Calendar.getInstance().timeInMillis
        if (firstCheckTimeMs < 0) {
            firstCheckTimeMs = currentTime
        }
        // The count goes up before the test, so the eighth call itself can pass. Example: eight
        // calls in the first minute all return false; the next call made more than 240000 ms after
        // the first returns true, and so does every later call until reset.
        checkCount ++
        return currentTime - firstCheckTimeMs > 240000L &&
                checkCount >= 8
    }

    fun markAnswered(trigger: String) {
        answeredTriggers[trigger] = true
    }


    fun fetchConfigs(context: Context) {
        // Cleared before the request is sent. Until the callback stores results, or if the SSO
        // type is not allowed, getConfig returns null and isPending is false for every trigger.
        configs.clear()
        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed) {
            val json = createConfigJson()
            ImpactRemoteAPI.requestCesConfig(
                context,
                json.toString(),
                ConfigFetchCallback()
            )
        }
    }

    /**
     * True only for a trigger that has a loaded config and is not marked answered; fetchConfigs
     * keeps the answered flags, so an answered trigger stays not pending after a refetch.
     */
    fun isPending(trigger: String) = configs.containsKey(trigger) && !answeredTriggers.containsKey(trigger)


    private class ConfigFetchCallback : StringCallback {
        override fun onError2(msg: String?) {
            CommonUtils2.logError("Customer effort score configuration fetch failed. Reason: ${msg ?: ""}")

        }

        override fun onResult(result: Any?) {
            // Storing is deferred to a task given to BaseTwsPlatform.post rather than done inside
            // the callback.
            BaseTwsPlatform.post {
                iterateConfigArray(result as JSONArray)
            }
        }

        /**
         * Stores the received configurations by their "ccid".
         */
        private fun iterateConfigArray(result: JSONArray) {

            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logWithFlag("CES configuration response: $result", true)
            }

            // A later entry with a repeated ccid replaces the earlier one.
            result.jsonObjectIterator().forEach { configJson ->
                configs[configJson.getString("ccid")] = configJson
            }
        }
    }


}
