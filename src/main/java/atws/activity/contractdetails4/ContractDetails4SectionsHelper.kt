/*
 * Stores and reads the section list for each contract details tab, where each entry pairs a
 * section id with a shown flag. encodeSections and parseSectionPairs convert between such a list
 * and comma-separated "id:flag" text. The save methods write that text through the user persistent
 * settings and can then broadcast "SECTIONS_EDITOR_CLOSED" with the tab id so listeners can
 * refresh. getVisibleSections combines the record's section ids for a tab with the saved flags to
 * decide what is shown.
 */
package atws.activity.contractdetails4

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.app.TwsApp
import atws.shared.persistent.UserPersistentStorage
import control.Record
import keyvalue.KeyValueParser

object ContractDetails4SectionsHelper {

    // encodes as "id:1,id:0", where 1 marks a shown section
    @JvmStatic
    fun encodeSections(sections: List<Pair<String, Boolean>>?): String? =
        sections?.joinToString(",") { "${it.first}:${if (it.second) 1 else 0}" }

    /**
     * Splits the text on commas and keeps only the pieces KeyValueParser turns into a pair; a null
     * string gives an empty list, and pieces for which the parser returns null are dropped.
     */
    @JvmStatic
    fun parseSectionPairs(csv: String?): ArrayList<Pair<String, Boolean>> =
        ArrayList<Pair<String, Boolean>>().also { res ->
            csv?.split(",")?.forEach { section ->
                KeyValueParser.toKeyValuePair(section)?.apply {
                    res.add(this)
                }
            }
        }

    @JvmStatic
    fun saveSections(tabId: String, sectionsList: List<Pair<String, Boolean>>, updateTab: Boolean = true) {
        // When persistentSettings() is null nothing is written, but the broadcast below is still
        // sent if updateTab is true.
        UserPersistentStorage.persistentSettings()?.setSections(tabId, encodeSections(sectionsList))
        if (updateTab) {
            // Receivers match on the "SECTIONS_EDITOR_CLOSED" action and read the tab id from the
            // "atws.contractdetails4.tabId" extra, the same key the section editor is started
            // with.
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(
                Intent("SECTIONS_EDITOR_CLOSED").apply {
                    putExtra("atws.contractdetails4.tabId", tabId)
                }
            )
        }
    }

    /**
     * Writes two lists under the same tab id, the chosen pairs through setSections and the full
     * list through setAllSections; a null list is encoded as null.
     */
    @JvmStatic
    fun saveSectionsAndOrder(tabId: String, sectionPairs: List<Pair<String, Boolean>>?, allSections: List<Pair<String, Boolean>>?, updateTab: Boolean) {
        UserPersistentStorage.persistentSettings()?.setSections(tabId, encodeSections(sectionPairs))
        UserPersistentStorage.persistentSettings()?.setAllSections(tabId, encodeSections(allSections))
        if (updateTab) {
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(
                Intent("SECTIONS_EDITOR_CLOSED").apply {
                    putExtra("atws.contractdetails4.tabId", tabId)
                }
            )
        }
    }

    /**
     * Returns an empty list when the storage instance or the saved text is null.
     */
    @JvmStatic
    fun loadSavedSectionPairs(tabId: String): List<Pair<String, Boolean>> =
            parseSectionPairs(UserPersistentStorage.instance()?.getSavedSections(tabId))

    /**
     * Same parsing as the saved pairs, but reads the default sections for the tab.
     */
    @JvmStatic
    fun loadDefaultSectionPairs(tabId: String): List<Pair<String, Boolean>> =
        parseSectionPairs(UserPersistentStorage.instance()?.getDefaultSections(tabId))

    /**
     * A tab missing from the record's map gives an empty list; an empty string in the map gives a
     * list holding one empty id.
     */
    @JvmStatic
    fun getSectionIds(record: Record, tabId: String): List<String> = record.sectionIdsByTab()?.get(tabId)?.split(",") ?: listOf()

    @JvmStatic
    fun getVisibleSections(record: Record, tabId: String): List<String> {
        val all = getSectionIds(record, tabId)
        // toMap keeps the saved order, and for a repeated id the last flag wins.
        val checked = loadSavedSectionPairs(tabId).toMap()
        return arrayListOf<String>().apply {
            // With nothing saved, every section the record offers is shown, in record order.
            if (checked.isEmpty()) {
                addAll(all)
            } else {
                // Order follows the saved list, not the record, and saved ids the record no longer
                // offers are dropped; for record "a,b,c" and saved "c:1,a:0,b:1" the result is [c,
                // b].
                checked.entries.forEach { (id, isChecked) ->
                    if (isChecked && all.contains(id)) {
                        add(id)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun getVisibleSectionsCsv(record: Record, sectionId: String): String =
        getVisibleSections(record, sectionId).fold("") { acc, str -> "$acc$str," }
            .let {
                // The fold leaves a trailing comma, which is cut here; [a, b] folds to "a,b," and
                // becomes "a,b", while an empty list gives "".
                if (it.length > 1 && it.endsWith(",")) it.substring(0, it.length - 1)
                else it
            }
}
