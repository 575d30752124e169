/*
 * Gson-mapped preview description holding an optional text, prices status and bracket type.
 */
package app.oca

import com.google.gson.annotations.SerializedName

data class OneCancelsAnotherOrderDescription(
    @SerializedName("desc") val desc: String?,
    @SerializedName("prcs") val prcs: String?,
    @SerializedName("br_type") val bracketType: String?,
)
