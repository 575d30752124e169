/*
 * Parcelable snapshot of a criteria selection, a filter id with its range map plus an optional
 * factor id and weight, so it can be passed through a Bundle.
 */
package atws.activity.screenersv2.criteria

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import app.screener.criteria.ScreenerCriteria

@Parcelize
data class ScreenerCriteriaInitialSelectionItem(
    val filterId: String,
    val filterRange: Map<String, String>,
    val factorId: String?,
    val factorWeight: Int?
) : Parcelable {

    companion object {
        /**
         * Copies the four fields one to one from a ScreenerCriteria.
         */
        fun fromCriteria(screenerCriteria: ScreenerCriteria) =
            ScreenerCriteriaInitialSelectionItem(
                filterId = screenerCriteria.filterId,
                filterRange = screenerCriteria.filterRange,
                factorId = screenerCriteria.factorId,
                factorWeight = screenerCriteria.factorWeight
            )
    }
}
