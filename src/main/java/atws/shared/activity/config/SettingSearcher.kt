package atws.shared.activity.config

import android.os.Bundle

/**
 * Filters a fixed list of searchable settings by a free-text query. The query is split on spaces,
 * and an item matches when any non-empty word occurs, ignoring case, inside any of its keywords.
 * Substring tests use a shift table from buildFailureTable, scanned by indexOf. Matching items
 * keep their list order.
 */
class SettingSearcher(
    @JvmField val m_searchableSettings: List<SearchableItem>
) {
    interface SearchableItem {
        fun getTitle(): String
        fun getSummary(): String
        fun getKeywords(): List<String>
        fun getScreen(): SettingScreen?
        fun getArguments(): Bundle?
    }

    // Knuth-Morris-Pratt style search: first index of subText in text, or -1.
    fun indexOf(subText: String, text: String): Int {
        val lenTxt = text.length
        val lenSub = subText.length
        // For "aab" in "aaab": the table is [1,1,3], the first try matches two chars then fails,
        // it shifts by table[1]=1 keeping idt=1, then it matches at 1.
        val failureTable = buildFailureTable(subText)
        var shift = 0
        var idt = 0
        while (shift + lenSub <= lenTxt) {
            // This stays in bounds because shift + lenSub <= lenTxt and idt < lenSub.
            while (text[shift + idt] == subText[idt]) {
                if (++idt >= lenSub) {
                    return shift
                }
            }
            // Slides the pattern by the table's shift while keeping the chars already known to
            // match, so they are not rechecked.
            if (idt > 0) {
                val i = failureTable[idt - 1]
                shift += i
                idt -= i
                if (idt < 0) {
                    idt = 0
                }
            } else {
                // Nothing matched at this alignment, so advance by one.
                shift++
                idt = 0
            }
        }
        return -1
    }

    // Entry k holds how far to move the pattern after a mismatch following k + 1 matched chars.
    fun buildFailureTable(pattern: String): IntArray {
        // The pattern must be non-empty, since index 0 is written unconditionally; search skips
        // empty query words for this reason.
        val kmpTable = IntArray(pattern.length)
        kmpTable[0] = 1
        var period = 1
        var lastRepeat = 0
        while (lastRepeat + period < pattern.length) {
            if (pattern[period + lastRepeat] == pattern[lastRepeat]) {
                kmpTable[period + lastRepeat] = period
                lastRepeat++
            } else {
                if (lastRepeat == 0) {
                    // No prefix repeats here, so a mismatch at this point moves the pattern past
                    // it entirely.
                    kmpTable[period] = period + 1
                }
                if (lastRepeat > 0) {
                    // Falls back to a shorter candidate period using entries already computed.
                    period += kmpTable[lastRepeat - 1]
                    lastRepeat -= kmpTable[lastRepeat - 1]
                    if (lastRepeat < 0) {
                        lastRepeat = 0
                    }
                } else {
                    period++
                }
            }
        }
        return kmpTable
    }

    fun search(pattern: String): List<SearchableItem> {
        return m_searchableSettings.filter { settingItem ->
            settingItem.getKeywords().any { keyword ->
                pattern.split(" ").any { queryItem ->
                    queryItem.isNotEmpty() && indexOf(queryItem.lowercase(), keyword.lowercase()) > -1
                }
            }
        }
    }
}
