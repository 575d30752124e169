package app.oca

import com.google.gson.annotations.SerializedName

/**
 * The preview of one order of the OCA group, read by Gson from the preview payload: one
 * description per bracket order. Every parameter has a default, so Gson builds it through the
 * no-argument constructor and a missing "descs" leaves the list empty.
 */
data class OneCancelsAnotherPreview(
    @SerializedName("descs") val descriptions: List<OneCancelsAnotherOrderDescription> = emptyList(),
)
