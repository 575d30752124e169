/*
 * A Parcelable wrapper for the items to preselect, carried as the optional initialSelectionParams
 * of ScreenerCriteriaFragmentParams.
 */
package app.screener.criteria

import android.os.Parcelable
import atws.activity.screenersv2.criteria.ScreenerCriteriaInitialSelectionItem
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScreenerCriteriaFragmentInitialSelectionParams(
  val screenerCriteriaList: List<ScreenerCriteriaInitialSelectionItem>,
) : Parcelable
