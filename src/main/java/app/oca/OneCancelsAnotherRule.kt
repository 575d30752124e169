/*
 * Gson-mapped OCA rule holding an optional list of security-type restrictions.
 */
package app.oca

import com.google.gson.annotations.SerializedName

data class OneCancelsAnotherRule(
    @SerializedName("sc") val secTypeRestrictionList: List<String>?,
)
