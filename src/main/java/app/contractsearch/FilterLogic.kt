/*
 * Splits the given security types into an enabled section and a disabled section, based on
 * PersistentSettings. Every change is written to storage and then the sections are rebuilt.
 */
package app.contractsearch

import app.contracts.SecurityType
import atws.shared.persistent.PersistentSettings

class FilterLogic(
    val secTypes: List<SecurityType>,
    val storage: PersistentSettings
) {

    val sections = listOf(Section(isDisabledSection = false), Section(isDisabledSection = true))

    val hasEnabled get() = sections[0].rows.isNotEmpty()
    val hasDisabled get() = sections[1].rows.isNotEmpty()

    init {
        rebuild()
    }

    /**
     * Clears both sections and refills them in secTypes order. Index 0 always holds enabled types,
     * and index 1 holds disabled ones.
     */
    fun rebuild() {
        sections[0].rows.clear()
        sections[1].rows.clear()
        for (secType in secTypes) {
            val disabled = !storage.isEnabled(secType)
            val rows = if (disabled) sections[1].rows else sections[0].rows
            rows += FilterRow(secType, secType.getDisplayName(), disabled)
        }
    }

    fun enableAll() {
        secTypes.forEach {
            storage.setEnabled(it, true)
        }
        rebuild()
    }

    fun toggle(secType: SecurityType) {
        storage.setEnabled(secType, !storage.isEnabled(secType))
        rebuild()
    }

    class Section(val isDisabledSection:Boolean) {
        val rows = mutableListOf<FilterRow>()
        /**
         * One extra slot for the header. An empty section takes no list positions at all.
         */
        val count
            get() = if (rows.isNotEmpty()) rows.size + 1 else 0
    }

    class FilterRow(val secType: SecurityType, val title: String, val selected: Boolean)
}
