/*
 * The Parcelable argument bundle for the screener criteria screen. The initial selection may be
 * null, and preselectAllActiveGroup defaults to false, so callers may leave it out.
 */
package app.screener.criteria

import android.os.Parcelable
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScreenerCriteriaFragmentParams(
  val selector: String,
  val locations: List<String>,
  val implicitFilters: Map<String, String>,
  val screenerCriteriaScreenType: ScreenerCriteriaScreenType,
  val initialSelectionParams: ScreenerCriteriaFragmentInitialSelectionParams?,
  val preselectAllActiveGroup: Boolean = false,
) : Parcelable
