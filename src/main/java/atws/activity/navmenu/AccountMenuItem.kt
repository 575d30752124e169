/*
 * Wraps a nav menu entry, looked up by key, as a keyed list row; its checked flag stands for both
 * selection and active state.
 */
package atws.activity.navmenu

import android.content.Context
import app.model.ListItem
import app.table2.KeyedRow

class AccountMenuItem(context: Context, private val key: String, isActive: Boolean) : ListItem(), KeyedRow {

    override fun getKey(): String = key

    override fun setSelected(selected: Boolean) {
        // not supported
    }

    override fun isSelected(): Boolean = isChecked


    private var contract: NavMenuItem2? = null

    init {
        isChecked = isActive

        // When the map has no entry for the key, contract stays null, so number and displayName
        // return null.
        DefaultNavMenu.getMenuItems(context)[key]?.let {
            contract = it
        }
    }

    val id: String
        get() = key
    val number: Int?
        get() = contract?.iconRes
    fun isActive(): Boolean = isChecked
    val displayName: String?
        get() = contract?.displayName
}
