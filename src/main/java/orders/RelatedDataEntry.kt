package orders

import com.google.gson.annotations.SerializedName

/**
 * One account value of an account-related-data reply: its key and formatted value.
 */
data class RelatedDataEntry(
    @SerializedName("key")
    val key: String?,

    @SerializedName("value")
    val value: String?
)
