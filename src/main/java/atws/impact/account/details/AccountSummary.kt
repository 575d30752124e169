/*
 * Parses an account summary JSON object into sections, each with visible and hidden entries.
 * Parsing is lenient: missing strings become empty through optString, array elements that are not
 * objects are skipped, and the top-level baseCurrency is copied into every entry. parse returns
 * null only when the sections array is missing.
 */
package atws.impact.account.details

import account.AccountAnnotateData
import org.json.JSONObject

internal class AccountSummary(val sections: List<Section>) {
    data class Entry(val name: String, val value: String, val styles: List<String>?, val baseCurrency: String?, val complianceAnnotate: AccountAnnotateData?) {
        companion object {
            fun parse(jsonEntry: JSONObject?, baseCurrency: String?): Entry? {
                if (jsonEntry == null) return null
                val name = jsonEntry.optString("name")
                val value = jsonEntry.optString("value")
                // styles stays null when there is no style array, but becomes an empty list for an
                // empty array.
                val stylesArr = jsonEntry.optJSONArray("style")
                // The complianceAnnotate object is passed on as its JSON text, and null is passed
                // when it is absent.
                val annotateData = AccountAnnotateData.parse(
                    jsonEntry.optJSONObject("complianceAnnotate")?.toString(), null
                )
                var stylesArray: ArrayList<String>? = null
                if (stylesArr != null) {
                    stylesArray = ArrayList<String>()
                }
                stylesArr?.let {
                    for (idx in 0 until stylesArr.length()) {
                        stylesArray?.add(stylesArr.getString(idx))
                    }
                }
                return Entry(name, value, stylesArray, baseCurrency, annotateData)
            }
        }
    }

    data class Section(val name: String, val entries: List<Entry>, val hiddenEntries: List<Entry>)

    companion object {
        fun parse(json: JSONObject): AccountSummary? {
            val sections = json.optJSONArray("sections")
            val baseCurrency = json.optString("baseCurrency")
            // Example: sections holding one object with name A, one entry and an empty
            // hiddenEntries array yields one Section A with one entry and no hidden ones.
            return if (sections != null) {
                val sectionsList = ArrayList<Section>()
                for (i in 0 until sections.length()) {
                    // Skipping non-object elements means a Section's list index can differ from
                    // its position in the JSON array.
                    val sectionJs = sections.optJSONObject(i)
                    if (sectionJs != null) {
                        val name = sectionJs.optString("name")
                        val entriesList = ArrayList<Entry>()
                        sectionJs.optJSONArray("entries")?.let {
                            for (j in 0 until it.length()) {
                                Entry.parse(it.optJSONObject(j), baseCurrency)?.let { entry ->
                                    entriesList.add(entry)
                                }
                            }
                        }
                        val hiddenEntriesList = ArrayList<Entry>()
                        sectionJs.optJSONArray("hiddenEntries")?.let {
                            for (j in 0 until it.length()) {
                                val entry = Entry.parse(it.optJSONObject(j), baseCurrency)
                                entry?.let {
                                    hiddenEntriesList.add(it)
                                }
                            }
                        }
                        sectionsList.add(Section(name, entriesList, hiddenEntriesList))
                    }
                }
                return AccountSummary(sectionsList)
            } else {
                null
            }
        }
    }
}
