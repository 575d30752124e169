/*
 * Holds the data a table cell needs to render; content counts as displayable when the value has
 * non-blank text or parsed HTML is present.
 */
package app.table

import table.AlertEvent

data class DefaultTableCellData(
    val value: String?,
    val uiDisplayRules: atws.shared.ui.recyclertable.celladapter.UiDisplayRules,
    val pricePips: Int?,
    val mktDataAvailability: String?,
    val mktDataShowMode: Int,
    val hasBaseValueConversion: Boolean,
    val parsedHtmlContent: CharSequence?,
    val colorRankDataHolder: AlertEvent?
) {
    fun hasDisplayableContent(): Boolean = !value.isNullOrBlank() || parsedHtmlContent != null
}
