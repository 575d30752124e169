/*
 * Represents an unchangeable row in the screener criteria list that pairs a filter and factor with
 * a preferred value direction and an importance level. Its item type is always the factor sort
 * panel kind. Each enum constant carries a numeric id and a localized label, and the label is
 * looked up when the enum class is first initialized.
 */
package atws.activity.screenersv2.criteria

import atws.app.R
import l10n.L10n

data class FactorSortPanelItem(
    override val id: String,
    val filterId: String,
    val factorId: String,
    val valueRange: FactorDataValueRange,
    val importance: FactorDataImportance
) : IScreenerCriteriaItem {

    override val itemType
        get() = IScreenerCriteriaItem.ItemType.FACTOR_SORT_PANEL

    /**
     * The ids run from 0 to 2 and match each constant's declaration order.
     */
    enum class FactorDataValueRange(val id: Int, val label: String) {
        NO_PREFERENCE(0, L10n.getString(R.string.NO_PREFERENCE)),
        HIGHER_VALUES(1, L10n.getString(R.string.HIGHER_VALUES)),
        LOWER_VALUE(2, L10n.getString(R.string.LOWER_VALUES));

        companion object
    }

    enum class FactorDataImportance(val id: Int, val label: String) {
        SOMEWHAT_IMPORTANT(0, L10n.getString(R.string.SOMEWHAT_IMPORTANT)),
        IMPORTANT(1, L10n.getString(R.string.IMPORTANT)),
        VERY_IMPORTANT(2, L10n.getString(R.string.VERY_IMPORTANT));

        companion object
    }
}
