/*
 * A Parcelable description of one chosen screener filter, with optional factor data, column ids
 * and range values.
 */
package app.screener.criteria

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScreenerCriteria(
  val filterId: String,
  val filterName: String,
  val factorId: String?,
  val factorWeight: Int?,
  val hmdsColIdSet: Set<Int>,
  val filterRange: Map<String, String>
) : Parcelable
