/*
 * The Parcelable result of the criteria screen: the chosen criteria list, tagged with its screen
 * type.
 */
package app.screener.criteria

import android.os.Parcelable
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScreenerCriteriaFragmentResult(
  val screenerCriteriaList: List<ScreenerCriteria>,
  val screenType: ScreenerCriteriaScreenType,
) : Parcelable
