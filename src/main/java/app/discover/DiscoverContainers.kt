/*
 * Loads the discover container list once per process through ImpactRemoteAPI and publishes it to
 * observers through one shared LiveData. The first observe call sends the request, and later calls
 * only add observers. The callback turns the "containers" array into MellaNex items and drops
 * entries whose JSON fails to parse. On a request error or a missing array it posts an empty list,
 * so observers still get a value once the request ends.
 */
package app.discover

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import atws.shared.web.ImpactRemoteAPI
import org.json.JSONException
import org.json.JSONObject
import utils.CommonUtils2
import utils.StringCallback
import utils.jsonObjectIterator

object DiscoverContainers {
    private val containersLiveData = MutableLiveData<List<MellaNex>>()
    val containers: List<MellaNex>?
        get() = containersLiveData.value

    /**
     * Set as soon as the request is sent and never reset, so a failed load is not repeated while
     * this object lives.
     */
    private var initialized = false

    @Suppress("UNCHECKED_CAST")
    fun observe(context: Context, observer: Observer<*>) {
        ensureLoaded(context)
        // observeForever keeps the observer until removeObserver is called, and an observer added
        // after a value exists gets that value at once.
        containersLiveData.observeForever(observer as Observer<List<MellaNex>>)
    }

    @Suppress("UNCHECKED_CAST")
    fun removeObserver(observer: Observer<*>) {
        containersLiveData.removeObserver(observer as Observer<List<MellaNex>>)
    }

    private fun ensureLoaded(context: Context) {
        if (!initialized) {
            ImpactRemoteAPI.requestContainers(context, DiscoverContainersCallback(context))
            initialized = true
        }
    }

    class DiscoverContainersCallback(val context: Context) : StringCallback {
        private val containersKey = "containers"
        override fun onError2(reason: String) {
            CommonUtils2.logWarning("REST MenuItem's request is failed. Reason: $reason")
            // postValue hands the value to the main thread, and an empty list still notifies
            // observers that loading has ended.
            containersLiveData.postValue(emptyList())
        }

        override fun onResult(result: Any?) {
            containersLiveData.postValue(parseContainers(result as JSONObject))
        }

        private fun parseContainers(jsonObject: JSONObject): List<MellaNex> {
            return try {
                val containersArray = jsonObject.getJSONArray(containersKey)
                // Each entry is parsed on its own, so one bad entry is logged and skipped by
                // mapNotNull; for example, three entries with one missing "display_name" give a
                // two-item list.
                containersArray.jsonObjectIterator().asSequence().mapNotNull {
                    try {
                        MellaNex(context, it)
                    } catch (e: JSONException) {
                        CommonUtils2.logErrorWithCause("A REST Menu item from incoming JSON is dropped.", e)
                        null
                    }
                }.toList()
            } catch (e: JSONException) {
                CommonUtils2.logErrorWithCause("CONTAINER_ARRAY is missing from REST MenuItem's incoming JSON.", e)
                emptyList()
            }
        }
    }
}
