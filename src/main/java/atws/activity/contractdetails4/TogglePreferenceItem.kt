/*
 * A named, keyed list row whose selected state is simply the inverse of its collapsed flag, so
 * table code that selects rows toggles collapse. keyAndState exposes the tag and collapsed flag,
 * and parseKeyState reads the same pair back from a "<key>:1" or "<key>:0" string.
 */
package atws.activity.contractdetails4

import app.model.ListItem
import app.table2.KeyedRow

class TogglePreferenceItem(val m_name: String, private val m_tag: String, collapsed_: Boolean, val selectable: Boolean = false) : ListItem(), KeyedRow {

    var isCollapsed = collapsed_
        private set

    override fun getKey(): String = m_tag

    /**
     * Selected means expanded: setSelected(true) clears isCollapsed.
     */
    override fun isSelected(): Boolean = !isCollapsed

    override fun setSelected(sel: Boolean) {
        isCollapsed = !sel
    }

    val keyAndState: Pair<String, Boolean>
        get() = m_tag to isCollapsed

    open fun canToggle(): Boolean = true


    companion object {

        // Parses "<key>:1" or "<key>:0" into the key and its collapsed state.
        fun parseKeyState(encoded: String): Pair<String, Boolean>? {
            // "a:1" parses to ("a", true); "a", "a:2", or a key that itself contains ':' all give
            // null.
            val keyState = encoded.split(":")
            if (keyState.size != 2) return null
            val collapsed = when (keyState[1]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            return keyState[0] to collapsed
        }
    }
}
