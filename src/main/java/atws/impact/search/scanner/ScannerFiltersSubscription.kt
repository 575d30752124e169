/*
 * Fetches the filter groups for one scanner type from the server through Control and hands them,
 * with the options saved in the user settings, to ScannerFiltersFragment. startRequests sends a
 * request only while no groups are held and none is pending. The callback parses the JSON groups,
 * clears the request state and posts an update to the fragment on the UI thread. bindFragment
 * pushes the current state at once, so a fragment bound before, during or after loading gets the
 * groups, the saved options and the loading flag. stopRequests cancels a pending request, so a
 * later start asks again.
 */
package atws.impact.search.scanner

import android.os.Parcel
import android.os.Parcelable
import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import requests.FiltersRequest
import utils.CommonUtils2

/**
 * The filters that the server offers for a scanner type, in groups, and the options the user chose
 * last time for that type (kept in the settings under the type's name).
 */
class ScannerFiltersSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val m_type: ScannerType
) : BaseSubscription(key) {

    /**
     * Null until groups arrive and again after a failed request, so a later startRequests requests
     * once more; an empty array counts as loaded.
     */
    private var filters: Array<FilterGroup>? = null
    private var loading = false
    private var requestId: String? = null

    override fun getSubscriptionName() = "ScannerFiltersSubscription"

    override fun bindFragment(fragmentProxy: BaseFragmentHost) {
        super.bindFragment(fragmentProxy)
        updateFragment(fragmentProxy)
    }

    override fun startRequests() {
        // The requestId check keeps a second start during loading from sending a duplicate
        // request.
        if (filters == null && requestId == null) {
            loading = true
            requestId = Control.instance().requestScannerFilters(m_type.m_filtersFixId, FiltersCallback())
            // Shows the loading state right away, before any answer.
            fragmentHost?.let { updateFragment(it) }
        }
    }

    override fun stopRequests() {
        // Does nothing when no request is pending, so loaded groups and the loading flag stay as
        // they are.
        requestId?.let {
            Control.instance().cancelRequest(it)
            requestId = null
            loading = false
        }
    }

    private fun updateFragment(fragmentProxy: BaseFragmentHost) {
        (fragmentProxy.fragment4 as? ScannerFiltersFragment)?.setOptions(filters, storedOptions(), loading)
    }

    /**
     * The options chosen last time for this scanner type, in the form ScannerFiltersFragment
     * writes them: JSON texts separated by U+FFFC.
     */
    private fun storedOptions(): List<ScannerFilterOption> {
        val result = ArrayList<ScannerFilterOption>()
        val stored = UserPersistentStorage.getSettings()?.getStoredString(m_type.m_name) ?: return result
        for (text in stored.split("\uFFFC")) {
            if (text.isNotEmpty()) {
                try {
                    result.add(ScannerFilterOption(JSONObject(text)))
                } catch (e: JSONException) {
                    // An unreadable piece is logged and dropped; the other pieces are still
                    // returned.
                    CommonUtils2.logError("ScannerFiltersSubscription: stored option is not readable: $text")
                }
            }
        }
        return result
    }

    private fun onFilters(groups: Array<FilterGroup>?) {
        // Runs on the callback's thread; the fields are set before posting, so the posted update
        // reads the new values.
        requestId = null
        loading = false
        filters = groups
        postToUi { fragmentHost?.let { updateFragment(it) } }
    }

    inner class FiltersCallback : FiltersRequest.Callback {
        override fun onSuccess(filters: JSONArray) {
            val groups = ArrayList<FilterGroup>()
            for (i in 0 until filters.length()) {
                try {
                    groups.add(FilterGroup(filters.getJSONObject(i)))
                } catch (e: JSONException) {
                    // Dropping a group also happens when any of its options is not a JSON object,
                    // since the FilterGroup init lets that JSONException through.
                    CommonUtils2.logError("ScannerFiltersSubscription: a filter group is not readable and is dropped: ${e.message}")
                }
            }
            onFilters(groups.toTypedArray())
        }

        override fun onFail(reason: String) {
            CommonUtils2.logError("ScannerFiltersSubscription: filters request failed: $reason")
            onFilters(null)
        }
    }

    /**
     * A group of filter options, of which one is chosen (several when multiple).
     */
    class FilterGroup(json: JSONObject) {
        val name: String = json.optString("name")
        val multiple: Boolean = json.optBoolean("multiple", false)
        val options: List<ScannerFilterOption>

        init {
            val list = ArrayList<ScannerFilterOption>()
            val items = json.optJSONArray("options")
            if (items != null) {
                for (i in 0 until items.length()) {
                    list.add(ScannerFilterOption(items.getJSONObject(i)))
                }
            }
            options = list
        }
    }

    /**
     * One filter option: its id (the token the instruments request is made with), the code of the
     * filter it sets, its value and the text shown for it.
     */
    class ScannerFilterOption(json: JSONObject) : Parcelable {
        val id: String = json.optString("id")
        val code: String = json.optString("code")
        /**
         * optString gives "" for a missing key, so a missing value and an empty one both become
         * null, and toJson then leaves the key out.
         */
        val value: String? = json.optString("value").ifEmpty { null }
        val displayValue: String? = json.optString("displayValue").ifEmpty { null }

        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("code", code)
            value?.let { put("value", it) }
            displayValue?.let { put("displayValue", it) }
        }

        /**
         * displayValue is left out, so options that differ only in their shown text are equal;
         * hashCode uses the same three fields.
         */
        override fun equals(other: Any?): Boolean =
            other is ScannerFilterOption && other.id == id && other.code == code && other.value == value

        override fun hashCode(): Int = (id.hashCode() * 31 + code.hashCode()) * 31 + (value?.hashCode() ?: 0)

        override fun toString(): String = toJson().toString()

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The parcel holds the JSON text; createFromParcel parses it back, so displayValue
            // survives the round trip.
            dest.writeString(toJson().toString())
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ScannerFilterOption> = object : Parcelable.Creator<ScannerFilterOption> {
                override fun createFromParcel(source: Parcel): ScannerFilterOption = ScannerFilterOption(JSONObject(source.readString()!!))
                override fun newArray(size: Int): Array<ScannerFilterOption?> = arrayOfNulls(size)
            }
        }
    }
}
