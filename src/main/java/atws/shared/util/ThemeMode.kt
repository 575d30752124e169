/*
 * Lists the theme choices a user can pick, each with a numeric id and a label string.
 */
package atws.shared.util

import app.resources.StringIds

import android.content.res.Resources

enum class ThemeMode(val id: Int, private val stringResId: Int) {
    LIGHT(0, StringIds.theme_light),
    DARK(1, StringIds.theme_dark),
    SYSTEM(2, StringIds.theme_system);

    fun getLabel(resources: Resources): String {
        return resources.getString(stringResId)
    }

    companion object {
        @JvmStatic
        fun getById(id: Int): ThemeMode = findById(id)

        fun findById(id: Int):ThemeMode {
            val entries = entries
            // When an id matches its entry's position it is found directly; otherwise a linear
            // search runs, and an unknown id throws NoSuchElementException.
            if (id in entries.indices) {
                val byIndex = entries[id]
                if (byIndex.id == id) return byIndex
            }

            return entries.first { it.id == id }
        }
    }
}
